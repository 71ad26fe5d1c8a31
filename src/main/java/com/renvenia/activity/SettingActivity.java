/*
 * Builds a settings screen as a list of icon rows separated by blank divider rows: storage used by
 * downloaded audio, the remove-ads price or a check mark, rate, share, more apps, email support
 * and version. onCreate fills m_settings in a fixed order, wraps it in SettingAdapter, and routes
 * each tap by the tapped row's icon resource. cleanData and onResume later rewrite the values at
 * positions 0 and 2 in place and ask the adapter to redraw, so those positions must stay the
 * storage and remove-ads rows. The remove-ads price is cached in shared preferences, so a price
 * can be shown even when no product details are loaded.
 */
package com.renvenia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.renvenia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AdManager;
import app.core.AppState;
import app.core.FileUtils;
import app.core.TouchFeedbackListener;

@SuppressLint("Range")
public class SettingActivity extends AppCompatActivity {

    ListView listSetting;
    /**
     * Backing list shared with the adapter; each row's position is fixed by the order rows are
     * added in onCreate.
     */
    ArrayList<SettingItem> m_settings = new ArrayList<SettingItem>();
    SettingAdapter m_adapter;
    ImageButton Back;
    /**
     * Kept so the click listener can pass the activity to the purchase call.
     */
    Activity mActivity;

    /**
     * Must run after setContentView, because both views are looked up in the inflated layout.
     */
    private void Initializer() {
        listSetting = findViewById(R.id.list_setting);
        Back = findViewById(R.id.img_back);

        Back.setOnTouchListener(new TouchFeedbackListener());
    }

    /**
     * Asks for confirmation first; only the Yes button touches the files, and No just closes the
     * dialog.
     */
    public void cleanData() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Do you want delete all data?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        File destDir = new File(AppState.audioPath);
                        // A failure to clean is logged and then ignored, so the size is still
                        // recomputed and shows whatever remains in the folder.
                        try {
                            FileUtils.cleanDirectory(destDir);
                        } catch (Exception e) {
                            Log.e("cleanDirectory", e.getMessage());
                            e.printStackTrace();
                        }
                        // A missing folder counts as 0 bytes; the new size replaces the value of
                        // row 0, the storage row, and the adapter is told to redraw.
                        long sizeFolder = 0;
                        if (destDir.exists())
                            sizeFolder = FileUtils.sizeOfDirectory(destDir);
                        String sizeSharedData = FileUtils.formatSize(sizeFolder);
                        m_settings.get(0).value = sizeSharedData;
                        m_adapter.notifyDataSetChanged();

                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * One list row; an icon resource of 0 marks a divider row with an empty title and value.
     */
    public class SettingItem {
        public int iconRes;
        public String title;
        public String value;
        public SettingItem(int icon, String title, String value) {
            this.iconRes = icon;
            this.title = title;
            this.value = value;
        }
    }

    private class SettingAdapter extends ArrayAdapter<SettingItem> {
        private int layoutResId;
        private List<SettingItem> settings;
        private Context context;
        public SettingAdapter(final Context context,
                               final int layoutResourceId, final List<SettingItem> settings) {
            super(context, layoutResourceId, settings);
            this.settings = settings;
            this.layoutResId = layoutResourceId;
            this.context = context;
        }

        /**
         * Divider rows (icon 0) are disabled, so they ignore taps and never reach the item click
         * listener.
         */
        @Override
        public boolean isEnabled(int position)
        {
            if (settings.get(position).iconRes == 0) return false;
            else return true;
        }

        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            // A new row is inflated on every call, so each row starts from the layout's default
            // state.
            View row = ((Activity) context).getLayoutInflater().inflate(
                    layoutResId, parent, false);
            SettingItem settingItem = settings.get(position);
            ImageView cellImage = row.findViewById(R.id.icon_setting);
            TextView cellTitle = row.findViewById(R.id.title_setting);
            TextView cellValue = row.findViewById(R.id.value_setting);

            cellImage.setVisibility(View.VISIBLE);
            cellTitle.setVisibility(View.VISIBLE);
            cellValue.setVisibility(View.VISIBLE);

            // Divider rows shrink to 40 pixels, take the divider background and hide all three
            // child views; every other row shows its icon, title and value.
            if (settingItem.iconRes == 0) {
                // update chiều cao
                ViewGroup.LayoutParams params = row.getLayoutParams();
                // This part sets the height of listview item in pixel
                params.height = 40;
                row.setLayoutParams(params);
                row.setBackgroundResource(R.drawable.divide_setting);
                cellImage.setVisibility(View.GONE); // ẩn ảnh.
                cellTitle.setVisibility(View.GONE); // ẩn label.
                cellValue.setVisibility(View.GONE);
            } else {
                cellImage.setImageResource(settingItem.iconRes);
                cellTitle.setText(settingItem.title);
                cellValue.setText(settingItem.value);
            }

