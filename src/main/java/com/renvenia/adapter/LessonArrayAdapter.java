/*
 * Shows lesson rows in a RecyclerView with search filtering, cover images from app assets,
 * download state, score and read markers. Visible rows come from filterItems, while items holds
 * the full list that filter rebuilds filterItems from. Each bind checks local files to decide
 * whether a lesson counts as downloaded, stores the row's button and progress bar on the
 * LessonItem so a DownloadTask can update them, and sets click handlers that either start a
 * download or open DetailActivity with the lesson's fields. Scores and read flags come from one
 * shared preferences file, under keys built from the lesson's key store and id.
 */
package com.renvenia.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.R;
import com.renvenia.activity.DetailActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AppState;
import app.core.DownloadTask;
import app.core.LessonItem;
import app.core.LessonItem.DownloadStatus;

public class LessonArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Full, unfiltered list; filter always searches this one.
     */
    private List<LessonItem> items;
    /**
     * Lessons currently shown; starts as the list passed in and is replaced by a new list on each
     * filter call.
     */
    private List<LessonItem> filterItems;
    private int layoutResourceId;

    /**
     * items is a separate ArrayList holding the same LessonItem objects, so lessons added to the
     * caller's list later are not seen by filter.
     */
    public LessonArrayAdapter(Context context, int layoutResourceId, List<LessonItem> items) {
        this.filterItems = items;
        this.items = new ArrayList<LessonItem>();
        this.items.addAll(filterItems);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    /**
     * Case-insensitive match on title, then description, in the default locale; an empty query
     * restores every item. E.g. "verb" keeps a lesson titled "Verbs". The query must not be null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        filterItems = new ArrayList<LessonItem>();
        if (charText.length() == 0) {
            filterItems.addAll(items);
        }
        else
        {
            for (LessonItem lessonItem : items)
            {
                // The else-if keeps a lesson that matches in both fields from being added twice.
                if (lessonItem.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filterItems.add(lessonItem);
                }
                else if (lessonItem.getDesc().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filterItems.add(lessonItem);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * One view type, so every row is built by onCreateViewHolder from the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LessonHolder holderCell = (LessonHolder) holder;
        // Positions past the end, or null entries, return early and leave the holder showing its
        // previous content.
        if (position >= filterItems.size()) return;

        holderCell.iPosition = position;
        LessonItem rowItem = filterItems.get(position);

        if (rowItem == null)
        {
            return;
        }

        holderCell.textLesson.setText(rowItem.getTitle());
        holderCell.textDesc.setText(rowItem.getDesc());

        // The cover is read from the assets folder under Data/; if that file cannot be opened, the
        // default background is used instead.
        try {
            InputStream in = context.getAssets().open("Data/" + rowItem.getImageCover());
            final Drawable d = Drawable.createFromStream(in, null);
            in.close();

            holderCell.imageCover.setBackground(d);

        } catch (IOException e) {
            e.printStackTrace();
            holderCell.imageCover.setBackgroundResource(R.drawable.img_background);
        }

        // The local name is the last path segment, e.g. "x/y/a.mp3" gives audioPath + "a.mp3";
        // audioPath is joined directly, so it must end with a separator.
        String[] strSplit = rowItem.getAudioSrc().split("/");
        String sTargetFilePath = AppState.audioPath + strSplit[strSplit.length - 1];

        boolean exist = (new File(sTargetFilePath)).exists();

        // A queued or running download keeps its status and shows its progress bar. Any other
        // status is reset on every bind and becomes COMPLETE only when both the audio file and
        // the cover image file exist.
        boolean running = rowItem.getStatus() == DownloadStatus.QUEUED || rowItem.getStatus() == DownloadStatus.DOWNLOADING;
        holderCell.btnDownload.setVisibility(running ? View.INVISIBLE : View.VISIBLE);
        holderCell.btnDownload.setImageResource(R.drawable.ic_dowload);
        holderCell.progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
        if (!running)
            rowItem.setStatus(DownloadStatus.NOT_STARTED);

        if (exist) {
            // This checks the downloaded image in imagePath, named from the source through
            // getFileName, which is a different file from the asset cover shown above.
            String fileCover = AppState.imagePath + AppState.getFileName(rowItem.getImageSrc());
            exist = (new File(fileCover)).exists();

            if (exist) {
                holderCell.btnDownload.setVisibility(View.VISIBLE);
                holderCell.btnDownload.setImageResource(R.drawable.ic_tick);
                holderCell.progressBar.setVisibility(View.INVISIBLE);
                rowItem.setStatus(DownloadStatus.COMPLETE);
            }
        }

        // The item keeps the button and progress bar of the row it is currently bound to.
        rowItem.setDownloadButton(holderCell.btnDownload);
        rowItem.setProgressBar(holderCell.progressBar);
        // The row click listener reads the lesson through info instead of the local variable.
        holderCell.info = rowItem;
        holderCell.btnDownload.setTag(rowItem.getId());

        // set item on row click
        holderCell.itemView.setOnClickListener(view -> {
            view.setSelected(true);
            if (holderCell.info.getStatus() == LessonItem.DownloadStatus.NOT_STARTED || holderCell.info.getStatus() == LessonItem.DownloadStatus.COMPLETE) {
                LessonItem item = holderCell.info;
                // DetailActivity receives the lesson as nine extras; the COMPLETE branch of the
                // download button sends the same keys.
                final Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("ID", item.getId());
                intent.putExtra("Title", item.getTitle());
                intent.putExtra("Desc", item.getDesc());
                intent.putExtra("Content", item.getContent());
                intent.putExtra("AudioSrc", item.getAudioSrc());
                intent.putExtra("ImageSrc", item.getImageSrc());
                intent.putExtra("ImageCover", item.getImageCover());
                intent.putExtra("Type", item.getType());
                intent.putExtra("KeyStore", item.getKeyStore());
                context.startActivity(intent);
            }
            else
            {
                String sMessage = "Downloading ...";
                Toast toast = Toast.makeText(context, sMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        // A tap starts a download from NOT_STARTED or FAILED, opens the lesson when COMPLETE, and
        // shows a toast for any other status.
        holderCell.btnDownload.setOnClickListener(view -> {
            if (rowItem.getStatus() == LessonItem.DownloadStatus.NOT_STARTED || rowItem.getStatus() == LessonItem.DownloadStatus.FAILED) {

                if (AppState.isOnline(context)) {
                    // Download Lesson
                    holderCell.progressBar.setVisibility(View.VISIBLE);
                    holderCell.btnDownload.setVisibility(View.INVISIBLE);
                    // Views are attached again and the status set to QUEUED before the task
                    // starts, so the task and any later bind see a running download.
                    rowItem.setDownloadButton(holderCell.btnDownload);
                    rowItem.setProgressBar(holderCell.progressBar);
                    rowItem.setStatus(DownloadStatus.QUEUED);

                    DownloadTask task = new DownloadTask(rowItem);
                    // The shared task list in AppState is created on first use, and each started
                    // task is added to it.
                    if (AppState.downloadTasks == null)
                        AppState.downloadTasks = new ArrayList<DownloadTask>();
                    AppState.downloadTasks.add(task);

                    task.execute();
                } else {
                    // Alert popup
                    final AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .create();
                    // Offline, nothing is queued and the status is left as it was, so the user can
                    // tap again once reconnected.
                    alertDialog.setTitle("Connection Error!");
                    alertDialog.setMessage("No internet connectivity detected. Please reconnect and try again.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    alertDialog.show();
                }
            }
            else if (rowItem.getStatus() == LessonItem.DownloadStatus.COMPLETE)
            {
                LessonItem item = rowItem;
                final Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("ID", item.getId());
                intent.putExtra("Title", item.getTitle());
                intent.putExtra("Desc", item.getDesc());
                intent.putExtra("Content", item.getContent());
                intent.putExtra("AudioSrc", item.getAudioSrc());
                intent.putExtra("ImageSrc", item.getImageSrc());
                intent.putExtra("ImageCover", item.getImageCover());
                intent.putExtra("Type", item.getType());
                intent.putExtra("KeyStore", item.getKeyStore());
                context.startActivity(intent);
            }
            else
            {
                String sMessage = "Downloading ...";
                Toast toast = Toast.makeText(context, sMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        // Score progress
        SharedPreferences pref = context.getSharedPreferences("MyLessonsFile",
                Context.MODE_PRIVATE);
        // Scores 1 to 5 pick their own drawable; 0, a missing key (read as 0) or any other value
        // shows the empty score image.
        int score = pref.getInt(rowItem.getKeyStore(), 0);
        if (score != 0) {
            switch (score) {
                case 1:
                    holderCell.imageScore.setImageResource(R.drawable.score_progress_1);
                    break;
                case 2:
                    holderCell.imageScore.setImageResource(R.drawable.score_progress_2);
                    break;
                case 3:
                    holderCell.imageScore.setImageResource(R.drawable.score_progress_3);
                    break;
                case 4:
                    holderCell.imageScore.setImageResource(R.drawable.score_progress_4);
                    break;
                case 5:
                    holderCell.imageScore.setImageResource(R.drawable.score_progress_5);
                    break;
                default:
                    holderCell.imageScore.setImageResource(R.drawable.score_progress_0);
            }
        } else {
            holderCell.imageScore.setImageResource(R.drawable.score_progress_0);
        }

        // The read flag key joins key store and id with a dash, e.g. key store "L1" and id 7 give
        // "L1-7"; read lessons are dimmed to 60% opacity.
        boolean isReadedLesson = pref.getBoolean(rowItem.getKeyStore() + "-" + rowItem.getId(), false);
        if (isReadedLesson) {
            holderCell.textLesson.setAlpha(0.6f);
            holderCell.textDesc.setAlpha(0.6f);
        } else {
            // Full opacity is set explicitly because holders are recycled and would otherwise keep
            // a previous lesson's dimming.
            holderCell.textLesson.setAlpha(1.0f);
            holderCell.textDesc.setAlpha(1.0f);
        }

        // Clears the selection that a row click may have left on this recycled view.
        holderCell.itemView.setSelected(false);
    }

    @NonNull
    @Override
    public LessonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is inflated with the parent's context, while the holder is given the
        // adapter's context.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        LessonHolder holder = new LessonHolder(context, view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so each filter call changes how many rows exist.
        return filterItems.size();
    }
}
