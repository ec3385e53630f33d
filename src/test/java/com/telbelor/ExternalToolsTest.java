/*
 * Exercises the game screen NeActivity and the ExternalTools object it exposes, the entry points
 * the engine calls for links, support mail, purchases, analytics, sign-in, saving media and screen
 * flags. Each test starts from a freshly set-up activity with the main looper idled, the debug
 * purchase flag cleared and the port purchase value at zero, and destroys the activity afterwards.
 * Results are read back from started intents, alert dialogs, broadcasts, window flags and log
 * lines under tags such as "Callback" and "DTDAnalytics", found with the shared find helper.
 * offline removes the active network so the no-connection branches run.
 */
package com.telbelor;

import static com.telbelor.StartActivityTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.eltenix.analytics.external.analytics.DTDAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game screen and the calls the engine makes on its ExternalTools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalToolsTest
{
    private ActivityController<NeActivity> controller;
    private NeActivity activity;
    private ExternalTools tools;

    @Before
    public void openGame()
    {
        // setup drives the activity through create, start and resume, and the idle that follows
        // runs whatever it posted to the main looper.
        controller = Robolectric.buildActivity(NeActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        tools = activity.getExternalTools();
        // Purchase state is static and shared between tests, so both values the unlock check reads
        // are reset here.
        DebugPurchase.getInstance().setBought(false);
        Callback.SetPortIapPur(0);
    }

    @After
    public void closeGame()
    {
        controller.pause().stop().destroy();
    }

    /**
     * Counts log lines under the tag whose message contains the text anywhere; used where the
     * number of callbacks matters and not just that one exists.
     */
    private int count(String tag, String text)
    {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                n++;
        return n;
    }

    private Intent started()
    {
        // getNextStartedActivity removes the intent it returns, so successive calls see started
        // activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void offline()
    {
        // With a null active network, isOnline reports false and the buy and restore paths take
        // their no-connection branch.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void gameScreenStartsItsPartsAndTracksPause()
    {
        assertSame(activity, NeActivity.getInstance());
        assertTrue(PurchaseController.getInstance()._billing_initialize_succeeded);
        assertNotNull(activity.getAnalytics());
        assertNotNull(activity.getAuth());
        assertEquals("Google", NeActivity.GetStore());
        assertEquals(1, NeActivity.getBuildVersion());
        // Two calls return the same value, so the UDID stays stable within a run.
        assertEquals(activity.getUDID(), activity.getUDID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f");
        // getAndroidID reflects a value written to secure settings after the activity started.
        assertEquals("5e1f", activity.getAndroidID());
        controller.pause();
        assertTrue(NeActivity.isPaused);
        controller.resume();
        assertFalse(NeActivity.isPaused);
        controller.pause().stop().destroy();
        // Destroying the activity clears its static instance; a new one is built so closeGame
        // still has an activity to tear down.
        assertNull(NeActivity.getInstance());
        controller = Robolectric.buildActivity(NeActivity.class).setup();
    }

    @Test
    public void linksOpenInAViewer()
    {
        tools.openURL("https://example.org/news");
        // Each link call starts one activity, which started() consumes in turn.
        assertEquals("https://example.org/news", started().getDataString());
        tools.moreGamesPress("https://example.org/more");
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        tools.showPrivacy();
        assertTrue(started().getDataString().endsWith("privacy"));
        tools.showTerms();
        assertTrue(started().getDataString().endsWith("terms"));
    }

    @Test
    public void supportMailCarriesGameStoreOsDeviceAndVersion()
    {
        tools.showSupport();
        // The support mail is wrapped inside another intent and read back from its EXTRA_INTENT
        // extra.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is checked in pieces because the device text between them depends on the
        // emulated device.
        assertTrue(subject, subject.startsWith("notEngine.gameName Google os_version:35"));
        assertTrue(subject, subject.contains(" device: ") && subject.endsWith("game_version:1.0_1"));
    }

    @Test
    public void onlyAPaidAnswerOrTheTestStoreUnlocksTheGame()
    {
        assertTrue(tools.checkEnableInAppPurchase());
        // A test buy press on its own marks nothing as bought.
        tools.testBuyPress();
        assertFalse(tools.isTestBought());
        assertFalse(tools.isFullBought());
        // Either source unlocks the game: the debug purchase flag, or a port purchase value of 1
        // with the flag cleared.
        DebugPurchase.getInstance().setBought(true);
        assertTrue(tools.isFullBought());
        DebugPurchase.getInstance().setBought(false);
        Callback.SetPortIapPur(1);
        assertTrue(tools.isFullBought());
    }

    @Test
    public void buyPressOfflineOnlineAndBeforeBilling()
    {
        // With billing up and a network, a buy press still ends in a fullHideWait callback.
        tools.buyPress();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find("Callback", "fullHideWait"));

        // Turning the billing flag off makes a buy press show str_purchase_failed, and
        // fullHideWait is still sent; it is sent on every branch this test covers.
        PurchaseController.getInstance()._billing_initialize_succeeded = false;
        // Clearing the log first makes find see only the lines from this press.
        ShadowLog.clear();
        tools.buyPress();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("str_purchase_failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(find("Callback", "fullHideWait"));

        offline();
        ShadowLog.clear();
        tools.buyPress();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("str_no_internet_connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(find("Callback", "fullHideWait"));
    }

    @Test
    public void restoreReportsEachOutcome()
    {
        // The first word after RestorePurchaseCallback follows the port purchase value, false for
        // 0 and true for 1; the second is true on both online runs.
        tools.restorePurchase();
        assertNotNull(find("Callback", "RestorePurchaseCallback false true"));
        Callback.SetPortIapPur(1);
        tools.restorePurchase();
        assertNotNull(find("Callback", "RestorePurchaseCallback true true"));

        // With billing off, restore shows str_inapp_notallowed, where buy showed
        // str_purchase_failed.
        PurchaseController.getInstance()._billing_initialize_succeeded = false;
        tools.restorePurchase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("str_inapp_notallowed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        offline();
        ShadowLog.clear();
        tools.restorePurchase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("str_no_internet_connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Offline, the restore callback still arrives, with false as its first value.
        assertNotNull(find("Callback", "RestorePurchaseCallback false"));
    }

    @Test
    public void logEventsRoutesStandardCustomAndFirstOpenEvents()
    {
        // SE_ names are routed: SE_LevelUp becomes a levelUp call and SE_FinishProgressionEvent
        // takes its name from current_progress; other names go through as custom events.
        tools.logEvents("SE_LevelUp", "{\"level\":\"7\"}", false);
        assertNotNull(find("DTDAnalytics", "levelUp: level=7"));
        tools.logEvents("SE_FinishProgressionEvent", "{\"current_progress\":\"loc2\",\"time\":\"12.6\"}", false);
        assertNotNull(find("DTDAnalytics", "finishProgressionEvent: loc2"));
        // String, number and boolean values become parameters, a nested object is dropped, and
        // profile_name and the UUID are added.
        tools.logEvents("SE_Hint", "{\"user_id\":\"u9\",\"n\":2,\"ok\":true,\"nested\":{}}", false);
        ShadowLog.LogItem custom = find("DTDAnalytics", "customEvent: SE_Hint");
        assertTrue(custom.msg, custom.msg.contains("user_id=u9") && custom.msg.contains("n=2") && custom.msg.contains("ok=true"));
        assertTrue(custom.msg, custom.msg.contains("profile_name=default") && custom.msg.contains("UUID=" + activity.getUDID()));
        assertFalse(custom.msg.contains("nested"));

        // With the stored SE_FirstOpenPH flag set and the last argument true, the event is logged
        // without profile_name, is also sent to FirebaseAnalytics, and the stored flag ends up
        // false.
        activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean("SE_FirstOpenPH", true).commit();
        tools.logEvents("SE_FirstOpenPH", "", true);
        assertFalse(find("DTDAnalytics", "customEvent: SE_FirstOpenPH").msg.contains("profile_name"));
        assertNotNull(find("FirebaseAnalytics", "SE_FirstOpenPH"));
        assertFalse(activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getBoolean("SE_FirstOpenPH", true));
    }

    @Test
    public void startGameEventCarriesTheDeviceBlock()
    {
        // firebase_id holds the Android id, and with the first argument true no device_id is put
        // in.
        assertEquals(activity.getAndroidID(), tools.getEventParam(false, "SE_StartGame").get("firebase_id"));
        assertEquals("rm_intro", tools.getEventParam(false, "SE_FirstOpen").get("loc_name"));
        assertNull(tools.getEventParam(true, "SE_StartGame").get("device_id"));
    }

    @Test
    public void analyticsEventsFromJson()
    {
        DTDAnalytics sdk = DTDAnalytics.INSTANCE;
        // DTDAnalyticsEvents turns JSON keys into SDK calls chosen by event name. The asserts
        // below trace the conversions: energy_type with energy_count forms a balance map such as
        // {Energy=30}, the amount "1 000" loses its space and becomes 1000, and the accrual from
        // source shop is logged with source bank and type Bought.
        tools.DTDAnalyticsEvents(sdk, "levelUp", "{\"level\":\"4\",\"energy_count\":\"30\",\"energy_type\":\"Energy\"}");
        tools.DTDAnalyticsEvents(sdk, "startProgressionEvent", "{\"eventName\":\"loc3\",\"source\":\"map\"}");
        tools.DTDAnalyticsEvents(sdk, "finishProgressionEvent", "{\"eventName\":\"loc3\",\"duration\":40,\"spent\":5,\"earned\":9,\"energy_type\":\"Energy\"}");
        tools.DTDAnalyticsEvents(sdk, "currencyAccrual", "{\"source\":\"shop\",\"currencyAmount\":\"1 000\",\"energy_type\":\"Coins\"}");
        tools.DTDAnalyticsEvents(sdk, "virtualCurrencyPayment", "{\"purchaseId\":\"p1\",\"purchaseType\":\"hint\",\"purchaseAmount\":\"1\",\"purchasePrice\":\"99\",\"purchaseCurrency\":\"Coins\"}");
        tools.DTDAnalyticsEvents(sdk, "currentBalance", "{\"energy_count\":\"12\",\"energy_type\":\"Energy\"}");
        // Malformed JSON is caught and logged as a DTDAnalyticsEvents ERROR line under
        // ExternalTools instead of being thrown.
        tools.DTDAnalyticsEvents(sdk, "currentBalance", "{broken");
        assertNotNull(find("DTDAnalytics", "levelUp: level=4, balance={Energy=30}"));
        assertNotNull(find("DTDAnalytics", "startProgressionEvent: loc3"));
        assertNotNull(find("DTDAnalytics", "finishProgressionEvent: loc3"));
        assertNotNull(find("DTDAnalytics", "currencyAmount=1000, source=bank, accrualType=Bought"));
        assertNotNull(find("DTDAnalytics", "purchaseType=hint, purchaseAmount=1, purchasePrice=10"));
        assertNotNull(find("DTDAnalytics", "currentBalance: {Energy=12}"));
        assertNotNull(find("ExternalTools", "DTDAnalyticsEvents currentBalance ERROR"));
    }

    @Test
    public void smallCalls()
    {
        // Looks up a string resource by its resource name.
        assertEquals("Telbelor Game", tools.getStringResourceByName("app_name"));
        assertEquals("b", tools.getElementInArray(new String[] {"a", "b"}, 1));
        // An index past the end and a null array both give "default".
        assertEquals("default", tools.getElementInArray(new String[] {"a", "b"}, 2));
        assertEquals("default", tools.getElementInArray(null, 0));
        // The address must be in dotted four-number form.
        assertTrue(tools.getIPAdress().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), tools.getLang());
        assertTrue(tools.internetConnection());
        assertEquals("1", tools.GetBuildVersion());
        assertTrue(tools.IsGameCanStart());
        assertFalse(tools.isRatedFunc());
        assertEquals(tools.GDPRLoadData(), tools.GDPRLoadData());
        // These calls are checked only for running without an exception; after going offline,
        // isOnline must report false.
        tools.GDPRDeleteData();
        tools.ratePress();
        tools.TrySignIn("google");
        offline();
        assertFalse(tools.isOnline());
    }

    private static String idToken(String payload)
    {
        // Base64url without padding or line wraps, the encoding used for the parts of a JSON Web
        // Token.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // Joins the header and payload with a fixed third part; sign-in is asserted to read sub,
        // name and email from the payload.
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
    }

    @Test
    public void signInEndsInOneCallbackEachWay()
    {
        tools.firebaseAuthWithGoogle(idToken("{\"sub\":\"u1\",\"name\":\"Ann\",\"email\":\"ann@example.org\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Each attempt yields exactly one sign callback, so the count goes from one to two after
        // the failing attempt.
        assertEquals(1, count("Callback", "sendSignCallBackInfo"));
        assertNotNull(find("Callback", "\"result\":\"complete\",\"username\":\"Ann\",\"id\":\"u1\",\"email\":\"ann@example.org\""));
        // Signing out with source apple leaves the user signed in through google in place; only
        // the google sign-out clears it.
        tools.SignOut("apple");
        assertNotNull(activity.getAuth().getCurrentUser());
        tools.SignOut("google");
        assertNull(activity.getAuth().getCurrentUser());

        // A string that is not three dot-separated parts makes the google callback report an
        // error.
        tools.firebaseAuthWithGoogle("not-a-token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("Callback", "sendSignCallBackInfo"));
        assertNotNull(find("Callback", "{\"source\":\"google\",\"result\":\"error\"}"));

        tools.firebaseAuthWithAppleError();
        assertNotNull(find("Callback", "{\"source\":\"apple\",\"result\":\"error\"}"));
    }

    private Intent lastBroadcast()
    {
        // The broadcast list keeps every broadcast in order, so its last entry is the newest.
        java.util.List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void savedPictureIsAJpegNamedAfterTheAppAndScanned() throws Exception
    {
        // The public pictures directory is created first, because the save writes into it.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only the last path segment, room12, names the file; it is prefixed by the app name with
        // spaces turned to underscores, and the PNG bytes are re-encoded as JPEG.
        tools.AndroidSaveToPhotos("tex/shots/room12", png.toByteArray());
        File saved = new File(pictures, "Telbelor_Game_room12.jpg");
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // The first two bytes must be 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastBroadcast().getAction());
        assertEquals(saved.getPath(), lastBroadcast().getData().getPath());

        // Bytes that do not decode as an image are logged under ExternalTools instead of saved.
        tools.AndroidSaveToPhotos("bad", new byte[] {1, 2, 3});
        assertNotNull(find("ExternalTools", "ExternalTools - AndroidSaveToPhotos:"));
    }

    @Test
    public void savedMusicKeepsItsBytesAndIsScanned() throws Exception
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        byte[] sound = {73, 68, 51, 4, 0};
        // Music files keep the app name with its space, use the .mp3 extension and are written
        // byte for byte.
        tools.AndroidSaveToMusics("snd/theme", sound);
        File saved = new File(music, "Telbelor Game_theme.mp3");
        assertArrayEquals(sound, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), lastBroadcast().getData().getPath());
    }

    @Test
    public void noSleepSetsAndClearsKeepScreenOnOncePerChange()
    {
        // Mode 1 sets FLAG_KEEP_SCREEN_ON on the window and keepScreenOn on the content child.
        tools.AndroidNoSleep(1);
        View first = activity.findViewById(android.R.id.content);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View view = ((android.view.ViewGroup) first).getChildAt(0);
        assertTrue(view.getKeepScreenOn());
        tools.AndroidNoSleep(1);
        // A second call with the same mode leaves the content view in place, so the view is
        // replaced only when the mode changes.
        assertSame(view, ((android.view.ViewGroup) first).getChildAt(0));
        // Mode 0 clears the window flag and puts a different view in as content.
        tools.AndroidNoSleep(0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(view, ((android.view.ViewGroup) first).getChildAt(0));
    }

    @Test
    public void multitouchSetsTheContentViewAgain()
    {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        View before = content.getChildAt(0);
        // Each multitouch call replaces the content child, whichever flag it gets.
        tools.enableMultitouch(true);
        assertNotSame(before, content.getChildAt(0));
        before = content.getChildAt(0);
        tools.EnableMultiTouchAndroid(false);
        assertNotSame(before, content.getChildAt(0));
    }
}
