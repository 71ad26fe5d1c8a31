/*
 * Shows the lessons of one type that the user opened recently, newest first, with a search box
 * that filters them. onCreate restores shared state and wires the views. It then reads the type's
 * ";"-separated id list from the "MyLessonsFile" preferences and reverses it. A background thread
 * reads every lesson of the type from the shared database, keeps only ids in that list and stores
 * each built LessonItem in mapLessons. The UI thread then copies them into m_lessons in recent
 * order and builds the adapter. clearData drops the stored list and empties the screen, and saved
 * instance state carries the AppState paths, base URL and ad flag across recreation.
 */
package com.renvenia.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.R;
import com.renvenia.ShadowVerticalSpaceItemDecorator;
import com.renvenia.VerticalSpaceItemDecorator;
import com.renvenia.adapter.LessonArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import app.core.AdManager;
import app.core.AppState;
import app.core.DatabaseBuilder;
import app.core.LessonItem;
import app.core.TouchFeedbackListener;

public class RecentActivity extends AppCompatActivity {

    RecyclerView listLesson;
    ArrayList<LessonItem> m_lessons = new ArrayList<>();
    LessonArrayAdapter m_adapter;
    ProgressDialog progress;
    EditText searchText;
    ImageButton Back;
    String strType;
    /**
     * Filled by the background load and keyed by lesson id, so the UI step can look items up in
     * recent order rather than the query's title order.
     */
    Map<String, LessonItem> mapLessons = new HashMap<>();
    /**
     * Recent lesson ids, newest first once onCreate reverses them; the background load reads it to
     * skip every other lesson.
     */
    List<String> lstRecent = new ArrayList<>();
    int iShow = 0;

