/*
 * Fetches two files over URLConnection on a background thread, writing each to a ".download"
 * partial file that is resumed by skipping bytes already saved and renamed to its final name once
 * fully read. Both connections are opened before any reading so the combined length is known up
 * front. A volatile flag lets another thread stop the work between chunks, leaving partial files
 * for a later run. The UI-thread callbacks then update the item's status, progress bar and button,
 * marking it complete only when both final files exist.
 */
package app.core;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.renvenia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a lesson's audio and then its image into the AppState directories. Progress is
 * reported as one percentage across both files.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Set from another thread to stop the download; it is checked after each connection and after
     * each 128-byte chunk, and is volatile so the background loop sees the change.
     */
    public volatile boolean cancelled = false;
    final LessonItem item;

    public DownloadTask(LessonItem item) {
        this.item = item;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Starting download for " + item.getTitle());
        item.setStatus(LessonItem.DownloadStatus.DOWNLOADING);

        try {
            File aud = new File(AppState.audioPath);
            if (!aud.exists())
                aud.mkdirs();

            File img = new File(AppState.imagePath);
            if (!img.exists())
                img.mkdirs();

            // The final path is the directory plus the name AppState derives from the URL;
            // onPostExecute derives it the same way, so both must match.
            String audPath = AppState.audioPath + AppState.getFileName(item.getAudioSrc());
            URL audUrl = new URL(item.getAudioSrc());
            URLConnection connAud = audUrl.openConnection();
            connAud.connect();

            // Returning here skips the rest, but onPostExecute still runs and reports the item as
            // failed unless both files already exist.
            if (cancelled)
                return null;

            String imgPath = AppState.imagePath + AppState.getFileName(item.getImageSrc());
            URL imgUrl = new URL(item.getImageSrc());
            URLConnection connImg = imgUrl.openConnection();
            connImg.connect();

            if (cancelled)
                return null;

            // The total is the sum of both reported lengths, so progress runs 0 to 100 over both
            // files. For example, 300 + 700 gives 1000, and 500 bytes read shows as 50. A length
            // the server leaves out (-1) can make the total too small; percent then stops at 100.
            int fileLength = connAud.getContentLength() + connImg.getContentLength();
            item.setTotalSize(fileLength);

            Log.d(TAG, "Lenght of file: " + fileLength);

            // downloading audio
            InputStream bis =  connAud.getInputStream();
            OutputStream output = null;
            long total = 0;

            // An existing partial file is reopened in append mode and its length recorded; the
            // stream still starts at byte zero, so those bytes are skipped below.
            File file = new File(audPath + ".download");
            long downloadFileSize = 0;
            if (file.exists()) {
                downloadFileSize = file.length();
                output = new FileOutputStream(audPath + ".download", true);
            } else {
                output = new FileOutputStream(audPath + ".download");
            }

            byte data[] = new byte[128];
            int count;

            while ((count = bis.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress(AppState.percent(total, fileLength));

                if (cancelled) {
                    output.flush();
                    output.close();
                    bis.close();
                    return null;
                }

                // Only bytes past the saved length are written. With 300 bytes saved and 128-byte
                // reads, the read ending at 256 writes nothing; the next ends at 384, so skip =
                // 300 - 256 = 44 and 84 bytes are appended.
                if (total > downloadFileSize) {
                    // skip the bytes already present in the partial file
                    int skip = (int) Math.max(0, downloadFileSize - (total - count));
                    output.write(data, skip, count - skip);
                }
            }

            output.flush();
            output.close();
            bis.close();

            // Renaming only after the stream ends means the final name exists only for a fully
            // read file, which is what onPostExecute checks.
            File f1 = new File(audPath + ".download");
            f1.renameTo(new File(audPath));


            // downloading image
            bis =  connImg.getInputStream();
            file = new File(imgPath + ".download");
            downloadFileSize = 0;
            long total1 = 0;
            if (file.exists()) {
                downloadFileSize = file.length();
                output = new FileOutputStream(imgPath + ".download", true);
            } else {
                output = new FileOutputStream(imgPath + ".download");
            }

            while ((count = bis.read(data)) != -1) {
                total1 += count;
                // publishing the progress....
                publishProgress(AppState.percent(total + total1, fileLength));

                if (cancelled) {
                    output.flush();
                    output.close();
                    bis.close();
                    return null;
                }

                if (total1 > downloadFileSize) {
                    // skip the bytes already present in the partial file
                    int skip = (int) Math.max(0, downloadFileSize - (total1 - count));
                    output.write(data, skip, count - skip);
                }
            }

            output.flush();
            output.close();
            bis.close();

            File f2 = new File(imgPath + ".download");
            f2.renameTo(new File(imgPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Starts from FAILED and upgrades to COMPLETE only when both final files are present, so a
        // cancelled or failed run shows the download button again.
        item.setStatus(LessonItem.DownloadStatus.FAILED);
        item.getProgressBar().setVisibility(View.INVISIBLE);
        item.getDownloadButton().setVisibility(View.VISIBLE);

        final String audPath = AppState.audioPath + AppState.getFileName(item.getAudioSrc());
        File aud = new File(audPath);
        if (aud.exists()) {
            final String imgPath = AppState.imagePath + AppState.getFileName(item.getImageSrc());
            File img = new File(imgPath);
            if (img.exists()) {
                item.setStatus(LessonItem.DownloadStatus.COMPLETE);
                item.getProgressBar().setVisibility(View.INVISIBLE);
                item.getDownloadButton().setVisibility(View.VISIBLE);
                item.getDownloadButton().setImageResource(R.drawable.ic_download_complete);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        item.setProgress(values[0]);
        ProgressBar progressBar = item.getProgressBar();
        // The progress is stored on the item first, so it is kept even when no bar is attached.
        if (progressBar != null) {
            progressBar.setProgress(item.getProgress());
            progressBar.invalidate();
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, which sets the same status again on its own
        // thread.
        item.setStatus(LessonItem.DownloadStatus.DOWNLOADING);
    }
}
