/*
 * Shows the favorite lessons of one lesson type in a list that the user can search. onCreate reads
 * the favorite lesson ids from shared preferences and shows a progress dialog. A background thread
 * then queries every lesson of that type and keeps only the rows whose id is in the set. It builds
 * LessonItem objects and hands the finished list to a LessonArrayAdapter on the UI thread, which
 * then dismisses the dialog. Typing in the search box filters through the adapter, and the soft
 * keyboard follows focus. AppState and AdManager values are saved to the instance bundle and
 * restored from it.
 */
package com.renvenia.activity;

import android.app.ProgressDialog;
import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.ShadowVerticalSpaceItemDecorator;
import com.renvenia.VerticalSpaceItemDecorator;
import com.renvenia.adapter.LessonArrayAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import app.core.AdManager;
import app.core.AppState;
import app.core.DatabaseBuilder;
import app.core.LessonItem;
import app.core.TouchFeedbackListener;

public class FavoritesActivity extends AppCompatActivity {
    /**
     * Lesson type from the intent's "Type" extra. It selects the favorites key, fills the query
     * parameter, picks the media folder and prefixes each item key.
     */
    String strType;
    /**
     * Filled only by the loader thread. It is given to the adapter on the UI thread after the
     * cursor has been fully read.
     */
    ArrayList<LessonItem> m_lessons = new ArrayList<LessonItem>();
    /**
     * Lesson ids marked as favorite. Each row's lesson_id is checked against this set.
     */
    Set<String> lstFavorites = new HashSet<String>();
    ProgressDialog progress;

    //region Define Layout member
    LessonArrayAdapter m_adapter ;
    RecyclerView listLesson;
    ImageButton Back;
    EditText searchText;

