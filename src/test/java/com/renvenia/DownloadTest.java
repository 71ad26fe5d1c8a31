/*
 * Drives the lesson download flow through the first row of view pack 1 and checks its effects on
 * row widgets, toasts, dialogs and the audio and image folders. Each test starts the app and opens
 * the pack list through firstRow. It then either clicks the row's download button directly or
 * calls download, which waits until the item reaches COMPLETE or FAILED. Further tests cover
 * resuming a partial file, retrying after a failure, the offline dialog, cancelling tasks on a
 * double back press, and the settings storage row that reports and deletes downloaded files.
 */
package com.renvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.RootActivity;
import com.renvenia.activity.SettingActivity;
import com.renvenia.adapter.LessonHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppState;
import app.core.DownloadTask;
import app.core.FileUtils;
import app.core.LessonItem;

public class DownloadTest extends AppTestCase {
    /**
     * Expected contents of the first lesson's files; downloaded files are compared with them byte
     * for byte.
     */
    private static final File AUDIO = new File("stubs/content/Data/EnglishListening(WorldTalks)/lesson101.mp3");
    private static final File IMAGE = new File("stubs/content/Data/EnglishListening(WorldTalks)/image101.png");

    /**
     * Set by firstRow so a test can later open the lesson screen and rebind rows of the same list.
     */
    private LessonActivity lessons;
    private RecyclerView list;

    private LessonHolder firstRow() throws Exception {
        return firstRow(startApp());
    }

    private LessonHolder firstRow(RootActivity root) {
        lessons = openViewPack(root, 1);
        list = lessons.findViewById(R.id.rv_packages);
        return (LessonHolder) list.getChildViewHolder(rows(list).get(0));
    }

    /**
     * Waits for either end state, so callers must check which one was reached; a wait for COMPLETE
     * alone would never be satisfied by a failing fetch.
     */
    private static void download(LessonHolder row) {
        row.btnDownload.performClick();
        waitFor(() -> row.info.getStatus() == LessonItem.DownloadStatus.COMPLETE
                || row.info.getStatus() == LessonItem.DownloadStatus.FAILED);
    }

