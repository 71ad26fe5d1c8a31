/*
 * Holds one lesson's fixed text fields together with its changeable download state: status,
 * progress, total size, and the row's progress bar and download button. Keeping the views here
 * lets code that moves a download forward update the row directly. Status starts at NOT_STARTED
 * and progress at 0, and only callers move them through the setters.
 */
package app.core;

import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * One lesson row: its data, and the download state with the row views that show it.
 */
public class LessonItem {
    /**
     * Only NOT_STARTED is set inside this class; every other state arrives through setStatus.
     */
    public enum DownloadStatus { NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE, FAILED }

    /**
     * Set once in the constructor and never changed afterwards, so these fields can be read from
     * any code that holds the item.
     */
    private final String id, title, desc, content, audioSrc, imageSrc, imageCover, type, keyStore;
    private DownloadStatus status = DownloadStatus.NOT_STARTED;
    /**
     * Stored as given: nothing here limits it to a range or ties it to totalSize.
     */
    private int progress;
    private int totalSize;
    /**
     * Null until a row binds itself, so code that updates the download has to check both views
     * before using them.
     */
    private ProgressBar progressBar;
    private ImageButton downloadButton;

    public LessonItem(String id, String title, String desc, String content, String audioSrc,
                      String imageSrc, String imageCover, String type, String keyStore) {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.content = content;
        this.audioSrc = audioSrc;
        this.imageSrc = imageSrc;
        this.imageCover = imageCover;
        this.type = type;
        this.keyStore = keyStore;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public String getContent() { return content; }
    public String getAudioSrc() { return audioSrc; }
    public String getImageSrc() { return imageSrc; }
    public String getImageCover() { return imageCover; }
    public String getType() { return type; }
    public String getKeyStore() { return keyStore; }

    public DownloadStatus getStatus() { return status; }
    public void setStatus(DownloadStatus status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public void setTotalSize(int totalSize) { this.totalSize = totalSize; }
    public ProgressBar getProgressBar() { return progressBar; }
    public void setProgressBar(ProgressBar progressBar) { this.progressBar = progressBar; }
    public ImageButton getDownloadButton() { return downloadButton; }
    public void setDownloadButton(ImageButton downloadButton) { this.downloadButton = downloadButton; }
}