    /**
     * Binds the views and wires the back button and the search box. onCreate calls it after
     * setContentView, because findViewById needs the inflated layout.
     */
    private void Initializer()
    {
        //Back button
        Back = findViewById(R.id.lesson_Back);
        listLesson = findViewById(R.id.rv_packages);
        searchText = findViewById(R.id.edit_query);
        // The placeholder is a hint, not text, so only what the user types reaches filter.
        searchText.setHint("Favorite lessons ...");

        Back.setOnTouchListener(new TouchFeedbackListener());
        Back.setOnClickListener((view) -> onBackPressed());

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current text to the adapter's filter, so deleting
                // characters widens the result again.
                m_adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The search key only closes the keyboard. Returning false keeps the editor's default
        // handling of the action.
        searchText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
            return false;
        });

        // Shows the keyboard when the box gains focus and hides it when the box loses focus.
        searchText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchText,InputMethodManager.SHOW_FORCED);
            } else {
                InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });
    }
    //endregion

    //region on Back pressed
    @Override
    public void onBackPressed(){
        // Hides the keyboard before the activity closes, so it does not stay open over the
        // previous screen.
        InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        super.onBackPressed();
    }
    //endregion

    //region on Create
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);
        // Restores AppState values and opens the shared database if none is open yet, all before
        // any loading starts.
        onRestoreData(savedInstanceState);
        Initializer();

        //show progress
        progress = ProgressDialog.show(FavoritesActivity.this, "Loading data",
                "Please wait...");

        strType = getIntent().getStringExtra("Type");

        // Load Favorites from Setting Files
        SharedPreferences settingFile = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        // "Mixer", in any letter case, reads "Mixer-Favorites", and every other type reads
        // "View-Favorites". A missing key gives an empty set, so no row passes the filter.
        if (strType.equalsIgnoreCase("Mixer"))
            lstFavorites = settingFile.getStringSet("Mixer-Favorites", new HashSet<String>());
        else
            lstFavorites = settingFile.getStringSet("View-Favorites", new HashSet<String>());

        //Run Load Data in new Thread
        new Thread(() -> {
            // The type is bound through the "?" parameter. Ordering by title makes the favorites
            // list alphabetical.
            String query = "SELECT * FROM lesson WHERE type = ?"
                    + " ORDER BY title";

            // Repeats the open check from onRestoreData, so the loader thread never queries a null
            // database.
            if (AppState.database == null) {
                SQLiteDatabase.loadLibs(FavoritesActivity.this);
                AppState.database = DatabaseBuilder.open(FavoritesActivity.this, "Data.db").build();
            }

            Cursor cursor = AppState.database.rawQuery(query, new String[]{strType});
            // With no rows the loop is skipped and the list is shown empty.
            if (cursor.moveToFirst()) do {
                String[] pItem = new String[9];

                pItem[0] = cursor.getString(cursor.getColumnIndex("lesson_id"));

                // Inside a do-while loop, continue jumps to the moveToNext() condition. A row that
                // is not a favorite is therefore skipped without ending the loop.
                if (!lstFavorites.contains(pItem[0])) {
                    continue;
                }

                pItem[1] = cursor.getString(cursor.getColumnIndex("title"));
                pItem[2] = cursor.getString(cursor.getColumnIndex("desc")).trim();
                pItem[3] = cursor.getString(cursor.getColumnIndex("transcript"));

                pItem[4] = cursor.getString(cursor.getColumnIndex("audio_src"));
                pItem[5] = cursor.getString(cursor.getColumnIndex("image_src"));
                // A "View" type, in any letter case, takes media from the WorldTalks folder, and
                // any other type takes it from the ListeningSkill folder. Audio and image always
                // share one folder.
                if (strType.equalsIgnoreCase("View"))
                {
                    // Example: with baseUrl "/b" and a file name of "a.mp3", this gives
                    // "/b/Data/EnglishListening(WorldTalks)/a.mp3".
                    pItem[4] = AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/" + AppState.getFileName(pItem[4]);
                    pItem[5] = AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/" + AppState.getFileName(pItem[5]);
                }
                else
                {
                    pItem[4] = AppState.baseUrl + "/Data/LearnEnglish(ListeningSkill)/" + AppState.getFileName(pItem[4]);
                    pItem[5] = AppState.baseUrl + "/Data/LearnEnglish(ListeningSkill)/" + AppState.getFileName(pItem[5]);
                }

                pItem[6] = cursor.getString(cursor.getColumnIndex("image_name"));
                // Stores the image name as the value AppState.getFileName returns for the column.
                pItem[6] = AppState.getFileName(pItem[6]);

                pItem[7] = cursor.getString(cursor.getColumnIndex("type"));
                // The key joins type, pack id and lesson id. For example, type "View", pack_id 3
                // and lesson_id 12 give "View-3-12".
                pItem[8] = strType + "-" + cursor.getString(cursor.getColumnIndex("pack_id")) + "-" + pItem[0];

                // The array slots are passed in LessonItem's constructor order: id, title,
                // description, transcript, audio, image, image name, type, key.
                LessonItem lesson = new LessonItem(pItem[0], pItem[1], pItem[2], pItem[3], pItem[4], pItem[5], pItem[6], pItem[7], pItem[8]);

                m_lessons.add(lesson);
            } while (cursor.moveToNext());

            cursor.close();

            // Views may only be changed on the UI thread. Creating and attaching the adapter is
            // posted there once m_lessons is complete.
            runOnUiThread(() -> {
                //populate adapter
                m_adapter = new LessonArrayAdapter(FavoritesActivity.this, R.layout.item_lesson, m_lessons);
                listLesson.setAdapter(m_adapter);
                listLesson.setLayoutManager(new LinearLayoutManager(FavoritesActivity.this));
                listLesson.addItemDecoration(new ShadowVerticalSpaceItemDecorator(FavoritesActivity.this , 0));
                listLesson.addItemDecoration(new VerticalSpaceItemDecorator(2));

                // Dismissed only after the adapter is attached, so the dialog covers the whole load.
                progress.dismiss();
            });
        }).start();
    }
    //endregion

    //region on Restore Data
    public void onRestoreData(Bundle savedInstanceState){
        // The bundle is null on first launch, so the AppState and AdManager values are left as
        // they are.
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState. "sValue" holds baseUrl.
            AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppState.imagePath = savedInstanceState.getString("IMAGE_PATH");
            AppState.baseUrl = savedInstanceState.getString("sValue");
            AdManager.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        // Every screen checks for and shares the one database instance held in AppState.
        if (AppState.database == null){
            SQLiteDatabase.loadLibs(FavoritesActivity.this);
            AppState.database = DatabaseBuilder.open(FavoritesActivity.this, "Data.db").build();
        }
    }
    //endregion

    //region on Resume
    @Override
    public void onResume()
    {
        super.onResume();

        AdManager.refreshAds(FavoritesActivity.this);

        // On the first resume the loader thread may still be running, so the adapter can still be
        // null. Once it exists, the refresh redraws the rows.
        if (m_adapter != null)
            m_adapter.notifyDataSetChanged();
    }
    //endregion

    //region on Save Instance State
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the same four keys that onRestoreData reads back.
        super.onSaveInstanceState(outState);
        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putString("IMAGE_PATH", AppState.imagePath);
        outState.putString("sValue", AppState.baseUrl);
        outState.putBoolean("DisableAds", AdManager.disableAds);
    }
    //endregion

    //region finish
    public void finish(View v) {
        // Routed through onBackPressed, so the keyboard is hidden before the screen closes.
        onBackPressed();
    }
    //endregion
}
