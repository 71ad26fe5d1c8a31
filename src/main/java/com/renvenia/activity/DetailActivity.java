/*
 * Shows one lesson: plays its audio with ExoPlayer, renders its script as HTML in a WebView, and
 * runs two quizzes whose results are scored and saved to SharedPreferences. onCreate restores
 * shared AppState values, binds views and listeners, and reads the lesson from the Intent extras.
 * It then runs showData on a background thread, which updates favorites and recents, fills both
 * quiz lists, loads the script, cover image and audio, and posts its view updates to the UI
 * thread. A Handler task polls the player every 500 ms to move the seek bar and the time label.
 * finishTest sets isFinish, which switches both list adapters to drawing right and wrong marks,
 * and then shows a score dialog.
 */
package com.renvenia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.R;
import com.renvenia.customize.CircularScoreView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import app.core.AdManager;
import app.core.AppState;
import app.core.DatabaseBuilder;
import app.core.ScoreAnimation;
import app.core.TouchFeedbackListener;

/**
 * Receives ExoPlayer callbacks through Player.Listener; the activity registers itself as the
 * listener when playSong first builds the player.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DetailActivity extends AppCompatActivity implements Player.Listener {
    /**
     * Bundle keys under which onSaveInstanceState stores the playback resume state and onCreate
     * reads it back.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final int TIME_REWIND = 10000;

    private Context context;
    private ImageButton btnBack, btnPlay, btnSpeedDown, btnSpeedUp, btnLoop, btnFavorites, btnFinish;
    private TextView textName, textDesc, textSpeed, textTime;
    private SeekBar seekBar;
    private WebView webView;
    private ImageView imageCover;
    private Drawable dImageLoaded;
    private LinearLayout layoutTab, layout1, layout2, layout3;
    private ListView listQuiz1, listQuiz2;
    /**
     * Both adapters are built on the background thread in loadQuiz1 and loadQuiz2 and attached on
     * the UI thread. finishTest calls notifyDataSetChanged on both, so it relies on both loads
     * having run.
     */
    Quiz1Adapter m_adapter1;
    Quiz2Adapter m_adapter2;

    private boolean isLoop = false;
    private boolean isAutoNext = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here,
     * including mUpdateTimeTask, run on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Quiz1 state kept as parallel lists indexed by question. arrQuiz1 holds the HTML shown in
     * each row and arrQuiz1_base the original text with its "________" blank. arrAnswer1_base
     * holds the correct answer and arrAnswer1_selected the chosen one, which is "" until picked.
     * arrAnswer1 holds the same answers sorted, as the picker's choices, so its indexes do not
     * line up with questions.
     */
    ArrayList<String> arrQuiz1 = new ArrayList<>(), arrQuiz1_base = new ArrayList<>(), arrAnswer1 = new ArrayList<>(), arrAnswer1_selected = new ArrayList<>(), arrAnswer1_base = new ArrayList<>();
    /**
     * One String[4] per Quiz2 question: the text, the answers joined by "||", the matching 0/1
     * correctness flags joined by "||", and an empty fourth slot.
     */
    ArrayList<String[]> arrQuiz2 = new ArrayList<>();
    /**
     * Question index that the open Quiz1 picker writes into; it is set on item click and read in
     * the dialog callback.
     */
    int itemPosSelect = 0;
    /**
     * Once true, both adapters draw result marks and the Quiz2 buttons are disabled.
     */
    boolean isFinish = false;

    private ExoPlayer player;
    /**
     * Resume state. updateStartPosition copies it from the player, clearStartPosition resets it to
     * ExoPlayer's unset markers, and it round-trips through the saved-instance Bundle.
     */
    private boolean startAutoPlay = false;
    private int startWindow = 0;
    private long startPosition = 0;
    /**
     * Playback speed, loaded from preferences in Initializer and stepped by 0.1 with the speed
     * buttons; playSong applies it to each new item.
     */
    private float fSpeed = 1f;
    /**
     * One inflated row per Quiz2 position, null until that row is first drawn. Quiz2Adapter fills
     * it, and finishTest reads button states from it using the same index as arrQuiz2.
     */
    private List<View> arrViewHolder = new ArrayList<View>();

    private String mType, mID, mContent, mAudioSrc, mImageSrc, mKeyStore;
    /**
     * Loading dialog shown in onCreate and dismissed at the end of showData.
     */
    private Dialog progress;

    /**
     * Saves the static AppState and AdManager values along with the resume state, so onRestoreData
     * can put them back if the process is recreated. updateStartPosition runs first so the stored
     * values reflect the live player; without a player, the last stored values are kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putString("IMAGE_PATH", AppState.imagePath);
        outState.putString("sValue", AppState.baseUrl);
        outState.putBoolean("DisableAds", AdManager.disableAds);

        updateStartPosition();
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
    }

    /**
     * Must run before anything reads AppState.database, which is why onCreate calls it before
     * Initializer and before showData's background thread. SQLCipher's native libraries are loaded
     * before the database is opened, and a database that is already open is reused.
     */
    public void onRestoreData(Bundle savedInstanceState){
        if(savedInstanceState != null){
            AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppState.imagePath = savedInstanceState.getString("IMAGE_PATH");
            AppState.baseUrl = savedInstanceState.getString("sValue");
            AdManager.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        if(AppState.database == null){
            SQLiteDatabase.loadLibs(this);
            AppState.database = DatabaseBuilder.open(this, "Data.db").build();
        }
    }

    /**
     * Order matters here. Views are bound in Initializer before the title and description are set,
     * and the Intent fields are read before showData starts, because showData and the loaders use
     * mType, mID, mContent, mAudioSrc, mImageSrc and mKeyStore. With a saved Bundle the stored
     * resume state is used; otherwise it is reset to the unset markers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_detail);
        onRestoreData(savedInstanceState);

        AdManager.init(this);

        Initializer();

        if (savedInstanceState != null) {
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            clearStartPosition();
        }

        // Get data from previous activity
        Intent intent = getIntent();
        mContent = intent.getStringExtra("Content"); // Content
        mAudioSrc = intent.getStringExtra("AudioSrc"); // Audio source
        mImageSrc = intent.getStringExtra("ImageSrc"); // Image source
        mType = intent.getStringExtra("Type"); // Type View / Mixer
        mID = intent.getStringExtra("ID"); //ID
        mKeyStore = intent.getStringExtra("KeyStore");

        // Show topic information
        textName.setText(intent.getStringExtra("Title"));
        textDesc.setText(intent.getStringExtra("Desc"));

        // Waiting
        progress = ProgressDialog.show(this, "Loading data", "Please wait...");

        // Database queries, preference edits and file checks run off the UI thread; view changes
        // made from there are wrapped in runOnUiThread.
        Thread thread = new Thread(this::showData);
        thread.start();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Binds views, attaches touch feedback and click handlers, and reads the saved speed. The
     * handlers check player for null because playSong creates the player later, from a post made
     * by the background load.
     */
    private void Initializer(){

        // Declare variables
        context = this;
        btnBack = findViewById(R.id.btn_back_detail);
        btnSpeedDown = findViewById(R.id.btn_speed_down);
        btnSpeedUp = findViewById(R.id.btn_speed_up);
        textName = findViewById(R.id.text_name_detail);
        btnPlay = findViewById(R.id.btn_play);
        btnLoop = findViewById(R.id.btn_loop);

        btnFinish = findViewById(R.id.btn_finish_test);
        btnFavorites = findViewById(R.id.btn_favorites);
        btnBack.setOnTouchListener(new TouchFeedbackListener());
        btnPlay.setOnTouchListener(new TouchFeedbackListener());
        btnSpeedDown.setOnTouchListener(new TouchFeedbackListener());
        btnSpeedUp.setOnTouchListener(new TouchFeedbackListener());
        btnLoop.setOnTouchListener(new TouchFeedbackListener());
        btnFavorites.setOnTouchListener(new TouchFeedbackListener());
        btnFinish.setOnTouchListener(new TouchFeedbackListener());

        textTime = findViewById(R.id.text_time);
        textDesc = findViewById(R.id.text_desc_detail);
        textSpeed = findViewById(R.id.txt_speed);
        seekBar = findViewById(R.id.seekbar);
        imageCover = findViewById(R.id.image_detail_cover);

        layoutTab = findViewById(R.id.layout_tab);
        layout1 = findViewById(R.id.linearlayout_tab_1);
        layout2 = findViewById(R.id.linearlayout_tab_2);
        layout3 = findViewById(R.id.linearlayout_tab_3);
        listQuiz1 = findViewById(R.id.list_quiz1);
        listQuiz2 = findViewById(R.id.list_quiz2);

        // A tap opens a picker over the sorted answers, where which indexes arrAnswer1. The choice
        // is substituted into the question's base text, not its current text, so picking again
        // replaces the earlier choice instead of nesting markup. For example, base "The ________
        // sat" with choice "cat" becomes the base text with "cat" bold and underlined in place of
        // the blank. String.replace fills every blank in that question.
        listQuiz1.setOnItemClickListener((parent, view, position, id) -> {
            itemPosSelect = position;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(DetailActivity.this);
            alertDialog.setItems(arrAnswer1.toArray(new CharSequence[arrAnswer1.size()]), (dialog, which) -> {
                String sQuestion = arrQuiz1_base.get(itemPosSelect);
                String sAnswer = arrAnswer1.get(which);
                sQuestion = sQuestion.replace("________", "<font color='#000000'><u><b>" + sAnswer + "</b></u></font>");
                arrQuiz1.set(itemPosSelect, sQuestion);
                arrAnswer1_selected.set(itemPosSelect, sAnswer);
                m_adapter1.notifyDataSetChanged();
                listQuiz1.invalidateViews();
            });
            alertDialog.show();
        });

        SharedPreferences preferences = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        fSpeed = preferences.getFloat("AudioSpeed", 1f);

        // %.1f with Locale.ENGLISH gives a dot and one decimal, so a stored float such as
        // 1.2000000476837158 shows as "1.2x".
        String sSpeed = String.format(Locale.ENGLISH, "%.1f", fSpeed) + "x";
        textSpeed.setText(sSpeed);

        btnBack.setOnClickListener(view -> onBackPressed());

        // Toggles on isPlaying rather than playWhenReady. While buffering, isPlaying is false, so
        // a press requests play and shows the pause icon.
        btnPlay.setOnClickListener(view -> {
            if(player != null) {
                if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    btnPlay.setImageResource(R.drawable.btn_play);
                } else {
                    player.setPlayWhenReady(true);
                    btnPlay.setImageResource(R.drawable.btn_pause);
                }
            }
        });

        // The 0.3 bound is tested before the 0.1 step. Each new value is applied to the player,
        // shown, and saved under "AudioSpeed" so the next lesson starts at this speed.
        btnSpeedDown.setOnClickListener(view -> {
            if(player != null) {
                if(fSpeed > 0.3f) {
                    fSpeed -= 0.1f;
                    player.setPlaybackParameters(new PlaybackParameters(fSpeed));
                    textSpeed.setText(String.format(Locale.ENGLISH, "%.1f", fSpeed) + "x");
                    preferences.edit().putFloat("AudioSpeed", fSpeed).apply();
                }
            }
        });

        // Mirrors the speed-down handler, with an upper bound of 2.0 tested before the step.
        btnSpeedUp.setOnClickListener(view -> {
            if(player != null) {
                if(fSpeed < 2.0f) {
                    fSpeed += 0.1f;
                    player.setPlaybackParameters(new PlaybackParameters(fSpeed));
                    textSpeed.setText(String.format(Locale.ENGLISH, "%.1f", fSpeed) + "x");
                    preferences.edit().putFloat("AudioSpeed", fSpeed).apply();
                }
            }
        });

        // The loop flag is kept even without a player, and playSong reapplies it as the repeat
        // mode of each new item.
        btnLoop.setOnClickListener(view -> {
            isLoop = !isLoop;
            if (isLoop) {
                btnLoop.setSelected(true);
                if (player != null) {
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                }
            } else {
                btnLoop.setSelected(false);
                if (player != null) {
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic update while the user drags, so the task does not move the
                // thumb under their finger.
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Any exception here, including one from a null player, is caught and printed.
                try {
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    int totalDuration = (int) player.getDuration();
                    // The seek bar runs 0–100, because playSong sets its max. Its progress and the
                    // track duration go to AppState.seekPosition, whose result is used as the
                    // millisecond target. updateProgressBar then resumes the 500 ms polling.
                    int currentPosition = AppState.seekPosition(seekBar.getProgress(), totalDuration);

                    player.seekTo(currentPosition);
                    updateProgressBar();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Resets the resume state to ExoPlayer's unset markers with auto-play on; used for a fresh
     * launch in onCreate.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Runs on the background thread and reads one row per question joined to its answer, ordered
     * by quiz_id. It fills the parallel Quiz1 lists in step, so index x in each refers to the same
     * question. Only arrAnswer1 is then sorted. The adapter wraps arrQuiz1 itself, so later set
     * calls on that list show after notifyDataSetChanged. With no rows, the lists stay empty and
     * the list view shows nothing.
     */
    private void loadQuiz1(){
        String query = "SELECT T1.*, T2.content as answer FROM quiz1 AS T1 INNER JOIN answer1 AS T2 ON T1.type = T2.type AND T1.quiz_id = T2.quiz_id AND T1.lesson_id = T2.lesson_id WHERE T1.lesson_id = ? AND T1.type = ? ORDER BY T1.quiz_id";
        Cursor c = AppState.database.rawQuery(query, new String[]{mID, mType});
        if (c.moveToFirst()) do {
            arrQuiz1.add(c.getString(c.getColumnIndex("content")));
            arrAnswer1.add(c.getString(c.getColumnIndex("answer")));
            arrQuiz1_base.add(c.getString(c.getColumnIndex("content")));
            arrAnswer1_base.add(c.getString(c.getColumnIndex("answer")));
            arrAnswer1_selected.add("");
        } while (c.moveToNext());
        c.close();

        Collections.sort(arrAnswer1);
        m_adapter1 = new Quiz1Adapter(DetailActivity.this, R.layout.quiz1, arrQuiz1);
        runOnUiThread(() -> listQuiz1.setAdapter(m_adapter1));
    }

    /**
     * Groups answer rows per question: group_concat joins each question's answers and their
     * isCorrect flags with "||", so the adapter can split both into matching arrays. For example,
     * answers "yes" and "no" with flags 1 and 0 give "yes||no" and "1||0".
     */
    private void loadQuiz2(){

        String query = "SELECT T1.*, group_concat(T2.content, '||') as arrAnswer, group_concat(T2.isCorrect, '||') as arrCorrect FROM quiz2 AS T1 INNER JOIN answer2 AS T2 ON T1.type = T2.type AND T1.quiz_id = T2.quiz_id AND T1.lesson_id = T2.lesson_id WHERE T1.lesson_id = ? AND T1.type = ? GROUP BY T1.quiz_id";
        Cursor c = AppState.database.rawQuery(query, new String[]{mID, mType});

        if (c.moveToFirst()) do {
            String[] _arr = {c.getString(c.getColumnIndex("content")), c.getString(c.getColumnIndex("arrAnswer")), c.getString(c.getColumnIndex("arrCorrect")), ""};
            arrQuiz2.add(_arr);
        } while (c.moveToNext());
        c.close();

        m_adapter2 = new Quiz2Adapter(DetailActivity.this, R.layout.quiz2, arrQuiz2);
        runOnUiThread(() -> listQuiz2.setAdapter(m_adapter2));
    }

    /**
     * Cleans the lesson HTML and loads it into the WebView. Each replaceAll makes one pass, so a
     * run of four newlines becomes two, and doubled quote marks become single ones. WebView
     * settings and loading are posted to the UI thread.
     */
    private void loadScript(){
        webView = findViewById(R.id.script_view);

        mContent = mContent.trim();
        mContent = mContent.replaceAll("\n\n", "\n");
        mContent = mContent.replaceAll("\"\"", "\"");

        // Load content
        runOnUiThread(() -> {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setTextZoom(110);
            webView.setBackgroundColor(Color.TRANSPARENT);
        });

        String html;
        if(AppState.isTablet(this)){
            // Tablets get a 20pt body font and other devices 10pt, on a transparent background so
            // the layout behind shows through.
            html = "<html>" + "<body style='background-color:transparent;font-size:20pt;color:#2C5D6B;margin:0;padding:0;'> ";
        }else{
            html = "<html>" + "<body style='background-color:transparent;font-size:10pt;color:#2C5D6B;margin:0;padding:0;'> ";
        }
        html = html + mContent;

        // When ads are disabled, extra line breaks pad the end of the text.
        if(AdManager.disableAds) {
            html = html + "<br><br><br><br>";
        }
        html = html + "</body></html>";

        String finalHtml = html;
        runOnUiThread(() -> {
            // Loads a blank page first, then the HTML with an empty base URL, decoded as UTF-8.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL("", finalHtml, "text/html", "UTF-8", "");
        });
    }

    /**
     * Stops and releases the player and drops the reference, so the null checks elsewhere treat
     * playback as gone; called from onDestroy.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Runs on the background thread started in onCreate. It sets the heart icon from the favorites
     * set, moves this lesson to the end of the recents list and marks it read. It then loads both
     * quizzes and the script, starts the cover download, picks a local or streamed audio source,
     * and finally dismisses the loading dialog.
     */
    private void showData(){

        SharedPreferences preferences = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);

        // Check favorites
        String sFavoriteKey, sRecentKey;
        // "Mixer" in any letter case selects the Mixer keys; every other type uses the View keys.
        if(mType.equalsIgnoreCase("Mixer")){
            sFavoriteKey = "Mixer-Favorites";
            sRecentKey = "Mixer-Recents";
        }else{
            sFavoriteKey = "View-Favorites";
            sRecentKey = "View-Recents";
        }
        // Only read here, so the returned set is not copied.
        Set<String> arr = preferences.getStringSet(sFavoriteKey, new HashSet<String>());
        if(arr.contains(mID)){
            runOnUiThread(() -> btnFavorites.setImageResource(R.drawable.btn_heart_pressed));
        }else {
            runOnUiThread(() -> btnFavorites.setImageResource(R.drawable.btn_heart));
        }

        // Add to recents
        String sRecents = preferences.getString(sRecentKey, "");
        // Recents are stored as one ";"-joined string. Removing and then appending keeps the ID
        // once with the newest last; for example, "3;7;5" becomes "3;5;7" after opening 7.
        ArrayList<String> myList = new ArrayList<>(Arrays.asList(sRecents.split(";")));

        if(myList.contains(mID)){
            myList.remove(mID);
        }
        myList.add(mID);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(sRecentKey, TextUtils.join(";", myList));
        // Marks the lesson read; the lesson lists dim it.
        editor.putBoolean(mKeyStore + "-" + mID, true);
        editor.apply();

        // Load quizzes and script
        loadQuiz1();
        // The quiz loaders run one after another on this thread, each attaching its adapter
        // through runOnUiThread.
        loadQuiz2();
        loadScript();

        // Cover image
        Thread thread = new Thread(() -> {
            // Prefers a copy under AppState.imagePath, named from the image source, and falls back
            // to reading the URL. Any failure is printed and the cover stays unset.
            String path = AppState.imagePath + AppState.getFileName(mImageSrc);
            File file = new File(path);
            try {
                InputStream in;
                if (file.exists()) {
                    in = new FileInputStream(file);
                } else {
                    in = new URL(mImageSrc).openConnection().getInputStream();
                }
                dImageLoaded = Drawable.createFromStream(in, null);
                in.close();
                runOnUiThread(() -> imageCover.setBackground(dImageLoaded));
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        });
        thread.start();

        // Load audio
        String[] pathParts = mAudioSrc.split("/");
        // The local audio file is looked up by the last "/" segment of the source; for example,
        // "a/b/lesson1.mp3" gives AppState.audioPath + "lesson1.mp3". A local copy plays without a
        // network check. Otherwise streaming is tried only when AppState.isOnline reports a
        // connection, and a toast is shown if it does not.
        String localFileName = AppState.audioPath + pathParts[pathParts.length-1];
        File file = new File(localFileName);
        if(file.exists()){
            playSong(localFileName, true);
        }else{
            if(AppState.isOnline(context)){
                playSong(mAudioSrc, false);
            }else{
                showToast("No internet connectivity detected. Please reconnect and try again.");
            }
        }

        // Reached whether or not audio started.
        runOnUiThread(() -> {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        });

    }

    /**
     * Captures play-when-ready, the window index and the position from the live player; the
     * position is clamped so it is never negative. Without a player, nothing changes.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Returns false for every error, so onPlayerError takes its updateStartPosition branch.
     */
    private static boolean isBehindLiveWindow(PlaybackException e) {
        return false;
    }

    /**
     * Called from the background thread, so all player work is posted to the UI thread. The player
     * is built once and reused, and it is stopped before each new item. isOffline selects a file
     * Uri over parsing the source as a URL. Repeat mode and speed are reapplied because the user
     * may have changed them before the player existed. Any exception is printed and playback does
     * not start.
     */
    private void playSong(String source, boolean isOffline){

        runOnUiThread(() -> {

            try {

                if(player == null) {
                    player = new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(context)).build();
                    player.addListener(this);
                }
                else{
                   player.stop();
                }
                MediaItem mediaItem = MediaItem.fromUri(isOffline ? Uri.fromFile(new File(source)) : Uri.parse(source));
                // The 0 sets the start position to the beginning of the item.
                player.setMediaItem(mediaItem, 0);
                player.prepare();

                if (isLoop) {
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                } else {
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
                }

                player.setPlaybackParameters(new PlaybackParameters(fSpeed));
                btnPlay.setImageResource(R.drawable.btn_pause);

                // The bar is set to a 0–100 scale so AppState.percent and AppState.seekPosition
                // can map between it and the track.
                seekBar.setProgress(0);
                seekBar.setMax(100);
                player.setPlayWhenReady(true);
                updateProgressBar();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 500);
    }

    /**
     * Polls the player every 500 ms on the UI thread, updating the time label and the seek bar. It
     * reposts itself only while the player exists, so the loop ends after release. When progress
     * reaches 100, the bar resets to 0 and the play icon returns unless the track repeats.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

            if(player != null) {
                long totalDuration = player.getDuration();
                long currentDuration = player.getCurrentPosition();

                textTime.setText(AppState.formatTime(currentDuration));

                int progress = AppState.percent(currentDuration, totalDuration);
                seekBar.setProgress(progress);

                if (progress == 100) {
                    seekBar.setProgress(0);
                    if (player.getRepeatMode() == Player.REPEAT_MODE_OFF) {
                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                }

                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Toasts are posted through runOnUiThread so the background load can call them.
     */
    private void showToast(final String sText){
        runOnUiThread(() -> Toast.makeText(context, sText, Toast.LENGTH_LONG).show());
    }

    private void showToastShort(final String sText){
        runOnUiThread(() -> Toast.makeText(context, sText, Toast.LENGTH_SHORT).show());
    }

    /**
     * Reads the tapped view's tag as a tab number: 1, 2 or 3 shows that panel and its tab
     * background. Any other number leaves all three hidden, and a non-numeric tag makes parseInt
     * throw.
     */
    public void changeTab(View view){

        layout1.setVisibility(View.INVISIBLE);
        layout2.setVisibility(View.INVISIBLE);
        layout3.setVisibility(View.INVISIBLE);

        int iTag = Integer.parseInt(view.getTag().toString());
        switch (iTag){
            case 1 :
                layoutTab.setBackgroundResource(R.drawable.tab1);
                layout1.setVisibility(View.VISIBLE);
                break;
            case 2 :
                layoutTab.setBackgroundResource(R.drawable.tab2);
                layout2.setVisibility(View.VISIBLE);
                break;
            case 3 :
                layoutTab.setBackgroundResource(R.drawable.tab3);
                layout3.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles this lesson ID in the favorites set for its type and updates the heart icon at once;
     * apply writes the preference asynchronously.
     */
    public void favorite(View view){

        SharedPreferences preferences = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);

        // Add favorites
        String sFavoriteKey;
        if(mType.equalsIgnoreCase("Mixer")){
            sFavoriteKey = "Mixer-Favorites";
        }else{
            sFavoriteKey = "View-Favorites";
        }
        // A copy: the set that getStringSet returns must not be changed, or the edit is not saved.
        Set<String> arr = new HashSet<>(preferences.getStringSet(sFavoriteKey, new HashSet<String>()));
        if(arr.contains(mID)){
            arr.remove(mID);
            btnFavorites.setImageResource(R.drawable.btn_heart);
        }else {
            arr.add(mID);
            btnFavorites.setImageResource(R.drawable.btn_heart_pressed);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(sFavoriteKey, arr);
        editor.apply();

    }

    /**
     * The tapped view must be a Button. Toggles its selected state, which finishTest reads as the
     * user's answer, and its text color. Several options in one question may be selected at once.
     */
    public void selectAnswer(View view){

        Button btn = (Button)view;

        if(btn.isSelected()){
            btn.setSelected(false);
            btn.setTextColor(Color.parseColor("#9B774A"));
        }
        else{
            btn.setSelected(true);
            btn.setTextColor(Color.parseColor("#FFFFFF"));
        }

        listQuiz2.invalidateViews();
    }

    /**
     * Sets isFinish and pauses audio, then scores Quiz1 by comparing each selected answer with the
     * correct one and rewrites each question to show the result. It scores Quiz2 from the cached
     * row views, saves a rating, shows the score dialog and disables the finish button.
     */
    public void finishTest(View view){

        isFinish = true;
        pause();

        int countTrue1 = 0;
        String ss = "";
        for(int x=0; x < arrQuiz1_base.size(); x++){

            if(arrAnswer1_base.get(x).contentEquals(arrAnswer1_selected.get(x))){
                countTrue1++;
                ss = arrQuiz1_base.get(x).replace("________", "<font color='#000000'><u><b>" + arrAnswer1_base.get(x) + "</b></u></font>");
            }
            else{
                // A wrong choice is shown struck through, followed by the correct answer; with no
                // choice, the struck part is empty.
                ss = arrQuiz1_base.get(x).replace("________", "<strike><font color='#000000'><u><b>" + arrAnswer1_selected.get(x) + "</b></u></font></strike> <font color='#CCFF00'><u><b>" + arrAnswer1_base.get(x) + "</b></u></font>");
            }
            arrQuiz1.set(x, ss);
        }

        m_adapter1.notifyDataSetChanged();
        listQuiz1.invalidateViews();
        listQuiz1.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        int countTrue2 = 0;
        // The selection string built here has one 0/1 flag per shown option, in the same "||" form
        // as the stored flags, so a question counts only when every option's selected state equals
        // its flag. For example, flags "0||1||0" match only if B alone is selected. A row that was
        // never drawn has no view, so its string stays empty and does not match.
        for(int x=0; x < arrViewHolder.size(); x++){

            String[] _data = arrQuiz2.get(x);
            View _v = arrViewHolder.get(x);

            String _arrAnswer_selected = "";
            if(_v != null)  {

                Button btnA = _v.findViewById(R.id.quiz_btn_a);
                Button btnB = _v.findViewById(R.id.quiz_btn_b);
                Button btnC = _v.findViewById(R.id.quiz_btn_c);
                Button btnD = _v.findViewById(R.id.quiz_btn_d);

                _arrAnswer_selected += (btnA.isSelected() ? "1" : "0") + "||";
                _arrAnswer_selected += (btnB.isSelected() ? "1" : "0");
                // C and D carry a tag only when the adapter found a third or fourth answer, so
                // hidden options add no flag.
                if(btnC.getTag() != null) {
                    _arrAnswer_selected += "||" + (btnC.isSelected() ? "1" : "0");
                }
                if(btnD.getTag() != null) {
                    _arrAnswer_selected += "||" + (btnD.isSelected() ? "1" : "0");
                }
            }

            if(_arrAnswer_selected.contentEquals(_data[2])){
                countTrue2++;
            }
        }
        m_adapter2.notifyDataSetChanged();
        listQuiz2.invalidateViews();

        SharedPreferences preferences = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores a 0–5 rating using integer division. For example, 7 correct out of 10 questions
        // gives 35/10 = 3. The dialog score below uses the same totals scaled to 100, giving 70.
        // A lesson with no questions scores 0.
        editor.putInt(mKeyStore, ((countTrue1 + countTrue2)*5)/Math.max(1, arrQuiz1.size() + arrQuiz2.size()));
        editor.apply();

        // Show QUIZ result
        int score = ((countTrue1 + countTrue2)*100)/Math.max(1, arrQuiz1.size() + arrQuiz2.size());
        final AlertDialog dialog = new AlertDialog.Builder(DetailActivity.this).create();
        LayoutInflater inflater = LayoutInflater.from(DetailActivity.this);
        final View dialogView = inflater.inflate(R.layout.score_result, null, false);

        View imgClose = dialogView.findViewById(R.id.score_close);
        // Closing the dialog passes control to AdManager.showInterstitial.
        imgClose.setOnClickListener(v -> {
            dialog.dismiss();
            AdManager.showInterstitial(DetailActivity.this, null);
        });

        CircularScoreView scoreView = dialogView.findViewById(R.id.score_view);
        scoreView.setScore(score);
        Animation anim = new ScoreAnimation(scoreView, score);
        anim.setDuration(2000);
        scoreView.startAnimation(anim);

        TextView txtQuiz1 = dialogView.findViewById(R.id.score_content1);
        TextView txtQuiz2 = dialogView.findViewById(R.id.score_content2);
        txtQuiz1.setText("QUIZ1: " + countTrue1 + "/" + arrQuiz1.size());
        txtQuiz2.setText("QUIZ2: " + countTrue2 + "/" +arrQuiz2.size());

        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.show();

        // Disabled and dimmed so the result is not computed again on this screen.
        btnFinish.setEnabled(false);
        btnFinish.setAlpha(0.5f);
    }

    /**
     * Clears play-when-ready without changing the button icon; pause below changes the icon, and
     * only when audio is playing.
     */
    public void stop(){
        if(player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void pause(){
        if(player != null) {
            if(player.isPlaying()) {
                player.setPlayWhenReady(false);
                btnPlay.setImageResource(R.drawable.btn_play);
            }
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        stop();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Recycles row views and renders each question string as HTML, so the markup added by the
     * picker and by finishTest shows as bold, underlined or struck text. After finishing, each row
     * shows a check or a cross from the same comparison that finishTest uses.
     */
    private class Quiz1Adapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private int layoutResourceId;
        private Context context;

        public Quiz1Adapter(Context context, int layoutResourceId, ArrayList<String> items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            String item = items.get(position);

            TextView titleTextView = row.findViewById(R.id.q1_title);
            titleTextView.setText(Html.fromHtml(item));

            // Show result if finish
            if(isFinish){
                ImageView imgCheck = row.findViewById(R.id.img_true1);
                if(arrAnswer1_base.get(position).contentEquals(arrAnswer1_selected.get(position))){
                    imgCheck.setImageResource(R.drawable.btn_checked);
                }else{
                    imgCheck.setImageResource(R.drawable.btn_false);
                }
                imgCheck.setVisibility(View.VISIBLE);
            }
            return row;
        }
    }

    @SuppressLint("CutPasteId")
    private class Quiz2Adapter extends ArrayAdapter<String[]> {

        private ArrayList<String[]> items;
        private int layoutResourceId;
        private Context context;
        private Quiz2Adapter(Context context, int layoutResourceId, ArrayList<String[]> items) {
            super(context, layoutResourceId, items);
            this.items = items;

            for(int i=0; i<items.size(); i++){
                arrViewHolder.add(null);
            }

            this.layoutResourceId = layoutResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if(arrViewHolder.get(position) == null){
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                String[] item = items.get(position);
                if(item != null)  {

                    Button btnA = row.findViewById(R.id.quiz_btn_a);
                    Button btnB = row.findViewById(R.id.quiz_btn_b);
                    Button btnC = row.findViewById(R.id.quiz_btn_c);
                    Button btnD = row.findViewById(R.id.quiz_btn_d);
                    TextView txtContent = row.findViewById(R.id.quiz_content);

                    // Answers and flags are split on the literal "||", escaped because split takes
                    // a regex. Index i of each array refers to the same option. Options C and D
                    // are hidden when there are fewer than three or four answers.
                    String[] _arrAnswer = item[1].split("\\|\\|");
                    String[] _arrCorrect = item[2].split("\\|\\|");
                    txtContent.setText(item[0]);

                    btnA.setText(_arrAnswer[0]);
                    btnA.setTag(_arrCorrect[0]);

                    btnB.setText(_arrAnswer[1]);
                    btnB.setTag(_arrCorrect[1]);

                    if(_arrAnswer.length < 3){
                        RelativeLayout layout = row.findViewById(R.id.layout_c);
                        layout.setVisibility(View.GONE);
                    }else {
                        btnC.setText(_arrAnswer[2]);
                        btnC.setTag(_arrCorrect[2]);
                    }

                    if(_arrAnswer.length < 4){
                        RelativeLayout layout = row.findViewById(R.id.layout_d);
                        layout.setVisibility(View.GONE);
                    }else {
                        btnD.setText(_arrAnswer[3]);
                        btnD.setTag(_arrCorrect[3]);
                    }
                }
                arrViewHolder.set(position, row);
            }else{
                row = arrViewHolder.get(position);
            }

            // Each option shows a mark if it was selected or is correct. A correct option gets a
            // check and a selected wrong option gets a cross, so a correct option the user missed
            // still shows a check.
            if(isFinish){
                Button btnA = row.findViewById(R.id.quiz_btn_a);
                Button btnB = row.findViewById(R.id.quiz_btn_b);
                Button btnC = row.findViewById(R.id.quiz_btn_c);
                Button btnD = row.findViewById(R.id.quiz_btn_d);
                btnA.setEnabled(false);
                btnB.setEnabled(false);
                btnC.setEnabled(false);
                btnD.setEnabled(false);
                ImageView imgCheckA = row.findViewById(R.id.img_true_a);
                ImageView imgCheckB = row.findViewById(R.id.img_true_b);
                ImageView imgCheckC = row.findViewById(R.id.img_true_c);
                ImageView imgCheckD = row.findViewById(R.id.img_true_d);
                imgCheckA.setVisibility(View.INVISIBLE);
                imgCheckB.setVisibility(View.INVISIBLE);
                imgCheckC.setVisibility(View.INVISIBLE);
                imgCheckD.setVisibility(View.INVISIBLE);
                if(btnA.isSelected() || btnA.getTag().toString().contentEquals("1")){
                    imgCheckA.setVisibility(View.VISIBLE);
                    imgCheckA.setImageResource(R.drawable.btn_false);
                    if(btnA.getTag().toString().contentEquals("1")){
                        imgCheckA.setImageResource(R.drawable.btn_checked);
                    }
                }
                if(btnB.isSelected() || btnB.getTag().toString().contentEquals("1")){
                    imgCheckB.setVisibility(View.VISIBLE);
                    imgCheckB.setImageResource(R.drawable.btn_false);
                    if(btnB.getTag().toString().contentEquals("1")){
                        imgCheckB.setImageResource(R.drawable.btn_checked);
                    }
                }
                // C and D get a tag only when present, so the null check skips hidden options.
                if(btnC.getTag() != null) {
                    if(btnC.isSelected() || btnC.getTag().toString().contentEquals("1")){
                        imgCheckC.setVisibility(View.VISIBLE);
                        imgCheckC.setImageResource(R.drawable.btn_false);
                        if(btnC.getTag().toString().contentEquals("1")){
                            imgCheckC.setImageResource(R.drawable.btn_checked);
                        }
                    }
                }
                if(btnD.getTag() != null) {
                    if(btnD.isSelected() || btnD.getTag().toString().contentEquals("1")){
                        imgCheckD.setVisibility(View.VISIBLE);
                        imgCheckD.setImageResource(R.drawable.btn_false);
                        if(btnD.getTag().toString().contentEquals("1")){
                            imgCheckD.setImageResource(R.drawable.btn_checked);
                        }
                    }
                }
            }

            return row;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            if (playbackState == Player.STATE_ENDED) {
                btnPlay.setImageResource(R.drawable.btn_play);
                seekBar.setProgress(0);
                player.seekTo(0);
                player.setPlayWhenReady(false);
            }

            if(playbackState == Player.STATE_BUFFERING) {
                int percent = AppState.percent(player.getBufferedPosition(), player.getDuration());
                seekBar.setSecondaryProgress(percent);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException e) {
        if (isBehindLiveWindow(e)) {
            clearStartPosition();
        } else {
            updateStartPosition();
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        if (player.getPlayerError() != null) {
            updateStartPosition();
        }
    }
}
