/*
 * Holds the views of one lesson row, looked up once when the holder is created so the adapter's
 * bind step can fill them without searching again; the adapter also stores the bound lesson and
 * its position here.
 */
package com.renvenia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.R;

import app.core.LessonItem;

public class LessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context mContext;

    public TextView textLesson;
    public TextView textDesc;
    public ImageView imageCover;
    public ImageView imageScore;

    public ImageButton btnDownload;
    public ProgressBar progressBar;

    /**
     * Set by the adapter on each bind; the row click listener reads the current lesson through it.
     */
    public LessonItem info;
    public int iPosition;

    public LessonHolder(Context context, View itemView) {
        super(itemView);
        // With a null context the constructor returns early and every view field stays null.
        if (context == null) return;
        mContext = context;

        textLesson = itemView.findViewById(R.id.textLesson);
        textDesc = itemView.findViewById(R.id.textDesc);
        imageCover = itemView.findViewById(R.id.imageCover);
        imageScore = itemView.findViewById(R.id.imageScore);

        btnDownload = itemView.findViewById(R.id.btnDownload);
        progressBar = itemView.findViewById(R.id.progressBar);
    }

    public void bindLesson(LessonItem lessonItem) {
    }

    @Override
    public void onClick(View view) {
    }
}