            return row;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved settings are loaded and applied before the layout is set and the orientation is
        // requested.
        AppState.applySetting(this, AppState.getInstance().loadSetting(this));
        setContentView(R.layout.activity_setting);
        setRequestedOrientation(AppState.getOrientation(this));
        mActivity = this;
        Initializer();

        // getting SharedPreferences
        SharedPreferences pref = getSharedPreferences("MyLessonsFile",
                Activity.MODE_PRIVATE);


        // Cached price from the last time product details were available; the built-in default is
        // shown until a price has been stored.
        String removeAds = pref.getString("removeads", "$4.5");

        // While ads are still shown and product details are loaded, the live price of the
        // removeads product replaces the cached one and is saved for later visits.
        if (!AdManager.adsRemoved && AppState.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppState.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    removeAds = price;
                    // update SharedPreferences
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                }
            }
        }

        // refresh size storage
        File destDir = new File(AppState.audioPath);
        // Same size computation as in cleanData: a missing audio folder counts as 0 bytes.
        long sizeFolder = 0;
        if (destDir.exists())
            sizeFolder = FileUtils.sizeOfDirectory(destDir);
        String sizeSharedData = FileUtils.formatSize(sizeFolder);

        // Order matters: index 0 is the storage row and index 2 the remove-ads row, which
        // cleanData and onResume update by position.
        m_settings.add(new SettingItem(R.drawable.ic_setting_stogare,
                "Storage used", sizeSharedData));
        m_settings.add(new SettingItem(0, "", ""));
        // Once ads are removed the row shows a check mark in place of a price.
        if (AdManager.adsRemoved)
            m_settings.add(new SettingItem(R.drawable.ic_setting_remove_ad,
                    "Remove Ads", "✔"));
        else
            m_settings.add(new SettingItem(R.drawable.ic_setting_remove_ad,
                    "Remove Ads", removeAds));
        m_settings.add(new SettingItem(0, "", ""));

        m_settings.add(new SettingItem(R.drawable.ic_setting_rateapp, "Rate/review app", ""));
        m_settings.add(new SettingItem(R.drawable.ic_setting_shareapp, "Share app", ""));
        m_settings.add(new SettingItem(R.drawable.ic_setting_moreapp, "More apps ...", ""));

        m_settings.add(new SettingItem(0, "", ""));
        m_settings.add(new SettingItem(R.drawable.ic_setting_support, "Email support", ""));
        m_settings.add(new SettingItem(R.drawable.ic_setting_version, "Version", "1.8.1"));

        m_adapter = new SettingAdapter(this,
                R.layout.list_setting_row, m_settings);
        listSetting.setAdapter(m_adapter);

        // Each tap is matched against the row's icon resource, so every icon must belong to
        // exactly one row; the version row matches none and does nothing.
        listSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {

                if (m_settings.get(position).iconRes == R.drawable.ic_setting_stogare) {
                    cleanData();
                }

                // Tries the store app first; if no app handles the market link,
                // ActivityNotFoundException is caught and the store's web page is opened instead.
                if (m_settings.get(position).iconRes == R.drawable.ic_setting_rateapp) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                    }
                }

                // Shares the store listing address as plain text, with the app name as subject,
                // through a chooser.
                if (m_settings.get(position).iconRes == R.drawable.ic_setting_shareapp) {
                    // share app
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }

                if (m_settings.get(position).iconRes == R.drawable.ic_setting_moreapp) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://moreapps.example/get_moreapp.php?package=" + getPackageName())));
                }

                // Starts the purchase only while ads are still shown; once they are removed a tap
                // does nothing.
                if (m_settings.get(position).iconRes == R.drawable.ic_setting_remove_ad) {
                    // remove ad
                    if (!AdManager.adsRemoved)
                        AppState.getInstance().purchaseRemoveAds(mActivity);
                }

                // A SENDTO intent with a mailto address limits the chooser to email apps; the
                // subject is the app name.
                if (m_settings.get(position).iconRes == R.drawable.ic_setting_support) {
                    // support
                    Intent email = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@app.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(email, "Choose an Email client :"));
                }
            }
        });
    }

    /**
     * Picks up ads being removed while this screen was paused, and redraws only when row 2 does
     * not already show the check mark.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AdManager.adsRemoved) {
            if (!m_settings.get(2).value.equalsIgnoreCase("✔")) {
                m_settings.get(2).value = "✔";
                m_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it just closes the screen.
     */
    public void finish(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
