/*
 * Carries out platform requests for the app's native side: opening links and a support email,
 * purchase and restore checks, analytics events, Firebase sign-in, saving images and audio to
 * shared storage, and window flags. The methods work through the activity passed to the
 * constructor, and the Callback class supplies config values, localized strings, event names and
 * the return paths for purchase, restore and sign-in results. Analytics flows from logEvents
 * through getEventParam, which builds the common parameter map, and putParamObject, which converts
 * that map for DTDAnalytics, while AppsFlyer gets the unconverted map. Work that touches dialogs
 * or views is posted with runOnUiThread, and flagNoSleepAndroid remembers the last keep-screen-on
 * request across calls.
 */
package com.telbelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.eltenix.analytics.external.analytics.DTDAccrualType;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters;
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters;
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters;
import com.elephantgames.sitfshiddenobjects.googf2p.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalTools
{
    public static String EXTRA_MESSAGE = "rating";
    private final String TAG = "ExternalTools";
    /**
     * Activity given to the constructor; it supplies the context, resources, system services and
     * UI thread used by the methods, and starts every intent sent here.
     */
    private NeActivity sNeActivity;

    private static final int RC_SIGN_IN = 7;

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;

    public ExternalTools(NeActivity sActivity)
    {
        sNeActivity = sActivity;
    }

    public void firstLaunch()
    {

    }

    /**
     * Opens any address with a VIEW intent. Parse failures and a missing handler (startActivity
     * throws ActivityNotFoundException) are logged and swallowed, so the caller gets no signal
     * either way.
     */
    public void openURL(String sURL)
    {
        try {
            Log.d(TAG, "sURL = " + sURL);
            Intent viewIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse(sURL));
            sNeActivity.startActivity(viewIntent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "No application can handle this request."
                    + " Please install a web browser.");
        }
    }

    /**
     * Opens the fixed privacy page with a VIEW intent. Unlike openURL there is no catch here, so
     * an exception from startActivity reaches the caller.
     */
    public void showPrivacy() {
        Log.d(TAG, "showPrivacy" );
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://studio.example/#/privacy"));
        sNeActivity.startActivity(viewIntent);
    }

    /**
     * Opens the fixed terms page the same way as showPrivacy, again without a catch around
     * startActivity.
     */
    public void showTerms() {
        Log.d(TAG, "showTerms" );
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://studio.example/#/terms"));
        sNeActivity.startActivity(viewIntent);
    }

    /**
     * Builds a plain-text send intent addressed to the configured support address, with a subject
     * that describes the store, OS, device and app version, and lets the user pick the mail app.
     */
    public void showSupport() {
        String msg = "";

        Log.d(TAG, "showSupport" );
        // The recipient list holds one address, taken from the "support.url" config value.
        String[] TO = {Callback.getConfigInfo("support.url")};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

        msg += Callback.getConfigInfo("notEngine.gameName");


        // The subject grows piece by piece, for example "<gameName> <store> os_version:33(13)
        // device: <device> Model: <model> (<product>) game_version:1.4_27".
        msg = msg + " " + NeActivity.GetStore();
        msg = msg + " os_version:"+ Build.VERSION.SDK_INT+"("+ Build.VERSION.RELEASE+")";
        msg = msg + " device: "+ Build.DEVICE;
        msg = msg + " Model: "+ Build.MODEL +" ("+ Build.PRODUCT +")";
        try {
            // Looks up this app's own package; versionName and versionCode are joined by an
            // underscore. On failure only the log records it and the subject carries no version
            // part.
            PackageInfo pInfo = sNeActivity.getPackageManager().getPackageInfo(sNeActivity.getApplicationContext().getPackageName(), 0);
            msg = msg+ " game_version:"+pInfo.versionName+"_"+pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.e(TAG, "game_version:"+(ex.getMessage()==null?"game_version failed!":ex.getMessage()));
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Email message goes here");

        // Wrapping the intent in a chooser shows the app picker on every call instead of using a
        // default mail app.
        sNeActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Same VIEW intent as openURL but without a catch, so a missing handler throws to the caller.
     */
    public void moreGamesPress(String sURL)
    {
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse(sURL));

        sNeActivity.startActivity(viewIntent);
    }

    /**
     * Always reports not rated; nothing in the shown code changes this.
     */
    public boolean isRatedFunc()
    {
        return false;
    }

    public void ratePress()
    {
        Log.d(TAG, "ratePress");
    }

    /**
     * True when either the real buy-wall purchase is recorded by PurchaseController or the debug
     * purchase is marked bought.
     */
    public boolean isFullBought()
    {
        return PurchaseController.getInstance().isBuyWallPurchased() || isTestBought();
    }

    public boolean isTestBought() {
        return DebugPurchase.getInstance().isBought();
    }

    /**
     * Resolves a string resource by its name in this package. An unknown name gives id 0 from
     * getIdentifier, and getString then throws Resources.NotFoundException.
     */
    public String getStringResourceByName(String aString)
    {
        String packageName = sNeActivity.getPackageName();
        int resId = sNeActivity.getResources().getIdentifier(aString, "string", packageName);
        return sNeActivity.getString(resId);
    }

    /**
     * Starts the buy-wall purchase. Without a network, or when billing failed to initialize, it
     * shows a failure dialog and hides the wait indicator instead.
     */
    public void buyPress()
    {
        Log.d(TAG, "buyPress");
        if(!internetConnection())
        {
            Log.d(TAG, "buyPress no internet");
            // The dialog has to be built on the UI thread; any exception while building it is only
            // logged.
            sNeActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_no_internet_connection"), Callback.getStringById("common_cancel"));
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "no_internet_connection:"+(ex.getMessage()==null?"no_internet_connection failed!":ex.getMessage()));
                    }
                }
            });

            // Runs on the calling thread right after posting, so the wait indicator is hidden
            // before the dialog necessarily appears.
            Callback.fullHideWait();
        }
        else
        {
            Log.d(TAG, "getAppstoreName:" + PurchaseController.getStoreName());
            // The purchase flow starts only when billing initialization succeeded; on that path
            // this method does not hide the wait indicator.
            if (PurchaseController.getInstance()._billing_initialize_succeeded) {
                PurchaseController.getInstance().buy();
            } else {
                Log.e(TAG, "_billing_initialize_succeeded is false");
                PurchaseController.getInstance().purchaseFailedDialog();
                Callback.fullHideWait();

            }
        }
    }
      /**
       * Runs the debug purchase for the same SKU the real buy-wall uses, so isTestBought and
       * isFullBought can be exercised without the store.
       */
      public void testBuyPress()
     {
         DebugPurchase.getInstance().buy(sNeActivity, PurchaseController.getInstance().getBuyWallSku());
     }
    /**
     * Reports a restore result through Callback.RestorePurchaseCallback on every path. Without a
     * network or with billing not initialized it shows a dialog and reports failure from the UI
     * thread; otherwise the result depends on Callback.GetPortIapPur.
     */
    public void restorePurchase()
    {
        Log.d(TAG, "restorePurchase");

        if(!internetConnection())
        {
            Log.d(TAG, "restorePurchase no internet");
                sNeActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"),
                                    Callback.getStringById("str_no_internet_connection"), Callback.getStringById("common_cancel"));
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "no_internet_connection:"+(ex.getMessage()==null?"no_internet_connection failed!":ex.getMessage()));
                        }
                        // The callback runs after the dialog attempt, even when building the
                        // dialog failed, and passes the current _billing_check_purchase_complete
                        // flag with a false result.
                        Callback.RestorePurchaseCallback(false, PurchaseController.getInstance()._billing_check_purchase_complete);
                    }
                });
        }
        else if(!checkEnableInAppPurchase())
        {
            Log.d(TAG, "restorePurchase no enable InAppPurchase");
                sNeActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try
                        {
                            AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_inapp_notallowed"), Callback.getStringById("common_cancel"));
                        }
                        catch (Exception ex)
                        {
                            // This catch belongs to the in-app-not-allowed dialog, though its log
                            // text speaks of the internet connection.
                            Log.e(TAG, "no_internet_connection:"+(ex.getMessage()==null?"no_internet_connection failed!":ex.getMessage()));
                        }
                        Callback.RestorePurchaseCallback(false,PurchaseController.getInstance()._billing_check_purchase_complete);
                    }
                });

        }
        else
        {
            // When Callback.GetPortIapPur() returns true the restore is reported as success with
            // both flags true; otherwise it is reported as failure with the current check-complete
            // flag. This path calls back on the calling thread, not on the UI thread.
            if(Callback.GetPortIapPur())
            {
                Callback.RestorePurchaseCallback(true,true);
            }
            else
            {
                Callback.RestorePurchaseCallback(false, PurchaseController.getInstance()._billing_check_purchase_complete);
            }
       }
    }

    /**
     * Builds the common parameter map sent with analytics events. Every event gets identity,
     * session, elapsed game time, timestamp, store and hint count; start events add device,
     * attribution and version data, first-open adds the media source, and others add the current
     * location.
     */
    public Map<String, Object> getEventParam(boolean isPH, String eventName)
    {
        Map<String, Object> params = new HashMap<>();
        // profile_name is added only when isPH is false.
        if (!isPH) params.put("profile_name", Callback.GetCurrentProfile());
        params.put("ab_test_id", Callback.getABTestID());
        params.put("user_id", Callback.getUserId());
        params.put("UUID", sNeActivity.getUDID());
        params.put("game_id", Callback.getConfigInfo("application.gameId"));
        params.put("session", Callback.GetCountSession());
        Date date= Calendar.getInstance().getTime();
        // Elapsed time since the activity's recorded start. For 3,725,000 ms: seconds 3725,
        // minutes 62, hours 1, giving "1h:2m:5s". Hours are taken modulo 24, so whole days are not
        // shown.
        long gameTime = date.getTime() - sNeActivity.getStartTime().getTime();
        long seconds = gameTime / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        params.put("game_time", (hours % 24) + "h:" + (minutes % 60) + "m:" + (seconds % 60) + "s");
        // Local wall-clock time in day.month.year hours:minutes:seconds form with a 24-hour clock,
        // formatted using the device's default locale.
        params.put("timestamp", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(date));
        params.put("store", PurchaseController.getStoreName());
        params.put("hint_counter", Callback.getHintCount());

        // Opens the same "MyPreferences" file that logEvents writes to for SE_FirstOpenPH; here it
        // is only read for attribution values.
        SharedPreferences sharedPreferences = sNeActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Start events are SE_StartGame when isPH is false, and SE_StartPH or SE_StartSession when
        // isPH is true; only these get the full device and attribution block.
        if ((!isPH && eventName.equals(Callback.getEventName("SE_StartGame"))) ||
                (isPH && (eventName.equals(Callback.getEventName("SE_StartPH")) || eventName.equals(Callback.getEventName("SE_StartSession"))))) {

            DisplayMetrics dm = sNeActivity.getResources().getDisplayMetrics();
            // Missing values fall back to "undefined" for the media source and an empty string for
            // the campaign id.
            String sMediaSource = sharedPreferences.getString("sMediaSource", "undefined");
            String sCapaignID = sharedPreferences.getString("sCapaignID", "");
            Log.d("ConversionData", "This is start game event. Media source: " + sMediaSource);
            // device_id and firebase_id are both filled from the activity's Android ID.
            params.put("device_id", sNeActivity.getAndroidID());
            params.put("firebase_id", sNeActivity.getAndroidID());
            // Adds the Wi-Fi address; see getIPAdress for its format and the value when Wi-Fi is
            // not connected.
            params.put("ip", getIPAdress());
            // Country of the app's configured locale, for example "US"; it can be an empty string
            // when the locale has no country.
            params.put("country_code", sNeActivity.getApplicationContext().getResources().getConfiguration().locale.getCountry());
            params.put("media_source", sMediaSource);
            params.put("media_source_fullname", sCapaignID);
            params.put("loc_name", "rm_intro");
            params.put("appsflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(sNeActivity.getApplicationContext()));
            try {
                PackageInfo pInfo = sNeActivity.getPackageManager().getPackageInfo(sNeActivity.getApplicationContext().getPackageName(), 0);
                params.put("game_version", pInfo.versionName + "_" + pInfo.versionCode);
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                // A lookup failure is logged with its full stack trace and the map simply has no
                // game_version key.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                Log.e(TAG, sw.toString()); // stack trace as a string
            }

            // Screen size in pixels from the display metrics, for example "w:1080 h:2340".
            params.put("screen", "w:" + dm.widthPixels + " h:" + dm.heightPixels);
            params.put("os_version",  Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")");
        }
        else if (!isPH && eventName.equals(Callback.getEventName("SE_FirstOpen"))) {
            String sMediaSource = sharedPreferences.getString("sMediaSource", "undefined");

            params.put("media_source", sMediaSource);
            params.put("loc_name", "rm_intro");
        }
        else {
            // All other events report the location the game currently shows.
            params.put("loc_name", Callback.getCurrentLocation());
        }

        return params;
    }

    /**
     * Returns arrayString[i] when the array is non-null and longer than i, otherwise "default";
     * for a two-element array, i = 2 gives "default".
     */
    public String getElementInArray(String[] arrayString, int i) {
        if (arrayString != null && arrayString.length > i) {
            return arrayString[i];
        } else return "default";
    }

    public String getIPAdress() {
        WifiManager wm = (WifiManager) sNeActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    /**
     * Copies one value into the DTD parameters by matching its exact runtime class name: String,
     * Integer, Double and Long keep their types, Boolean becomes the string "true" or "false", and
     * null becomes "empty". Any other type, such as a nested JSON object or array, adds nothing
     * for that key.
     */
    public void putParamObject(DTDCustomEventParameters params, String key, Object o) {
        if (o != null) {
            String className = o.getClass().getName();
            if (className.equals("java.lang.String"))
                params.add(key, o.toString());
            else if (className.equals("java.lang.Integer"))
                params.add(key, (Integer) o);
            else if (className.equals("java.lang.Double"))
                params.add(key, (Double) o);
            else if (className.equals("java.lang.Long"))
                params.add(key, (Long) o);
            else if (className.equals("java.lang.Boolean"))
                params.add(key, (boolean) o ? "true" : "false");
        }
        else {
            params.add(key, "empty");
        }
    }

    /**
     * Routes a JSON payload to the matching typed ElteNix call chosen by eventName. Nothing is
     * sent when either the payload or the analytics object is null, or when eventName matches no
     * case. The calls go through DTDAnalytics.INSTANCE, so the passed object is only checked for
     * null.
     */
    public void DTDAnalyticsEvents(DTDAnalytics _analytics, String eventName, String jsonCustomText)
    {
        if ((jsonCustomText == null) || (_analytics == null)) return;

        JSONObject obj;
        DTDStartProgressionEventParameters mParamsStart ;
        DTDFinishProgressionEventParameters mParamsFinish ;
        Map<String, Long> mapEarned;
        Map<String, Long> mapSpent;
        String id;
        String type;
        String name;
        int level;
        long energyCount;
        long spent;
        long earned;

        // Each case parses jsonCustomText again; most of them catch only JSONException, so
        // NumberFormatException from Integer.parseInt is outside those catches.
        switch (eventName) {
            case "levelUp":
                try {
                    obj = new JSONObject(jsonCustomText);
                    // level and energy_count arrive as strings and are parsed to int; the count is
                    // widened to long for the balance map.
                    level = Integer.parseInt(obj.getString("level"));
                    energyCount = Integer.parseInt(obj.getString("energy_count"));
                    id = obj.getString("energy_type");

                    Map<String, Long> currentBalanceMap = new HashMap<>();
                    currentBalanceMap.put(id, energyCount);
                    // Sends the new level together with a one-entry balance map, keyed by
                    // energy_type.
                    DTDAnalytics.INSTANCE.levelUp(level, currentBalanceMap);
                    Log.d(TAG, "DTDAnalyticsEvents levelUp send");
                }
                catch (JSONException e) {
                    Log.d(TAG, "DTDAnalyticsEvents levelUp ERROR:"+e.getLocalizedMessage());
                }
                break;
            case "startProgressionEvent":
                try {
                    obj = new JSONObject(jsonCustomText);
                    name = obj.getString("eventName");
                    id = obj.getString("source");
                    mParamsStart = new DTDStartProgressionEventParameters();
                    // Only the source field of the start parameters is filled.
                    mParamsStart.source = id;
                    DTDAnalytics.INSTANCE.startProgressionEvent(name, mParamsStart);
                    Log.d(TAG, "DTDAnalyticsEvents startProgressionEvent send");
                }
                catch (JSONException e) {
                    Log.d(TAG, "DTDAnalyticsEvents startProgressionEvent ERROR:"+e.getLocalizedMessage());
                }
                break;
            case "finishProgressionEvent":
                try {
                    obj = new JSONObject(jsonCustomText);
                    mapSpent = new HashMap<>();
                    mapEarned = new HashMap<>();
                    name = obj.getString("eventName");
                    // The variable named level carries the duration value here.
                    level = obj.getInt("duration");
                    spent = obj.getLong("spent");
                    earned = obj.getLong("earned");
                    id = obj.getString("energy_type");
                    mapSpent.put(id, spent);
                    mapEarned.put(id, earned);
                    mParamsFinish = new DTDFinishProgressionEventParameters();
                    mParamsFinish.setDuration(level);
                    // Finish events sent from this method are always marked successful, with spent
                    // and earned both keyed by the same energy_type.
                    mParamsFinish.setSuccessfulCompletion(true);
                    mParamsFinish.setSpent(mapSpent);
                    mParamsFinish.setEarned(mapEarned);
                    DTDAnalytics.INSTANCE.finishProgressionEvent(name, mParamsFinish);
                    Log.d(TAG, "DTDAnalyticsEvents finishProgressionEvent send");
                }
                catch (JSONException e) {
                    Log.d(TAG, "DTDAnalyticsEvents finishProgressionEvent ERROR:"+e.getLocalizedMessage());
                }
                break;
            case "currencyAccrual":
                try {
                    obj = new JSONObject(jsonCustomText);
                    id = obj.getString("source");
                    // Spaces are removed before parsing, so "1 000" becomes 1000.
                    String amount = obj.getString("currencyAmount").replace(" ", "");
                    String currencyName = obj.getString("energy_type");
                    DTDAccrualType accrualType = DTDAccrualType.Earned;
                    // A source of exactly "shop" is reported as a Bought accrual with the source
                    // renamed to "bank"; any other source is an Earned accrual with its name kept.
                    if (id.compareTo("shop") == 0) {
                        accrualType = DTDAccrualType.Bought;
                        id = "bank";
                    }
                    DTDAnalytics.INSTANCE.currencyAccrual(currencyName, Integer.parseInt(amount), id, accrualType);
                    Log.d(TAG, "DTDAnalyticsEvents currencyAccrual send");
                }
                catch (JSONException e) {
                    Log.d(TAG, "DTDAnalyticsEvents currencyAccrual ERROR:"+e.getLocalizedMessage());
                }
                break;
            case "virtualCurrencyPayment":
                try {
                    obj = new JSONObject(jsonCustomText);
                    id = obj.getString("purchaseId");
                    type = obj.getString("purchaseType");
                    int value = Integer.parseInt(obj.getString("purchaseAmount"));
                    int price = Integer.parseInt(obj.getString("purchasePrice"));
                    String currency = obj.getString("purchaseCurrency");
                    // some purchase types are reported with a fixed price
                    if (type.compareTo("openho") == 0) {
                        price = 20;
                    } else if (type.compareTo("hint") == 0) {
                        price = 10;
                    } else if ((type.compareTo("resetmg") == 0) || (type.compareTo("get") == 0) ||
                            (type.compareTo("clk") == 0) || (type.compareTo("use") == 0)) {
                        price = 5;
                    }
                    // Types without a fixed price keep the parsed purchasePrice; for example type
                    // "hint" with purchasePrice "3" is sent with price 10.
                    DTDAnalytics.INSTANCE.virtualCurrencyPayment(id, type, value, price, currency);
                    Log.d(TAG, "DTDAnalyticsEvents virtualCurrencyPayment send");
                }
                catch (JSONException e) {
                    Log.d(TAG, "DTDAnalyticsEvents virtualCurrencyPayment ERROR:"+e.getLocalizedMessage());
                }
                break;
            case "currentBalance":
                try {
                    obj = new JSONObject(jsonCustomText);
                    Map<String, Long> mapBalance = new HashMap<>();
                    // This case catches any Exception, so a non-numeric count is logged here as
                    // well as a JSON error.
                    energyCount = Integer.parseInt(obj.getString("energy_count"));
                    mapBalance.put(obj.getString("energy_type"), energyCount);
                    DTDAnalytics.INSTANCE.currentBalance(mapBalance);
                    Log.d(TAG, "DTDAnalyticsEvents currentBalance send");
                }
                catch (Exception e) {
                    Log.d(TAG, "DTDAnalyticsEvents currentBalance ERROR:"+e.getLocalizedMessage());
                }
                break;
        }
    }

    /**
     * Sends one analytics event. The three standard events (level up, start progression and finish
     * progression) skip the common parameter block and go to the typed ElteNix calls. Every other
     * event is sent as a ElteNix custom event and also to AppsFlyer. jsonCustomText must not be
     * null, because isEmpty is called on it before any check.
     */
    public void logEvents(String eventName, String jsonCustomText, boolean isPh)
    {
        // Works in three steps: build the parameter map, merge the JSON keys into it and convert
        // it, then send it through the typed or custom call chosen by the event name.
        Log.d(TAG, "logEvents eventName = " + eventName+ "; sOne = " + isPh+ "; sTwo = " + jsonCustomText);
        Map<String, Object> params = new HashMap<>();

        // The standard events start from an empty map, so only the keys from jsonCustomText reach
        // their typed calls.
        if (eventName.equals(Callback.getEventName("SE_LevelUp")) || eventName.equals(Callback.getEventName("SE_StartProgressionEvent")) || eventName.equals(Callback.getEventName("SE_FinishProgressionEvent"))) {
            Log.d(TAG, "logEvents Standart Event:" + eventName);
        }
        else {
            params = getEventParam(isPh, eventName);
        }

        DTDCustomEventParameters parameters = new DTDCustomEventParameters();
        // JSON keys are merged after the common parameters, so a key present in both keeps the
        // JSON value. An empty string skips merging; malformed JSON is logged and the common
        // parameters are still sent.
        if (!jsonCustomText.isEmpty())
            try {
                JSONObject obj = new JSONObject(jsonCustomText);
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    params.put(key, obj.get(key));
                }
            }
            catch (JSONException e) {
                Log.d(TAG, "logEvents ERROR:"+e.getLocalizedMessage());
            }

        // Values are converted one by one through putParamObject, which leaves out types it does
        // not handle.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            putParamObject(parameters, entry.getKey(), entry.getValue());
        }

        // Reads "level" from the converted parameters and parses it as an integer, so the JSON
        // must carry a whole-number level.
        if (eventName.equals(Callback.getEventName("SE_LevelUp")))
            DTDAnalytics.INSTANCE.levelUp(Integer.parseInt(parameters.getAllParameters().get("level").toString()));
        else if (eventName.equals(Callback.getEventName("SE_StartProgressionEvent")))
            DTDAnalytics.INSTANCE.startProgressionEvent(parameters.getAllParameters().get("current_progress").toString());
        else if (eventName.equals(Callback.getEventName("SE_FinishProgressionEvent"))) {
            DTDFinishProgressionEventParameters mParamsFinish = new DTDFinishProgressionEventParameters();
            int duration = 0;
            try {
                // "time" is parsed as a double and rounded, so "12.6" gives 13; a value that is
                // not a number leaves the duration at 0.
                duration = (int)Math.round(Double.parseDouble(parameters.getAllParameters().get("time").toString()));
            } catch(NumberFormatException e) {
                // not a number, keep 0
            }
            mParamsFinish.setDuration(duration);
            mParamsFinish.setSuccessfulCompletion(true);
            Map<String, Long> mapFinish = new HashMap<>();
            // The spent map always holds a single "Energy" entry of 0, whatever the JSON
            // contained.
            mapFinish.put("Energy", 0L);
            mParamsFinish.setSpent(mapFinish);
            DTDAnalytics.INSTANCE.finishProgressionEvent(parameters.getAllParameters().get("current_progress").toString(), mParamsFinish);
        }
        else {
            DTDAnalytics.INSTANCE.customEvent(eventName, parameters);
            // AppsFlyer receives the raw map, including values of types that putParamObject drops,
            // while ElteNix receives only the filtered parameters.
            AppsFlyerLib.getInstance().logEvent(sNeActivity.getApplicationContext(), eventName, params);
        }

        // For SE_FirstOpenPH with isPh set, the event is also logged to Firebase with this package
        // name as the item id and name, and false is stored under the event's name in
        // "MyPreferences".
        if (isPh && eventName.equals(Callback.getEventName("SE_FirstOpenPH"))) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-" + sNeActivity.getPackageName());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, sNeActivity.getPackageName());
            sNeActivity.getAnalytics().logEvent(eventName, bundle);

            SharedPreferences.Editor editor = sNeActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean(Callback.getEventName("SE_FirstOpenPH"), false);
            // commit writes synchronously on the calling thread and returns only after the value
            // is stored.
            editor.commit();
        }
    }

    /**
     * In-app purchases count as enabled exactly when billing initialization succeeded;
     * restorePurchase relies on this check.
     */
    public boolean checkEnableInAppPurchase()
    {
        Log.d(TAG, "checkEnableInAppPurchase Android");

        return PurchaseController.getInstance()._billing_initialize_succeeded;
    }

    public void requestPurchaseStateUpdate(){}
    /**
     * Only logs; no data is removed in this method.
     */
    public void GDPRDeleteData()
    {
        Log.d(TAG, "GDPRDeleteData Android");
    }

    public String GDPRLoadData()
    {
        Log.d(TAG, "GDPRLoadData Android");
        // The AppsFlyer user id is the data returned for this request.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(sNeActivity);
    }

    public String GetBuildVersion()
    {
        Log.d(TAG, "GetBuildVersion Android");
        // Concatenating with an empty string turns the build version into its decimal text.
        return NeActivity.getBuildVersion()+"";
    }

    public boolean IsGameCanStart()
    {
        Log.d(TAG, "IsGameCanStart Android");
        return true;
    }

    /**
     * Returns the default locale's language, such as "en" or "de", whenever any locale is
     * available; "en" is returned only if the platform reports none.
     */
    public  String getLang()
    {
        Locale[] locales = Locale.getAvailableLocales();
        if (locales.length > 0)
        {
            Locale locale = Locale.getDefault();
            return locale.getLanguage();
        }
        else
            return "en";
    }

    /**
     * Delegates to isOnline; buyPress and restorePurchase call this one.
     */
    public boolean internetConnection()
    {
        return isOnline();
    }


    /**
     * False when there is no active network (getActiveNetworkInfo returns null); a network that is
     * still connecting already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) sNeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Only logs the source; Google sign-in goes through firebaseAuthWithGoogle.
     */
    public void TrySignIn(String sSource)
    {
        Log.d(TAG, "TrySignIn sSource:"+sSource);
    }

    /**
     * Reports a completed Apple sign-in to the native side as JSON with source, result, username,
     * id and email.
     */
    public void firebaseAuthWithAppleSendUserInfo(FirebaseUser user)
    {
        try
        {
            JSONObject jsonText = new JSONObject();
            jsonText.put("source","apple");
            jsonText.put("result","complete");
            // A missing display name or email is replaced by "empty", so both keys are always
            // present.
            jsonText.put("username",user.getDisplayName()!=null?user.getDisplayName():"empty");
            jsonText.put("id",user.getUid());
            jsonText.put("email",user.getEmail()!=null?user.getEmail():"empty");
            Callback.sendSignCallBackInfo(jsonText.toString());
        }
        catch (JSONException e)
        {
            Log.d(TAG, "TrySignIn firebaseAuthWithAppleSendUserInfo source:apple ERROR:"+e.getLocalizedMessage());
        }
    }

    /**
     * Sends only source and result "error", without any user fields.
     */
    public void firebaseAuthWithAppleError()
    {
        try
        {
            JSONObject jsonText = new JSONObject();
            jsonText.put("source","apple");
            jsonText.put("result","error");
            Callback.sendSignCallBackInfo(jsonText.toString());
        }
        catch (JSONException e)
        {
            Log.d(TAG, "TrySignIn firebaseAuthWithAppleError source:apple ERROR:"+e.getLocalizedMessage());
        }
    }

    /**
     * Exchanges a Google id token for a Firebase credential and signs in asynchronously; the
     * outcome is reported through firebaseAuthWithGoogleSendUserInfo or
     * firebaseAuthWithGoogleError.
     */
    public void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        sNeActivity.getAuth().signInWithCredential(credential)
                .addOnCompleteListener(sNeActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = sNeActivity.getAuth().getCurrentUser();
                            firebaseAuthWithGoogleSendUserInfo(user);
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            firebaseAuthWithGoogleError();
                        }
                    }
                });
    }

    /**
     * Unlike the Apple variant, values go in unchanged; org.json removes a key when put gets a
     * null value, so username or email can be absent from the JSON.
     */
    public void firebaseAuthWithGoogleSendUserInfo(FirebaseUser user)
    {
        try
        {
            JSONObject jsonText = new JSONObject();
            jsonText.put("source","google");
            jsonText.put("result","complete");
            jsonText.put("username",user.getDisplayName());
            jsonText.put("id",user.getUid());
            jsonText.put("email",user.getEmail());
            Callback.sendSignCallBackInfo(jsonText.toString());
        }
        catch (JSONException e)
        {
            Log.d(TAG, "TrySignIn firebaseAuthWithGoogleSendUserInfo source:google ERROR:"+e.getLocalizedMessage());
        }
    }

    public void firebaseAuthWithGoogleError()
    {
        try
        {
            JSONObject jsonText = new JSONObject();
            jsonText.put("source","google");
            jsonText.put("result","error");
            Callback.sendSignCallBackInfo(jsonText.toString());
        }
        catch (JSONException e)
        {
            Log.d(TAG, "TrySignIn firebaseAuthWithGoogleError source:google ERROR:"+e.getLocalizedMessage());
        }
    }

    /**
     * Only the source "google" signs out of Firebase; any other source does nothing.
     */
    public void SignOut(String sSource)
    {
        if(sSource.compareTo("google")==0)
        {
            FirebaseAuth.getInstance().signOut();
        }
    }

    /**
     * Decodes the bytes as an image and writes it as a JPEG into the public Pictures folder, then
     * asks the media scanner to index it. Failures inside the try are logged rather than thrown.
     */
    public void AndroidSaveToPhotos(String sID, byte[] aBytes) throws IOException
    {

	    Log.d(TAG, "androidSaveToPhotos sID = " + sID);
        // The file name uses only the part of sID after the last slash; "textures/ui/photo_03"
        // gives "photo_03", and an id without a slash is used whole.
        String sTextureId = sID.substring(sID.lastIndexOf('/') + 1);

        try
        {
            String srcDIR = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).getAbsolutePath();

            int stringId = sNeActivity.getResources().getIdentifier("app_name", "string", sNeActivity.getBaseContext().getPackageName());
            String appName = sNeActivity.getResources().getString(stringId);

            // Colons are removed and spaces become underscores, so an app name "My Game: HD" gives
            // "My_Game_HD_photo_03.jpg".
            appName = appName.replace(":","");
            appName = appName.replace(" ","_");

            String sFilename = appName+"_"+sTextureId;

            // An existing file with the same name is overwritten.
            File outputFile = new File(srcDIR, sFilename+".jpg");

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // decodeStream returns null for bytes it cannot decode; that is reported below before
            // the .jpg file is created.
            Bitmap imageBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(aBytes, 0, aBytes.length), null, bmOptions);
            if (imageBitmap == null)
                throw new IOException("the bytes are not an image");
            // The image is re-encoded as JPEG at quality 85 whatever its source format, so
            // transparency is lost. The file is closed even when writing fails.
            try (OutputStream output = new FileOutputStream(outputFile))
            {
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                output.flush();
            }

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri f = Uri.fromFile(outputFile);
            mediaScanIntent.setData(f);
            sNeActivity.sendBroadcast(mediaScanIntent);
        }
        catch (Exception e)
        {
            Log.d(TAG, "AndroidSaveToPhotos error = "+(e.getMessage()==null?"AndroidSaveToPhotos failed!":e.getMessage()));
            Log.e(TAG, "ExternalTools - AndroidSaveToPhotos:"+(e.getMessage()!=null?e.getMessage():"AndroidSaveToPhotos failed!"));
            // convert stack trace (exception) to string
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e(TAG, sw.toString()); // stack trace as a string
        }
    }

    /**
     * Writes the bytes into the public Music folder as an .mp3 file and asks the media scanner to
     * index it; any error is logged at debug level only.
     */
    public void AndroidSaveToMusics(String sID, byte[] aBytes) throws IOException
    {

        Log.d(TAG, "AndroidSaveToMusics sID = " + sID);
        String sTextureId = sID.substring(sID.lastIndexOf('/') + 1);

        try
        {
            String srcDIR = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)).getAbsolutePath();

            int stringId = sNeActivity.getResources().getIdentifier("app_name", "string", sNeActivity.getBaseContext().getPackageName());

            String appName = sNeActivity.getResources().getString(stringId);
            // Unlike the photo path, the app name is used as it is, keeping spaces and colons in
            // the file name.
            if(appName==null) appName = "music";

            String sFilename = appName+"_"+sTextureId;

            File outputFile = new File(srcDIR, sFilename+".mp3");
            try (OutputStream output = new FileOutputStream(outputFile))
            {
                Log.d(TAG, "AndroidSaveToMusics data.length = " + aBytes.length);

                // The bytes are written unchanged; the .mp3 extension is assumed, not checked.
                // The file is closed even when writing fails.
                output.write(aBytes);
                output.flush();
            }

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri f = Uri.fromFile(outputFile);
            mediaScanIntent.setData(f);
            sNeActivity.sendBroadcast(mediaScanIntent);
        }
        catch (Exception e)
        {
            Log.d(TAG, "AndroidSaveToMusics error = "+(e.getMessage()==null?"AndroidSaveToMusics failed!":e.getMessage()));
        }
    }

    /**
     * Last value applied by AndroidNoSleep; starts at 0, so a first call with 0 does nothing.
     */
    public int flagNoSleepAndroid = 0;

    /**
     * Keeps the screen on when iNoSleep is 1 and clears that otherwise, but only when the value
     * differs from the last one. Starting from 0: 1 sets the flag, 1 again does nothing, 0 clears
     * it, and 2 would also clear it and store 2.
     */
    public void AndroidNoSleep(int iNoSleep)
    {
	    Log.d(TAG, "AndroidNoSleep flag = " + iNoSleep +" flagNoSleepAndroid:"+flagNoSleepAndroid);

        if((iNoSleep) == 1 && iNoSleep!=flagNoSleepAndroid)
        {
            sNeActivity.runOnUiThread(new Runnable() {
                public void run() {
                    sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    sNeActivity.getWindow().getDecorView().getRootView();

                    // Besides the window flag, the content view is replaced by a freshly inflated
                    // main layout with keepScreenOn set, so the earlier view hierarchy is
                    // discarded.
                    View view =  sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    view.setKeepScreenOn(true);
                    sNeActivity.setContentView(view);
                }
            });
            // The flag is updated on the calling thread right away, before the posted work runs on
            // the UI thread.
            flagNoSleepAndroid = iNoSleep;
        }
        else if(iNoSleep!=flagNoSleepAndroid)
        {
            sNeActivity.runOnUiThread(new Runnable() {
                public void run() {
                    sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    sNeActivity.getWindow().getDecorView().getRootView();

                    View view =  sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    view.setKeepScreenOn(false);
                    sNeActivity.setContentView(view);
                }
            });
            // Records the new value so an identical next call is skipped.
            flagNoSleepAndroid = iNoSleep;
        }
    }

    /**
     * Same as EnableMultiTouchAndroid; both names lead to one implementation.
     */
    public void enableMultitouch(boolean bVal){
        EnableMultiTouchAndroid(bVal);
    }

    /**
     * Adds or clears FLAG_SPLIT_TOUCH on the window from the UI thread, so touches can be split
     * across views, and in both cases installs a newly inflated main layout.
     */
    public void EnableMultiTouchAndroid(boolean bVal)
    {
	    Log.d(TAG, "EnableMultiTouch bVal = " + bVal);
        if(bVal) {
            Log.d(TAG, "EnableMultiTouch bVal = " + bVal+" addFlag");
            sNeActivity.runOnUiThread(new Runnable() {
                public void run() {

                    sNeActivity.getWindow().getDecorView().getRootView();
                    sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                    // The split-touch constant is also passed as the view's width, but
                    // setContentView gives the view match-parent params. Both branches also replace
                    // the content view with a freshly inflated main layout.
                    WindowManager.LayoutParams mParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, 1);

                    View view = sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    view.setLayoutParams(mParam);
                    sNeActivity.setContentView(view);
                }
            });
        } else {
            Log.d(TAG, "EnableMultiTouch bVal = " + bVal+" cleaRFlag");
            sNeActivity.runOnUiThread(new Runnable() {
                public void run() {
                    sNeActivity.getWindow().getDecorView().getRootView();
                    sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                    // This branch builds the layout params with the split-touch width and type 0,
                    // and as in the other branch setContentView applies match-parent params to the
                    // view.
                    WindowManager.LayoutParams mParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, 0);
                    View view = sNeActivity.getLayoutInflater().inflate(R.layout.main_layout, null);
                    view.setLayoutParams(mParam);
                    sNeActivity.setContentView(view);
                }
            });
        }
    }
}
