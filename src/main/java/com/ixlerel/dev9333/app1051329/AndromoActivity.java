/*
 * Screen base class whose onCreate runs in a fixed order: the detail style over the theme, the
 * platform setup, the subclass layout hook, then the action bar. The action bar is shown with Up
 * only when a parent screen resolves, and is hidden when the toolbar is off. Ad loading is posted
 * to the decor view so it runs after onCreate returns, and it is skipped if the screen is already
 * finishing. Up navigation and ParentChecker share findParent, which tries the subclass's parent
 * class names in order.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout through the {@link #setContentView()} hook, sets up the
 * toolbar (the action bar) with Up navigation to the parent screen, and loads ads after the first
 * layout through {@link #onDelayedAdLoad()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** true if this is a detail activity, which gets the style of getDetailOverridesResId(). */
    protected abstract boolean isDetailActivity();

    /** true if the parent activity is reachable, which shows Up in the toolbar. */
    protected abstract boolean isParentReachable();

    /** The class names of the parent activities that Up returns to, the first found wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style goes on before super.onCreate and the layout hook, so every view inflated
        // afterwards sees it; force=true lets its values replace ones the theme already set.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar is null when the theme supplies no action bar, and then neither Up
        // nor hiding applies.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting queues the runnable on the view's message queue, so ad loading never runs inside
        // onCreate; the isFinishing check drops it for a screen closed in between.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Creates the options menu after the subclass has inflated its own items into it.
     *
     * @param commonItems whether items common to all screens are added; there are none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance from the back stack
        // instead of stacking a new one, and finish removes this screen. With no resolvable parent
        // the Home item falls through to the platform handling.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is laid out, when ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with a colour swatch taken from a toolbar image; -1 means the theme's colour. The
     * screens have no toolbar image, so the theme defaults stay.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** The style applied over the theme of a detail activity. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Checks whether the parent activity is reachable. */
    public static class ParentChecker {

        /**
         * @param style the look of the navigation; every style navigates alike
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Names whose class cannot be loaded are skipped, and so is a name that resolves to this
         * screen's own class, so Up never reopens the same screen. Null comes back when nothing
         * qualifies, for example with an empty array.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException ignore) {
                }
            }
            return null;
        }
    }
}
