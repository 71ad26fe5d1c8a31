/*
 * Home screen that prepares shared app state and opens the other screens. onCreate locks portrait,
 * sets up AppState and shows an ad unless ads are disabled. When the "ValidData" preference is
 * unset, it either asks for a connection or verifies the data. It then sets the download folder,
 * binds the buttons, opens the database and sets the base URL. Each navigation button passes its
 * view tag as the "Type" extra, and a static timestamp makes back need two presses within three
 * seconds, the second cancelling every tracked download before exiting.
 */
package com.renvenia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.R;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import app.core.AdManager;
import app.core.AppState;
import app.core.DatabaseBuilder;
import app.core.DownloadTask;
import app.core.TouchFeedbackListener;

public class RootActivity extends AppCompatActivity {

    /**
     * Adds touch feedback to the six buttons and loads the native library before the database is
     * opened.
     */
    public void Initializer() {
        ImageButton View = findViewById(R.id.view);
        ImageButton Tutor = findViewById(R.id.tutor);
        ImageButton View_Rec = findViewById(R.id.view_rec);
        ImageButton View_Fav = findViewById(R.id.view_fav);
        ImageButton Tutor_Fav = findViewById(R.id.tutor_fav);
        ImageButton View_Search = findViewById(R.id.view_search);

        View.setOnTouchListener(new TouchFeedbackListener());
        Tutor.setOnTouchListener(new TouchFeedbackListener());
        View_Rec.setOnTouchListener(new TouchFeedbackListener());
        View_Fav.setOnTouchListener(new TouchFeedbackListener());
        Tutor_Fav.setOnTouchListener(new TouchFeedbackListener());
        View_Search.setOnTouchListener(new TouchFeedbackListener());

        SQLiteDatabase.loadLibs(this);
        // Opens the database and creates the download task list once per process, so a recreated
        // screen keeps the open database and can still cancel running downloads.
        if (AppState.database == null)
            AppState.database = DatabaseBuilder.open(this, "Data.db").build();
        if (AppState.downloadTasks == null)
            AppState.downloadTasks = new ArrayList<>();

    }

    /**
     * The tag is read with toString, so each button using this handler needs a tag.
     */
    public void favorite(View v) {
        Intent mainIntent = new Intent(RootActivity.this, FavoritesActivity.class);
        mainIntent.putExtra("Type", v.getTag().toString());
        RootActivity.this.startActivity(mainIntent);
    }

    /**
     * Static, so the last press time survives the activity being recreated; it starts at 0, so the
     * first press only shows the toast.
     */
    private static long back_pressed;

    // A second press within three seconds cancels running downloads and exits
    @Override
    public void onBackPressed() {
        // E.g. a press at 10000 ms stores 10000; a next press at 12000 exits because 13000 >
        // 12000, while one at 14000 shows the toast again.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            try {
                // Setting cancelled marks each task and clearing the list drops them from shared
                // state; any exception here is printed and exit still goes ahead.
                for (DownloadTask dt : AppState.downloadTasks) {
                    dt.cancelled = true;
                }
                AppState.downloadTasks.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onBackPressed();
            finishAndRemoveTask();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated after both branches, so the window is always measured from the latest press.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait only here; onResume replaces it with AppState.getOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_root);
        AppState.getInstance().setup(this);
        if (!AdManager.disableAds)
            AdManager.showAd(this, null);
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
        // The data check runs only while "ValidData" is not true in the preferences.
        if (!prefs.getBoolean("ValidData", false)) {
            if (!AppState.isOnline(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the only way out is Ok, which closes the screen.
                builder.setMessage("Please connect to the internet and try again!").setCancelable(false).setPositiveButton("Ok", (dialog, id) -> {
                    finish();
                });
                builder.show();
            } else {
                // Permits all operations, network included, on the main thread so verifyData can
                // run here.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                if (!AppState.getInstance().verifyData(this)) {
                    // finish only schedules closing; the rest of onCreate still runs.
                    finish();
                }
            }
        }
        AppState.getInstance().prepare(this);
        try {
            // getExternalFilesDir may return null, making getPath throw; the cache folder is then
            // used instead.
            AppState.audioPath = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        } catch (Exception e) {
            AppState.audioPath = this.getCacheDir().getPath();
            e.printStackTrace();
        }
        // A trailing slash is kept so file names can be appended directly; images use the same
        // folder.
        if (!AppState.audioPath.endsWith("/"))
            AppState.audioPath += "/";
        AppState.imagePath = AppState.audioPath;
        Initializer();
        // The other screens save and restore this value under "sValue".
        AppState.baseUrl = "https://content.example";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, overriding the portrait lock from onCreate.
        setRequestedOrientation(AppState.getOrientation(this));
    }

    public void openLesson(View v) {
        Intent mainIntent = new Intent(RootActivity.this, MainActivity.class);
        mainIntent.putExtra("Type", v.getTag().toString());
        RootActivity.this.startActivity(mainIntent);
    }

    /**
     * Like favorite, openLesson and search, passes the tag as "Type"; RecentActivity uses it for
     * both its query and its preference key.
     */
    public void recent(View v) {
        Intent mainIntent = new Intent(RootActivity.this, RecentActivity.class);
        mainIntent.putExtra("Type", v.getTag().toString());
        RootActivity.this.startActivity(mainIntent);
    }

    public void search(View v) {
        Intent mainIntent = new Intent(RootActivity.this, SearchActivity.class);
        mainIntent.putExtra("Type", v.getTag().toString());
        RootActivity.this.startActivity(mainIntent);
    }

    public void setting(View v) {
        Intent settingsIntent = new Intent(RootActivity.this, SettingActivity.class);
        RootActivity.this.startActivity(settingsIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
