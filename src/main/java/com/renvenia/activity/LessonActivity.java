/*
 * Lists every lesson of one pack, in lesson id order, under the pack's name. onCreate reads the
 * PackID, PackName and Type extras that MainActivity puts when a pack is tapped. It then queries
 * the lessons on the UI thread, maps each row to a LessonItem with the same field layout as the
 * favorites screen, and attaches a LessonArrayAdapter. Orientation is locked to portrait during
 * creation and set from AppState.getOrientation on each resume. AppState and AdManager values are
 * saved to and restored from the instance bundle.
 */
package com.renvenia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.ShadowVerticalSpaceItemDecorator;
import com.renvenia.VerticalSpaceItemDecorator;
import com.renvenia.adapter.LessonArrayAdapter;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import app.core.AdManager;
import app.core.AppState;
import app.core.DatabaseBuilder;
import app.core.LessonItem;
import app.core.TouchFeedbackListener;

public class LessonActivity extends AppCompatActivity {
    /**
     * Type from the intent. It binds the query, chooses the media folder and prefixes each item
     * key.
     */
    String strType;
    ArrayList<LessonItem> m_lessons = new ArrayList<LessonItem>();

    //region Define Layout member
    LessonArrayAdapter m_adapter;
    RecyclerView listLesson;
    ImageButton Back;
    TextView Lesson;

    /**
     * Binds the back button, the list and the header text. It must run after setContentView has
     * inflated the layout.
     */
    private void Initializer()
    {
        //Back button
        Back = findViewById(R.id.lesson_Back);
        listLesson = findViewById(R.id.rv_packages);
        Lesson = findViewById(R.id.text_lesson);

        Back.setOnTouchListener(new TouchFeedbackListener());
        Back.setOnClickListener((view) -> onBackPressed());
    }
    //endregion

    //region on Create
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Locks portrait only while the screen is built; onResume sets the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_package_lesson);
        // Restores state and ensures AppState.database is open before the query below.
        onRestoreData(savedInstanceState);
        Initializer();

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        int PackID = intent.getIntExtra("PackID", 0);
        String PackName = intent.getStringExtra("PackName");
        strType = intent.getStringExtra("Type");
        // The type is bound through "?", and the pack id is appended as plain digits. For example,
        // PackID 4 gives "... AND pack_id = 4 ORDER BY lesson_id".
        String query = "SELECT * FROM lesson WHERE type = ?"
                + " AND pack_id = " + PackID + " ORDER BY lesson_id";

        if (AppState.database == null) {
            SQLiteDatabase.loadLibs(LessonActivity.this);
            AppState.database = DatabaseBuilder.open(LessonActivity.this, "Data.db").build();
        }

        Cursor cursor = AppState.database.rawQuery(query, new String[]{strType});
        cursor.moveToFirst();

        do {
            // Gathers the fields in LessonItem constructor order, as the favorites loader does.
            String[] pItem = new String[9];
            pItem[0] = cursor.getString(cursor.getColumnIndex("lesson_id"));
            pItem[1] = cursor.getString(cursor.getColumnIndex("title"));
            // The description is trimmed, so leading and trailing whitespace from the table is not
            // shown.
            pItem[2] = cursor.getString(cursor.getColumnIndex("desc")).trim();
            pItem[3] = cursor.getString(cursor.getColumnIndex("transcript"));

            pItem[4] = cursor.getString(cursor.getColumnIndex("audio_src"));
            pItem[5] = cursor.getString(cursor.getColumnIndex("image_src"));
            // A "View" type uses the WorldTalks folder, and every other type uses the
            // ListeningSkill folder, for both audio and image.
            if (strType.equalsIgnoreCase("View"))
            {
                pItem[4] = AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/" + AppState.getFileName(pItem[4]);
                pItem[5] = AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/" + AppState.getFileName(pItem[5]);
            }
            else
            {
                pItem[4] = AppState.baseUrl + "/Data/LearnEnglish(ListeningSkill)/" + AppState.getFileName(pItem[4]);
                pItem[5] = AppState.baseUrl + "/Data/LearnEnglish(ListeningSkill)/" + AppState.getFileName(pItem[5]);
            }

            pItem[6] = cursor.getString(cursor.getColumnIndex("image_name"));
            pItem[6] = AppState.getFileName(pItem[6]);

            pItem[7] = cursor.getString(cursor.getColumnIndex("type"));
            // The key is built as type-pack-lesson, e.g. "View-4-12".
            pItem[8] = strType + "-" + cursor.getString(cursor.getColumnIndex("pack_id")) + "-" + pItem[0];

            LessonItem lesson = new LessonItem(pItem[0], pItem[1], pItem[2], pItem[3], pItem[4], pItem[5], pItem[6], pItem[7], pItem[8]);

            m_lessons.add(lesson);
        } while (cursor.moveToNext());

        cursor.close();

        // The header shows the pack name sent by the caller.
        Lesson.setText(PackName);
        //populate adapter
        m_adapter = new LessonArrayAdapter(LessonActivity.this, R.layout.item_lesson, m_lessons);
        listLesson.setAdapter(m_adapter);
        listLesson.setLayoutManager(new LinearLayoutManager(LessonActivity.this));
        // Unlike the favorites list, this list passes R.drawable.line to the shadow decorator as
        // its separator.
        listLesson.addItemDecoration(new ShadowVerticalSpaceItemDecorator(LessonActivity.this
                , 0, R.drawable.line));
        listLesson.addItemDecoration(new VerticalSpaceItemDecorator(2));
    }
    //endregion

    //region on Restore Data
    public void onRestoreData(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            AppState.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppState.imagePath = savedInstanceState.getString("IMAGE_PATH");
            AppState.baseUrl = savedInstanceState.getString("sValue");
            AdManager.disableAds = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppState.database == null){
            SQLiteDatabase.loadLibs(LessonActivity.this);
            AppState.database = DatabaseBuilder.open(LessonActivity.this, "Data.db").build();
        }
    }
    //endregion

    //region on Resume
    @Override
    public void onResume()
    {
        super.onResume();

        AdManager.refreshAds(LessonActivity.this);
        // Replaces the portrait lock from onCreate with whatever AppState.getOrientation returns.
        setRequestedOrientation(AppState.getOrientation(LessonActivity.this));

        // m_adapter is always set in onCreate, which runs before onResume, so no null check is
        // needed here.
        m_adapter.notifyDataSetChanged();
    }
    //endregion

    //region on Save Instance State
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onRestoreData reads.
        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putString("IMAGE_PATH", AppState.imagePath);
        outState.putString("sValue", AppState.baseUrl);
        outState.putBoolean("DisableAds", AdManager.disableAds);
    }
    //endregion

    //region onBackPressed
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    //endregion

    //region onDestroy
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    //endregion

    //region onPause
    @Override
    public void onPause(){
        super.onPause();
    }
    //endregion
}
