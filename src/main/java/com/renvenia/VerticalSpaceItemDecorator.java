/*
 * Adds a fixed gap in pixels under every row of a RecyclerView, the last row included, by setting
 * only the bottom offset.
 */
package com.renvenia;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the given space in pixels below each row.
 */
public class VerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int space;

    public VerticalSpaceItemDecorator(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The other offsets keep the zero values RecyclerView passes in, so rows keep their width.
        outRect.bottom = space;
    }
}