    /**
     * Must run after setContentView, since every view it binds comes from that layout.
     */
    private void Initializer() {

        Back = findViewById(R.id.back);
        listLesson = findViewById(R.id.Lesson);
        searchText = findViewById(R.id.ddlSearch);
        searchText.setHint("Recent lessons ...");

        Back.setOnTouchListener(new TouchFeedbackListener());

        // The back button goes through onBackPressed so the keyboard is hidden before leaving.
        Back.setOnClickListener(r -> {
            onBackPressed();
        });

        // The placeholder is a hint, not text, so only what the user types reaches filter.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returning false leaves the editor's default handling of the action in place after the
        // keyboard is hidden.
        searchText.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
            return false;
        });

        // Gaining focus shows the keyboard and losing focus hides it, using the search box's
        // window token.
        searchText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);

        // Runs before the views and the load so that the AppState paths, base URL and database are
        // in place when the thread builds URLs.
        onRestoreData(savedInstanceState);
        Initializer();

        progress = ProgressDialog.show(this, "Loading data", "Please wait...");
        // The type selects both the rows queried and the preference key, and recentKey reads it,
        // so it is set before the preferences lookup.
        strType = getIntent().getStringExtra("Type");
        SharedPreferences pref = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        // The value is a ";"-separated list of lesson ids.
        String strRecentItems = pref.getString(recentKey(), "");
        // Copied into a modifiable list so that clearData can empty it
        lstRecent = new ArrayList<>(Arrays.asList(strRecentItems.split(";")));
        // The stored ids are reversed, e.g. "12;7;30" becomes 30, 7, 12, so the last stored id
        // comes first.
        Collections.reverse(lstRecent);

        // The query and row building run off the UI thread; results reach the views only through
        // runOnUiThread.
        new Thread(() -> {
            String strQuery = "SELECT * FROM lesson WHERE type = ? ORDER BY title";
            // Opens the shared database if nothing has opened it yet, the same way onRestoreData
            // does.
            if (AppState.database == null) {
                SQLiteDatabase.loadLibs(this);
                AppState.database = DatabaseBuilder.open(this, "Data.db").build();
            }
            Cursor c = AppState.database.rawQuery(strQuery, new String[]{strType});
            if (c.moveToFirst()) do {
                String[] arr = new String[9];
                arr[0] = c.getString(c.getColumnIndex("lesson_id"));
                // In a do-while, continue jumps to moveToNext, so a lesson not in the recent list
                // is skipped without ending the loop.
                if (!lstRecent.contains(arr[0])) {
                    continue;
                }
                arr[1] = c.getString(c.getColumnIndex("title"));
                arr[2] = c.getString(c.getColumnIndex("desc")).trim();
                arr[3] = c.getString(c.getColumnIndex("transcript"));
                arr[4] = c.getString(c.getColumnIndex("audio_src"));
                arr[5] = c.getString(c.getColumnIndex("image_src"));
                // The type picks the content folder for the audio and image URLs: "View" in any
                // case uses one folder, every other type the other, and only the file name of the
                // stored path is kept.
                if (strType.equalsIgnoreCase("View")) {
                    arr[4] = AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/" + (AppState.getFileName(arr[4]));
                    arr[5] = AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/" + (AppState.getFileName(arr[5]));
                } else {
                    arr[4] = AppState.baseUrl + "/Data/LearnEnglish(ListeningSkill)/" + (AppState.getFileName(arr[4]));
                    arr[5] = AppState.baseUrl + "/Data/LearnEnglish(ListeningSkill)/" + (AppState.getFileName(arr[5]));
                }
                arr[6] = c.getString(c.getColumnIndex("image_name"));
                arr[6] = AppState.getFileName(arr[6]);
                arr[7] = c.getString(c.getColumnIndex("type"));
                // Combined key of type, pack and lesson, e.g. type View, pack 3, lesson 12 gives
                // "View-3-12".
                arr[8] = strType + "-" + c.getString(c.getColumnIndex("pack_id")) + "-" + arr[0];

                LessonItem l = new LessonItem(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8]);
                mapLessons.put(arr[0], l);
            } while (c.moveToNext());
            c.close();
            // Posted only after the cursor has been read to the end, so the map is complete when
            // the UI step reads it.
            runOnUiThread(() -> {
                // Keep the order of the recent list, newest first
                for (String id : lstRecent) {
                    // An id not found among this type's lessons is skipped, and an id stored twice
                    // is added twice.
                    if (mapLessons.containsKey(id)) {
                        m_lessons.add(mapLessons.get(id));
                    }
                }
                m_adapter = new LessonArrayAdapter(this, R.layout.item_lesson, m_lessons);
                // The adapter reaches the list through AdManager.attachToList rather than
                // setAdapter, here and in clearData.
                AdManager.attachToList(this, listLesson, m_adapter);
                listLesson.setLayoutManager(new LinearLayoutManager(this));
                listLesson.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0, R.drawable.vertical_shadow_decorator));
                listLesson.addItemDecoration(new VerticalSpaceItemDecorator(2));
                progress.dismiss();
            });
        }).start();
    }

    /**
     * A type equal to "Mixer" in any case keeps its recents under "Mixer-Recents"; any other type,
     * including null, under "View-Recents".
     */
    private String recentKey() {
        return "Mixer".equalsIgnoreCase(strType) ? "Mixer-Recents" : "View-Recents";
    }

    /**
     * Empties the list and the type's stored recents. m_adapter is null until the background load
     * finishes.
     */
    public void clearData(View v) {
        // Only this type's key is removed, so the other type's recents stay.
        getSharedPreferences("MyLessonsFile", MODE_PRIVATE).edit().remove(recentKey()).apply();
        lstRecent.clear();
        m_lessons.clear();
        if (m_adapter != null) {
            // A new adapter, since a filtered one keeps its own copy of the lessons.
            m_adapter = new LessonArrayAdapter(this, R.layout.item_lesson, m_lessons);
            AdManager.attachToList(this, listLesson, m_adapter);
        }
    }

    /**
     * Hides the keyboard before leaving so it does not stay open over the previous screen.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        super.onBackPressed();
    }

    /**
     * Restores the AppState fields and the ad flag from a bundle written with the same keys by
     * onSaveInstanceState, then opens the database if it is not open; on a fresh start only the
     * database step runs.
     */
    public void onRestoreData(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppState.imagePath = savedInstanceState.getString("IMAGE_PATH");
            AppState.baseUrl = savedInstanceState.getString("sValue");
            // Here the saved flag replaces the current one whichever way it is set.
            AdManager.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppState.database == null) {
            SQLiteDatabase.loadLibs(this);
            AppState.database = DatabaseBuilder.open(this, "Data.db").build();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.resumeAds(this);
        // Redraws the rows on each return; until the background load ends the adapter is null and
        // this is skipped.
        if (m_adapter != null)
            m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onRestoreData; "sValue" holds the base URL.
        super.onSaveInstanceState(outState);
        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putString("IMAGE_PATH", AppState.imagePath);
        outState.putString("sValue", AppState.baseUrl);
        outState.putBoolean("DisableAds", AdManager.disableAds);
    }

    /**
     * Takes a View so it can serve as a click handler, and acts like the back button rather than
     * like Activity.finish().
     */
    public void finish(View v) {
        onBackPressed();
    }

}
