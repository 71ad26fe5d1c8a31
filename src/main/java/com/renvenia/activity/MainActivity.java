/*
 * Shows the lesson packs of one type inside a single expandable group titled "Group Lessons".
 * onCreate restores state and opens the database, then reads the Type extra. prepareResource
 * builds the group from a query that counts the lessons in each pack. initPage then attaches the
 * adapter and opens LessonActivity when a pack is tapped. prepareResource must run before
 * initPage, because the adapter receives mGroupCollection and expandGroup(0) needs the group it
 * adds.
 */
package com.renvenia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.R;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import app.core.AdManager;
import app.core.AppState;
import app.core.DatabaseBuilder;
import app.core.LessonPack;
import app.core.PackExpandableAdapter;

public class MainActivity extends AppCompatActivity {
    private ExpandableListView mExpandableListView;
    private PackExpandableAdapter adapter;
    private List<LessonPack> mGroupCollection;
    /**
     * Type from the intent. It filters the packs, titles the screen and is passed on to
     * LessonActivity.
     */
    String strType;

    // region init Page
    private void initPage() {
        mExpandableListView = this.findViewById(R.id.elvTest);

        // The adapter is given the collection that prepareResource has already built.
        adapter = new PackExpandableAdapter(MainActivity.this, mExpandableListView, mGroupCollection);
        mExpandableListView.setAdapter(adapter);

        mExpandableListView.setOnChildClickListener((exlist, v, groupPosition, childPosition, id) -> {
            Intent intent = new Intent(MainActivity.this, LessonActivity.class);
            // These extra keys match the ones LessonActivity reads: PackID, Type and PackName.
            intent.putExtra("PackID", mGroupCollection.get(
                    groupPosition).items.get(childPosition).id);
            intent.putExtra("Type", strType);
            intent.putExtra("PackName", mGroupCollection.get(
                    groupPosition).items.get(childPosition).name);
            MainActivity.this.startActivity(intent);

            // Returning true reports the click as handled.
            return true;
        });
        // Group 0 is the only group prepareResource adds, so it opens already expanded.
        mExpandableListView.expandGroup(0);
    }
    //endregion

    //region prepare Resource
    private void prepareResource() {
        mGroupCollection = new ArrayList<>();

        LessonPack.PackItem item;
        LessonPack group = new LessonPack();
        group.id = 0;
        group.name = "Group Lessons";

        // The inner join counts each pack's lessons of the same type, so packs with no lessons do
        // not appear. ID > 0 leaves out pack 0, and grouping by T1.ID gives one row per pack.
        String query = "SELECT T1.*, count(T2.lesson_id) cNumber FROM package as T1 INNER JOIN lesson as T2 ON T1.type = T2.type "
        + "AND T1.ID = T2.pack_id WHERE T1.type = ? AND T1.ID > 0 GROUP BY T1.ID;";

        Cursor cursor = AppState.database.rawQuery(query, new String[]{strType});
        // With no packs the loop is skipped and the group is shown empty.
        if (cursor.moveToFirst()) do {
            // PackItem is an inner class, so it is created through the group instance it belongs
            // to.
            item = group.new PackItem();
            item.id = cursor.getInt(cursor.getColumnIndex("ID"));
            item.name = cursor.getString(cursor.getColumnIndex("package_name"));
            item.count = cursor.getInt(cursor.getColumnIndex("cNumber"));
            // For example, a cNumber of 5 gives the label "(5 lessons)".
            item.label = "(" + cursor.getInt(cursor.getColumnIndex("cNumber")) + " lessons)";

            group.items.add(item);
        } while (cursor.moveToNext());

        cursor.close();
        mGroupCollection.add(group);
    }
    //endregion

    //region onCreate
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Must come before prepareResource, which queries AppState.database without opening it.
        onRestoreData(savedInstanceState);

        Intent intent = getIntent();
        strType = intent.getStringExtra("Type");
        final TextView tvTitle = findViewById(R.id.home_Text);

        // For example, the type "View" gives the title "View Lessons".
        tvTitle.setText(strType + " Lessons");

        prepareResource();
        initPage();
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
            SQLiteDatabase.loadLibs(MainActivity.this);
            AppState.database = DatabaseBuilder.open(MainActivity.this, "Data.db").build();
        }
    }
    //endregion

    //region onResume
    @Override
    public void onResume()
    {
        super.onResume();
        AdManager.refreshAds(MainActivity.this);

        if (mExpandableListView != null) {
            // The null check covers the case where the view has not been set up yet. Otherwise the
            // visible rows are redrawn on return.
            mExpandableListView.invalidateViews();
        }
    }
    //endregion

    //region on Save Instance State
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the four keys that onRestoreData reads back.
        outState.putString("AUDIO_PATH", AppState.audioPath);
        outState.putString("IMAGE_PATH", AppState.imagePath);
        outState.putString("sValue", AppState.baseUrl);
        outState.putBoolean("DisableAds", AdManager.disableAds);
    }
    //endregion

    //region finish
    public void finish(View v) {
        // Closes the screen through the normal back handling.
        onBackPressed();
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
    protected void onDestroy() {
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
