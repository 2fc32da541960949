/*
 * Draws an already measured header view onto a RecyclerView's canvas at a given offset. draw saves
 * the canvas and, when the layout manager clips to padding, clips to the padded area. It then
 * translates to the offset's top-left, draws and restores, so neither the clip nor the translation
 * leaks into later drawing.
 */
package cn.dordator.news.ui.stickheader.rendering;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.ui.stickheader.calculation.DimensionCalculator;
import cn.dordator.news.ui.stickheader.util.OrientationProvider;

/**
 * Draws header views on a canvas.
 */
public class HeaderRenderer {

    private final OrientationProvider orientationProvider;
    private final DimensionCalculator dimensionCalculator;
    /**
     * Reused on every draw instead of allocating a new Rect each time.
     */
    private final Rect clipRect = new Rect();

    private HeaderRenderer(OrientationProvider orientationProvider, DimensionCalculator dimensionCalculator) {
        this.orientationProvider = orientationProvider;
        this.dimensionCalculator = dimensionCalculator;
    }

    /**
     * Supplies a new DimensionCalculator for the margin lookup used when clipping.
     */
    public HeaderRenderer(OrientationProvider orientationProvider){
        this(orientationProvider, new DimensionCalculator());
    }

    public void draw(RecyclerView parent, Canvas canvas, View header, Rect offset) {
        canvas.save();

        if (parent.getLayoutManager().getClipToPadding()) {
            calculateClipBounds(clipRect, parent, header);
            canvas.clipRect(clipRect);
        }

        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * Restricts drawing to only the padded area of the RecyclerView.
     */
    private void calculateClipBounds(Rect outRect, RecyclerView parent, View header) {
        // Only the right value (vertical) or bottom value (horizontal) that initMargins leaves
        // here is used, because set then overwrites all four sides. With width 1080, right padding
        // 16 and a right value of 8, a vertical clip ends at 1056.
        dimensionCalculator.initMargins(outRect, header);

        if(orientationProvider.getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.set(
                    parent.getPaddingLeft(),
                    parent.getPaddingTop(),
                    parent.getWidth() - parent.getPaddingRight() - outRect.right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            outRect.set(
                    parent.getPaddingLeft(),
                    parent.getPaddingTop(),
                    parent.getWidth() - parent.getPaddingRight(),
                    parent.getHeight() - parent.getPaddingBottom() - outRect.bottom
            );
        }
    }

}
