/*
 * Grid layout manager that adjusts the number of columns to the width of its RecyclerView. On
 * attach it computes the count from the constructor's base count. If the view has no width yet, it
 * registers a one-shot global layout listener that runs the computation again after layout. The
 * view is held weakly and the reference is cleared on detach.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} subclass that calculates the number of columns depending on the
 * width of its {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    
	/**
	 * Mirrors the value last given to setSpanCount.
	 */
	protected int spanCount;
	/**
	 * The number of columns given to the constructor, the base of every computation.
	 */
	private final int baseSpanCount;
	/**
	 * Starts out empty, so computeSpanCount returns its argument unchanged until the manager is
	 * attached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
	}

	/**
	 * Returns the number of columns that fits the current width of the RecyclerView.
	 * 
	 * @param spanCount the base number of columns
	 */
	protected final int computeSpanCount(int spanCount) {
	    RecyclerView recyclerView = recyclerViewRef.get();
	    if (recyclerView == null)
	        return spanCount;
	    
	    // The width is still 0 before the first layout pass; the listener repeats the computation
	    // once a width exists.
	    if (recyclerView.getWidth() == 0) {
    		ViewTreeObserver vto = recyclerView.getViewTreeObserver();
    		vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
	    	return spanCount;
	    }	    
	    
	    Context context = recyclerView.getContext();
	    
	    // Without adaptive grids, the base count is returned as given.
	    if (DisplayHelper.isAdaptiveGrid(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Target width of one column: the default grid width divided among the base number of
            // columns.
            int widthPerColumn = DisplayHelper.getDefaultGridWidth(context) / spanCount;
            
            int spanCountBase = spanCount;
            int spanCountMin = spanCount;
            int widthDiffMin = Integer.MAX_VALUE;
            
            int widthDiffPrevious = Integer.MAX_VALUE;

            // check at most 9 column counts
            for (int i=0; i<9; i++) {
                spanCount = spanCountBase + i;
                int widthMod = recyclerViewWidth / spanCount;
                int widthDiff = Math.abs(widthMod - widthPerColumn);
    
                // The strict comparison keeps the smaller count when two counts tie.
                if (widthDiff < widthDiffMin) {
                    widthDiffMin = widthDiff;
                    spanCountMin = spanCount;
                }
                // minimum passed, difference grows again
                else if (widthDiff > widthDiffPrevious) {
                    break;
                }
                
                widthDiffPrevious = widthDiff;
            }
            
            spanCount = spanCountMin;
	    }
	    
		return spanCount;
	}

    @Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Records every count passed in, including the count the listener sets.
		this.spanCount = spanCount;
	}

	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; before Jelly Bean only the older,
            // deprecated method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } 
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            // Always recomputes from the base count, never from the previous result.
            glm.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
