/*
 * Draws a divider drawable under each visible RecyclerView child, inset 30 dp from both padded
 * edges. The drawable comes either from the theme's listDivider attribute or from a given resource
 * id. onDraw then reuses that single drawable for every child, moving its bounds each time.
 */
package com.ixdatix.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

public class RecyclerDivider extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public RecyclerDivider(Context context){

        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // Recycling returns the TypedArray for reuse; the drawable has already been read out of
        // it.
        styledAttributes.recycle();

    }

    public RecyclerDivider(Context context, int dividerResource){

        divider = ContextCompat.getDrawable(context, dividerResource);

    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        int left = parent.getPaddingLeft() + convertDpToPixel(30);
        int right = parent.getWidth() - parent.getPaddingRight() - convertDpToPixel(30);

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {

            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);

        }
    }

    private int convertDpToPixel(int dp){
        // Scales by densityDpi over 160: at 480 dpi, 30 dp gives 30 * 3.0 = 90 px. It reads the
        // system display metrics, not the context's.
        return (int) (dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }
}