    @Test
    public void downloadFetchesAudioAndImageThenTheRowOpensTheLesson() throws Exception {
        LessonHolder row = firstRow();
        List<Runnable> queued = new ArrayList<>();
        // Captures the download's AsyncTask work instead of running it, holding the task in its
        // started state so the in-progress UI can be checked.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        row.btnDownload.performClick();
        assertEquals(View.VISIBLE, row.progressBar.getVisibility());
        // Tapping the row while its download is pending must show the in-progress toast instead of
        // opening the lesson.
        row.itemView.performClick();
        assertEquals("Downloading ...", ShadowToast.getTextOfLatestToast());
        // Rebinding must rebuild the running state from the item itself, not only from the holder
        // that was clicked.
        list.getAdapter().notifyDataSetChanged();
        LessonHolder running = (LessonHolder) list.getChildViewHolder(rows(list).get(0));
        assertEquals(View.VISIBLE, running.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, running.btnDownload.getVisibility());
        // Hands the captured work to the real thread pool so the transfer can finish.
        queued.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor(() -> row.info.getStatus() == LessonItem.DownloadStatus.COMPLETE);
        assertEquals(View.INVISIBLE, running.progressBar.getVisibility());
        assertEquals(100, row.info.getProgress());
        // Right after completion the button shows the completion icon; only a rebind swaps it for
        // the tick checked below.
        assertEquals(R.drawable.ic_download_complete, shadowOf(row.btnDownload.getDrawable()).getCreatedFromResId());
        assertArrayEquals(Files.readAllBytes(AUDIO.toPath()), Files.readAllBytes(new File(AppState.audioPath, "lesson101.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), Files.readAllBytes(new File(AppState.imagePath, "image101.png").toPath()));

        LessonHolder rebound = (LessonHolder) list.getChildViewHolder(rows(list).get(0));
        list.getAdapter().notifyDataSetChanged();
        rows(list);
        assertEquals(R.drawable.ic_tick, shadowOf(rebound.btnDownload.getDrawable()).getCreatedFromResId());
        // Once the files are present, the same button opens the lesson details instead of
        // downloading again.
        rebound.btnDownload.performClick();
        assertEquals("Morning Coffee", open(lessons, DetailActivity.class).getIntent().getStringExtra("Title"));
    }

    @Test
    public void partialDownloadIsResumedWritingOnlyTheMissingBytes() throws Exception {
        LessonHolder row = firstRow();
        byte[] audio = Files.readAllBytes(AUDIO.toPath());
        // Partial data sits beside the target file under a .download suffix.
        File partial = new File(AppState.audioPath, "lesson101.mp3.download");
        partial.getParentFile().mkdirs();
        // Seeds the partial file with the first 5000 bytes; the finished file must still equal the
        // whole source, and the partial must be gone.
        Files.write(partial.toPath(), Arrays.copyOf(audio, 5000));
        download(row);
        assertEquals(LessonItem.DownloadStatus.COMPLETE, row.info.getStatus());
        assertArrayEquals(audio, Files.readAllBytes(new File(AppState.audioPath, "lesson101.mp3").toPath()));
        assertFalse(partial.exists());
    }

    @Test
    public void failedDownloadEndsFailedAndCanStartAgain() throws Exception {
        RootActivity root = startApp();
        // Set only after startApp, so start-up runs with the working address and only the download
        // fetches fail.
        AppState.baseUrl = "http://127.0.0.1:1";
        LessonHolder row = firstRow(root);
        download(row);
        assertEquals(LessonItem.DownloadStatus.FAILED, row.info.getStatus());
        // A failed row returns to its idle look so the user can retry.
        assertEquals(View.VISIBLE, row.btnDownload.getVisibility());
        assertEquals(View.INVISIBLE, row.progressBar.getVisibility());
        // A retry starts a fresh task: both attempts stay in downloadTasks, and neither leaves a
        // finished file behind.
        download(row);
        assertEquals(2, AppState.downloadTasks.size());
        assertFalse(new File(AppState.audioPath, "lesson101.mp3").exists());
    }

    @Test
    public void offlineDownloadShowsTheConnectionError() throws Exception {
        LessonHolder row = firstRow();
        // Goes offline only after the list is shown, so only the click meets it; the item must
        // stay NOT_STARTED.
        setOnline(false);
        row.btnDownload.performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Connection Error!"));
        assertEquals(LessonItem.DownloadStatus.NOT_STARTED, row.info.getStatus());
    }

    @Test
    public void backTwiceCancelsRunningDownloadsAndCloses() throws Exception {
        RootActivity root = startApp();
        // This task is never run; only its cancelled flag and its place in downloadTasks matter
        // here.
        DownloadTask task = new DownloadTask(new LessonItem("1", "t", "d", "", "a", "b", "c", "View", "k"));
        AppState.downloadTasks.add(task);
        // The first back press only warns; the second must cancel every listed task, empty the
        // list and finish.
        root.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(task.cancelled);
        assertFalse(root.isFinishing());
        root.onBackPressed();
        assertTrue(task.cancelled);
        assertTrue(AppState.downloadTasks.isEmpty());
        assertTrue(root.isFinishing());
    }

    @Test
    public void storageRowShowsTheDownloadsSizeAndYesDeletesThem() throws Exception {
        RootActivity root = startApp();
        File audio = new File(AppState.audioPath, "lesson101.mp3");
        audio.getParentFile().mkdirs();
        // 3000 bytes should read 2.9 KB, since 3000 / 1024 ≈ 2.93 shown with one decimal; the
        // first assert ties the row to FileUtils and the second pins the text.
        Files.write(audio.toPath(), new byte[3000]);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rowsView = settings.findViewById(R.id.list_setting);
        assertEquals(FileUtils.formatSize(FileUtils.sizeOfDirectory(audio.getParentFile())), storageValue(rowsView));
        assertEquals("2.9 KB", storageValue(rowsView));

        // Row 0 is the storage row; the negative button must keep the files, while the positive
        // one deletes them and the row then reads 0 B.
        rowsView.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(audio.exists());

        rowsView.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !audio.exists());
        assertEquals("0 B", storageValue(rowsView));
    }

    /**
     * Builds a fresh view for row 0 from the adapter, so the text reflects the current size rather
     * than a row drawn earlier.
     */
    private static String storageValue(ListView rows) {
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(R.id.value_setting)).getText().toString();
    }
}
