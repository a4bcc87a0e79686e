/*
 * Shows one asset photo with its title and caption on a page. newInstance puts everything in the
 * arguments, so a fragment restored by the system rebuilds the same page. The image comes through
 * ImageCache: the view is tagged with its path, a cached bitmap is shown at once, and otherwise an
 * ImageLoadRequest fills it in later. showCaption changes both the stored flag and, while the view
 * exists, the panel on screen.
 */
package com.ixlerel.dev9333.app1051329;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One photo of the viewer, an asset, with its title and caption below it. A long press on the
 * photo opens the viewer's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    /** Kept in the arguments, so the fragment restored after a restart shows the caption alike. */
    private static final String ARG_SHOW_CAPTION = "showCaption";
    private ImageCache imageCache;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean showCaption, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_SHOW_CAPTION, showCaption);
        fragment.setArguments(args);
        // This field is not kept when the fragment is recreated; a restored fragment has null here
        // and onCreateView falls back to the singleton.
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The layout must provide photo_title, photo_caption, caption_panel and photo.
        View root = inflater.inflate(R.layout.photo_viewer, container, false);
        ((TextView) root.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) root.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = root.findViewById(R.id.caption_panel);
        captionPanel.setVisibility(args.getBoolean(ARG_SHOW_CAPTION) ? View.VISIBLE : View.GONE);

        ImageView photo = root.findViewById(R.id.photo);
        // A long press on the photo builds a context menu through the fragment's context-menu
        // callbacks.
        registerForContextMenu(photo);
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(inflater.getContext());
        }
        String path = args.getString(ARG_PATH);
        // The request sets the image later only while the tag still equals this path.
        photo.setTag(path);
        BitmapDrawable drawable = imageCache.getDrawable(path, new ImageLoadRequest(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // On a cache hit the image is shown at once and the tag is cleared, so the unused
            // request could never match this view.
            photo.setTag(null);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so a showCaption call before the next onCreateView only updates
        // the argument.
        captionPanel = null;
    }

    /**
     * Shows or hides the title and caption, fading them in or out if animate is set.
     */
    public void showCaption(boolean show, boolean animate) {
        // Stored first, so a view created later, or a restored fragment, uses the new value.
        getArguments().putBoolean(ARG_SHOW_CAPTION, show);
        // Visibility changes and the fade runs only when the current visibility differs from show,
        // so repeated calls don't replay the animation.
        if (captionPanel != null && (captionPanel.getVisibility() == View.VISIBLE) != show) {
            captionPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            if (animate) {
                captionPanel.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        show ? android.R.anim.fade_in : android.R.anim.fade_out));
            }
        }
    }
}
