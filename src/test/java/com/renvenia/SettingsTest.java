/*
 * Checks the settings screen row by row, the first-run data check, and the interstitial config
 * helpers. openSettings starts the app, opens settings through the root screen and keeps its list.
 * value reads a row's text, and tap clicks a row and returns the activity it started, if any.
 * Billing and ad state live in static fields of AppState and AdManager, which the tests set and
 * read directly.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.internal.api.InterstitialAdApi;
import com.renvenia.activity.RootActivity;
import com.renvenia.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Collections;

import app.core.AdManager;
import app.core.AppState;
import app.core.InterstitialAdConfigs;

public class SettingsTest extends AppTestCase {
    /**
     * List positions of the settings rows the tests use.
     */
    private static final int REMOVE_ADS = 2, RATE = 4, SHARE = 5, MORE_APPS = 6, SUPPORT = 8, VERSION = 9;

    private SettingActivity settings;
    private ListView rows;

    private void openSettings() throws Exception {
        RootActivity root = startApp();
        root.setting(null);
        settings = open(root, SettingActivity.class);
        rows = settings.findViewById(R.id.list_setting);
    }

    private String value(int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.value_setting)).getText().toString();
    }

    /**
     * Returns null when the click started no activity.
     */
    private Intent tap(int position) {
        rows.performItemClick(null, position, 0);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void firstRunOfflineAsksForTheInternetAndOkCloses() {
        // Going offline before the first run means the data check cannot pass, so the app must ask
        // for a connection.
        setOnline(false);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains("Please connect to the internet and try again!"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(root::isFinishing);
        // Closing the dialog must not mark the data as valid, so the check runs again on the next
        // start.
        assertFalse(root.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE).getBoolean("ValidData", false));
    }

    @Test
    public void firstRunOnlineVerifiesTheDataOnceAndLaterStartsSkipTheCheck() throws Exception {
        RootActivity root = startApp();
        assertTrue(root.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE).getBoolean("ValidData", false));
        assertFalse(root.isFinishing());
        // Once ValidData is set, a later offline start shows no dialog and keeps running.
        setOnline(false);
        RootActivity again = Robolectric.buildActivity(RootActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(again.isFinishing());
    }

    @Test
    public void screensArePortraitOnAPhone() throws Exception {
        openSettings();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "large")
    public void screensFollowTheDeviceOnATablet() throws Exception {
        openSettings();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, settings.getRequestedOrientation());
    }

    @Test
    public void removeAdsShowsThePriceAndATestReportedPurchaseRemovesThem() throws Exception {
        openSettings();
        // With no product details loaded, the row shows a built-in price, and tapping it starts
        // nothing and leaves ads on.
        assertEquals("$4.5", value(REMOVE_ADS));
        assertNull(tap(REMOVE_ADS));
        assertFalse(AdManager.adsRemoved);

        AppState.getInstance().skuDetailsList = Collections.singletonList(
                new SkuDetails("{\"productId\":\"removeads\",\"type\":\"inapp\",\"price\":\"$3.99\"}"));
        openSettings();
        assertEquals("$3.99", value(REMOVE_ADS));
        AppState.getInstance().skuDetailsList = null;
        openSettings();
        assertEquals("$3.99", value(REMOVE_ADS));

        // A purchase in state 0 reported with an OK result must set both adsRemoved and
        // disableAds; onResume then redraws the row with a tick.
        AppState.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"removeads\",\"purchaseState\":0}", "")));
        assertTrue(AdManager.adsRemoved && AdManager.disableAds);
        settings.onResume();
        assertEquals("✔", value(REMOVE_ADS));
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() throws Exception {
        openSettings();
        // Makes a started intent require an activity that resolves it, so the rate row must pick a
        // target that resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renvenia"));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With only the web page resolvable, rate opens it; once the store app's scheme resolves
        // too, that target is preferred.
        assertEquals(web.getData(), tap(RATE).getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renvenia"));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        assertEquals(market.getData(), tap(RATE).getData());
    }

    @Test
    public void shareMoreAppsSupportAndVersionRows() throws Exception {
        openSettings();
        Intent share = tap(SHARE);
        // Share wraps an ACTION_SEND carrying the store page link in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.renvenia", send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("https://moreapps.example/get_moreapp.php?package=com.renvenia", tap(MORE_APPS).getDataString());

        // Support also goes through a chooser; the inner intent carries the support address as its
        // data and a fixed subject.
        Intent mail = tap(SUPPORT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("English Listening", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals("1.8.1", value(VERSION));
    }

    @Test
    public void interstitialConfigsComeFromTheGivenAdApi() {
        // Builders with no behaviour of their own; assertSame proves each helper returns the
        // builder the api hands out.
        InterstitialAd.InterstitialAdLoadConfigBuilder load = proxy(InterstitialAd.InterstitialAdLoadConfigBuilder.class, null, null);
        InterstitialAd.InterstitialAdShowConfigBuilder show = proxy(InterstitialAd.InterstitialAdShowConfigBuilder.class, null, null);
        InterstitialAdApi api = proxy(InterstitialAdApi.class, load, show);
        assertSame(load, InterstitialAdConfigs.createLoadConfig(api));
        assertSame(show, InterstitialAdConfigs.createShowConfig(api));
    }

    /**
     * Creates an interface proxy whose buildLoadAdConfig returns load, whose buildShowAdConfig
     * returns show, and whose other methods return null.
     */
    private static <T> T proxy(Class<T> type, Object load, Object show) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) ->
                method.getName().equals("buildLoadAdConfig") ? load
                        : method.getName().equals("buildShowAdConfig") ? show : null));
    }
}
