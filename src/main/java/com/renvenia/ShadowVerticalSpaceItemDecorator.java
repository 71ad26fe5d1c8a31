/*
 * Extends the spacing decorator. Each row gets its bottom gap from the parent class, and a shadow
 * is drawn in that gap after the rows are drawn. One Drawable serves every row: its bounds are
 * reset before each draw.
 */
package com.renvenia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the given space below each row and draws a shadow drawable along the row's bottom edge:
 * the given one, or vertical_shadow_decorator.
 */
public class ShadowVerticalSpaceItemDecorator extends VerticalSpaceItemDecorator {
    private final Drawable shadow;

    public ShadowVerticalSpaceItemDecorator(Context context, int space) {
        this(context, space, R.drawable.vertical_shadow_decorator);
    }

    /**
     * Loads the drawable once here. onDrawOver uses it for every visible row.
     */
    public ShadowVerticalSpaceItemDecorator(Context context, int space, int drawableRes) {
        super(space);
        shadow = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Covers only the children that are attached at the moment, which are the visible rows,
        // not every item in the adapter.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            // Starts at the row's bottom edge and spans the row's width. The height is the
            // drawable's own height, or 1 pixel when it reports -1 because it has no intrinsic
            // size, so the shadow never has zero height.
            shadow.setBounds(child.getLeft(), top, child.getRight(), top + Math.max(1, shadow.getIntrinsicHeight()));
            shadow.draw(canvas);
        }
    }
}
