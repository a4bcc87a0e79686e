/*
 * Gives every grid cell the same inset on all four sides. The inset is worked out in pixels once,
 * from a dp value, when the decoration is built.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Equal spacing between the cells of a grid: half the spacing on each side of every cell.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    /**
     * @param spacing the space between two cells, in dp
     */
    public GridSpacingDecoration(Context context, float spacing) {
        // Converts dp to pixels for this display, then halves and rounds: 8 dp at density 2.0 is
        // 16 px, so each side gets 8 px and two neighbours are 16 px apart.
        halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing,
                context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Cells at the edge of the grid get only the half spacing from the border.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
