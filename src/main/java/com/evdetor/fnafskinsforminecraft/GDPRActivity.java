/*
 * Decides at launch whether to show an ad-consent screen before handing off to SplashActivity.
 * onCreate calls detectCountryAndInit. When the device is online, that method asks one
 * IP-to-country endpoint for the country and falls back to a second endpoint if the first call
 * fails. Countries found in euCountryCodes go through the consent path, which checks Play services
 * and the limit-ad-tracking setting before showing the form or a message. Other countries get a
 * stored acceptance and go straight on. The answer lives in the "gdpr_consent_1.0.7" preferences
 * under "gdpr_result". proceedToSplash is the main exit: it stores a per-country use_gdpr flag and
 * schedules five daily alarms, or cancels them, depending on AdConfig.
 */
package com.evdetor.fnafskinsforminecraft;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evdetor.fnafskinsforminecraft.ads.AdConfig;
import com.evdetor.fnafskinsforminecraft.utils.CustomAlarmReceiver;
import com.evdetor.fnafskinsforminecraft.utils.PrefsHelper;
import com.evdetor.fnafskinsforminecraft.utils.SkinUrls;
import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GDPRActivity extends AppCompatActivity {

    /**
     * Only saveGdprFlagForCountry reads this list, where a match sets use_gdpr to false just as an
     * euCountryCodes match does. Unlike euCountryCodes, it plays no part in deciding whether the
     * consent form is shown.
     */
    private static final String[] nonEuCountryCodes = {
            "CA",
            "US",
            "AU",
            "KR",
            "NZ"
    };

    /**
     * These are bound by initViews and stay null until it runs. showConsentForm, showMessage and
     * the viewFlipper calls must therefore come after initViews, on the main thread.
     */
    private TextView policyTextView, acceptButton, declineButton, messageTextView, continueButton;
    private LinearLayout continueLayout;
    private ViewFlipper viewFlipper;
    /**
     * Starts empty and is overwritten by whichever network callback finds a country. If no country
     * is found it stays empty, and saveGdprFlagForCountry then stores use_gdpr as true.
     */
    private String countryCode = "";

    /**
     * Removes each of the five daily alarms that scheduleAlarms may have set. A match needs the
     * same receiver Intent and the same request code, so the codes here must stay identical to
     * those in scheduleAlarms.
     */
    private void cancelAlarms() {
        AlarmManager alarmMgr = (AlarmManager) getApplicationContext().
                getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(getApplicationContext(), CustomAlarmReceiver.class);
        // FLAG_NO_CREATE returns the already registered PendingIntent or null and never creates
        // one, so slots that were never scheduled are skipped rather than built and then
        // cancelled.
        PendingIntent pendingIntentSlot1 = PendingIntent.getBroadcast(getApplicationContext(),
                11011,
                broadcastIntent,
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntentSlot1!=null){
            alarmMgr.cancel(pendingIntentSlot1);
        }

        PendingIntent pendingIntentSlot2 = PendingIntent.getBroadcast(getApplicationContext(),
                11022,
                broadcastIntent,
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntentSlot2!=null){
            alarmMgr.cancel(pendingIntentSlot2);
        }

        PendingIntent pendingIntentSlot3 = PendingIntent.getBroadcast(getApplicationContext(),
                11033,
                broadcastIntent,
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntentSlot3!=null){
            alarmMgr.cancel(pendingIntentSlot3);
        }

        PendingIntent pendingIntentSlot4 = PendingIntent.getBroadcast(getApplicationContext(),
                11044,
                broadcastIntent,
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntentSlot4!=null){
            alarmMgr.cancel(pendingIntentSlot4);
        }

        PendingIntent pendingIntentSlot5 = PendingIntent.getBroadcast(getApplicationContext(),
                11055,
                broadcastIntent,
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntentSlot5!=null){
            alarmMgr.cancel(pendingIntentSlot5);
        }
    }

    /**
     * Runs once per exit path and finishes this activity, so the user cannot return to the consent
     * screen with Back. With ads enabled, the country flag must be written before scheduleAlarms,
     * because scheduleAlarms reads that flag to decide whether to set any alarm.
     */
    private void proceedToSplash() {
        if (AdConfig.getInstance(getApplicationContext()).isEnabled()) {
            saveGdprFlagForCountry();
            scheduleAlarms();
        } else {
            cancelAlarms();
        }
        Intent intent = new Intent(GDPRActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This is a static nested class, so it holds no implicit reference to the activity. It fetches
     * the advertising ID info off the main thread and hands the result, or null, to the listener.
     */
    private static class AdvertisingIdTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {

        private AdInfoCallback listener;

        public AdvertisingIdTask(AdInfoCallback listener) {
            this.listener = listener;
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(final Context... params) {
            AdvertisingIdClient.Info adInfo;
            try {
                // This call blocks on Play services and must not run on the main thread, which is
                // why it sits in doInBackground.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
            } catch (Exception e) {
                // Any failure yields null, and every caller treats null the same way as
                // limit-ad-tracking being switched on.
                adInfo = null;
            }
            return adInfo;
        }

        @Override
        protected void onPostExecute(final AdvertisingIdClient.Info adInfo) {
            super.onPostExecute(adInfo);
            // AsyncTask delivers onPostExecute on the main thread, so the listener may touch views
            // directly.
            listener.onAdInfo(adInfo);
        }
    }

    /**
     * The single callback through which AdvertisingIdTask reports the info, or null, back to the
     * activity code.
     */
    private interface AdInfoCallback {
        void onAdInfo(AdvertisingIdClient.Info adInfo);
    }
    
    /**
     * Drives two decisions: whether the consent path runs, through an exact, case-sensitive
     * contains check in detectCountryAndInit, and the use_gdpr flag, through a case-insensitive
     * loop in saveGdprFlagForCountry.
     */
    private static final String[] euCountryCodes = {
            "AT",
            "BE",
            "BG",
            "HR",
            "CY",
            "CZ",
            "DK",
            "EE",
            "FI",
            "FR",
            "DE",
            "GR",
            "HU",
            "IS",
            "IE",
            "IT",
            "LV",
            "LI",
            "LT",
            "LU",
            "MT",
            "NL",
            "NO",
            "PL",
            "PT",
            "RO",
            "SK",
            "SI",
            "ES",
            "SE",
            "CH",
            "GB",
    };

    /**
     * The layout is only set here, after the country check, so the activity shows no content of
     * its own while the network calls are pending.
     */
    private void initViews() {
        setContentView(R.layout.activity_gdpr);
        
        policyTextView = findViewById(R.id.policy_message);        
        acceptButton = findViewById(R.id.accept);
        declineButton = findViewById(R.id.decline);
        messageTextView = findViewById(R.id.message_view);
        continueLayout = findViewById(R.id.continue_layout);
        continueButton = findViewById(R.id.continue_button);
        viewFlipper = findViewById(R.id.view_flipper);
    }

    /**
     * Any exception from the availability check counts as unavailable, which sends callers down
     * the branch that skips the advertising ID lookup.
     */
    private boolean isPlayServicesAvailable() {
        boolean playServicesAvailable;
        try {
            playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            playServicesAvailable = false;
        }
        return playServicesAvailable;
    }

    /**
     * Fills in the policy text, the accept and decline handlers and the decline label, then
     * reveals the flipper on its first child. Both buttons lead to showMessage, whose continue
     * action calls proceedToSplash.
     */
    private void showConsentForm() {        
        String appodealPolicy = getResources().getString(R.string.gdpr_consent_message, getAppName(GDPRActivity.this));
        // The formatted resource must contain this exact phrase. Without it, indexOf returns -1
        // and setSpan throws. The 15 that follows is the phrase's length, so the link covers
        // exactly those characters.
        int startPolicyIndex = appodealPolicy.indexOf("Appodeal Policy");
        SpannableString policyTemp = new SpannableString(appodealPolicy);
        policyTemp.setSpan(new URLSpan("https://www.appodeal.com/privacy-policy"), startPolicyIndex, startPolicyIndex + 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes the URLSpan respond to taps. Without it, the link text
        // would render but do nothing.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        policyTextView.setText(policyTemp);
        
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores acceptance before the success message appears. The next launch therefore
                // finds a stored true and skips straight to the splash.
                saveGdprResult(GDPRActivity.this, true);              
                showMessage(getString(R.string.gdpr_consent_success), true);
            }
        });

        String declinedButtonText = getString(R.string.gdpr_consent_decline).toUpperCase();
        SpannableString declinedButtonContent = new SpannableString(declinedButtonText);
        declinedButtonContent.setSpan(new UnderlineSpan(), 0, declinedButtonContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        declineButton.setText(declinedButtonContent, TextView.BufferType.SPANNABLE);

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores refusal. Because readGdprResult then returns false, a later launch in the
                // consent path shows the form again rather than proceeding.
                saveGdprResult(GDPRActivity.this, false);
                showMessage(getString(R.string.gdpr_consent_decline_warning), true);
            }
        });

        String continueButtonText = getString(R.string.gdpr_consent_continue).toUpperCase();
        SpannableString continueButtonContent = new SpannableString(continueButtonText);
        continueButtonContent.setSpan(new UnderlineSpan(), 0, continueButtonContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The flipper is assumed to be on child 0 here. showMessage later animates it forward to
        // the message panel.
        viewFlipper.setVisibility(View.VISIBLE);
    }
    
    /**
     * Registers up to five daily RTC alarms, at 9:00, 13:30, 16:30, 20:00 and 22:30 local time,
     * all aimed at CustomAlarmReceiver and told apart only by request code. Only slots that are
     * not already registered are created, so repeated launches do not reset existing schedules.
     */
    private void scheduleAlarms() {
        // Defaults to true when the flag was never stored. proceedToSplash writes the flag just
        // before calling here, so a listed country such as "FR" yields false and no alarm is set.
        boolean isUseGdpr = PrefsHelper.getBoolean(getApplicationContext(),
                getResources().getString(R.string.use_gdpr),
                true);
        if (isUseGdpr) {
            AlarmManager alarmMgr = (AlarmManager) getApplicationContext().
                    getSystemService(Context.ALARM_SERVICE);
            Intent broadcastIntent = new Intent(getApplicationContext(), CustomAlarmReceiver.class);
            // A non-null result means this slot is already scheduled and is left untouched.
            PendingIntent pendingIntentSlot1 = PendingIntent.getBroadcast(getApplicationContext(),
                    11011,
                    broadcastIntent,
                    PendingIntent.FLAG_NO_CREATE);
            if(pendingIntentSlot1==null) {
                // FLAG_CANCEL_CURRENT replaces any stale PendingIntent with this request code
                // before it is handed to AlarmManager.
                pendingIntentSlot1 = PendingIntent.getBroadcast(getApplicationContext(),
                        11011,
                        broadcastIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // Only the hour and minute are set, so the seconds and milliseconds of the current
                // time carry over into the trigger. If 9:00 has already passed today, the trigger
                // time is in the past and AlarmManager fires it right away, then every 24 hours.
                // At 14:00, for example, slots one and two fire immediately.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.set(Calendar.MINUTE, 0);
                // RTC alarms do not wake a sleeping device; a missed trigger is delivered when the
                // device next wakes.
                alarmMgr.setRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntentSlot1);
            }

            PendingIntent pendingIntentSlot2 = PendingIntent.getBroadcast(getApplicationContext(),
                    11022,
                    broadcastIntent,
                    PendingIntent.FLAG_NO_CREATE);
            if(pendingIntentSlot2==null) {
                pendingIntentSlot2 = PendingIntent.getBroadcast(getApplicationContext(),
                        11022,
                        broadcastIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Second slot, at 13:30. The flow matches the first slot, only the request code
                // and time differ.
                calendar.set(Calendar.HOUR_OF_DAY, 13);
                calendar.set(Calendar.MINUTE, 30);
                alarmMgr.setRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntentSlot2);
            }

            PendingIntent pendingIntentSlot3 = PendingIntent.getBroadcast(getApplicationContext(),
                    11033,
                    broadcastIntent,
                    PendingIntent.FLAG_NO_CREATE);
            if(pendingIntentSlot3==null) {
                pendingIntentSlot3 = PendingIntent.getBroadcast(getApplicationContext(),
                        11033,
                        broadcastIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Third slot, at 16:30.
                calendar.set(Calendar.HOUR_OF_DAY, 16);
                calendar.set(Calendar.MINUTE, 30);
                alarmMgr.setRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntentSlot3);
            }

            PendingIntent pendingIntentSlot4 = PendingIntent.getBroadcast(getApplicationContext(),
                    11044,
                    broadcastIntent,
                    PendingIntent.FLAG_NO_CREATE);
            if(pendingIntentSlot4==null) {
                pendingIntentSlot4 = PendingIntent.getBroadcast(getApplicationContext(),
                        11044,
                        broadcastIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Fourth slot, at 20:00.
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 0);
                alarmMgr.setRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntentSlot4);
            }

            PendingIntent pendingIntentSlot5 = PendingIntent.getBroadcast(getApplicationContext(),
                    11055,
                    broadcastIntent,
                    PendingIntent.FLAG_NO_CREATE);
            if(pendingIntentSlot5==null) {
                pendingIntentSlot5 = PendingIntent.getBroadcast(getApplicationContext(),
                        11055,
                        broadcastIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Fifth slot, at 22:30.
                calendar.set(Calendar.HOUR_OF_DAY, 22);
                calendar.set(Calendar.MINUTE, 30);
                alarmMgr.setRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        pendingIntentSlot5);
            }
        }
    }

    // Stores false for countries in either list, true for any other known country or when unknown
    private void saveGdprFlagForCountry() {
        // Matching ignores case, so "de" and "DE" both hit the list. The second loop runs even
        // after a first match, which changes nothing because it can only set false again.
        boolean useGdpr = true;
        if (!(countryCode == null || countryCode.isEmpty())) {
            for (int i = 0; i < euCountryCodes.length; i++) {
                if (countryCode.equalsIgnoreCase(euCountryCodes[i])) {
                    useGdpr = false;
                    break;
                }
            }
            for (int i = 0; i < nonEuCountryCodes.length; i++) {
                if (countryCode.equalsIgnoreCase(nonEuCountryCodes[i])) {
                    useGdpr = false;
                    break;
                }
            }
            // For example, "BR" matches neither list and stores true, while "ca" matches
            // nonEuCountryCodes and stores false.
            PrefsHelper.putBoolean(getApplicationContext(),
                    getResources().getString(R.string.use_gdpr), useGdpr);
        } else {
            // With no country known, for example when offline or after failed requests, the flag
            // is stored as true.
            PrefsHelper.putBoolean(getApplicationContext(),
                    getResources().getString(R.string.use_gdpr), true);
        }
    }
    
    /**
     * Every branch ends in proceedToSplash, the consent form or the tracking message. Offline
     * devices, failed or empty responses and any thrown exception all go straight to
     * proceedToSplash.
     */
    private void detectCountryAndInit() {
        if (isNetworkConnected()) {
            // первый запрос
            try {
                OkHttpClient.Builder okhttpClientBuilder = new OkHttpClient.Builder();
                OkHttpClient client;
                // The two-second connect and read limits keep a slow endpoint from holding up the
                // launch. The same client, with these limits, is reused for the fallback request.
                okhttpClientBuilder.connectTimeout(2, TimeUnit.SECONDS);
                okhttpClientBuilder.readTimeout(2, TimeUnit.SECONDS);
                client = okhttpClientBuilder.build();
                Request.Builder builderRequest = new Request.Builder();
                builderRequest.url("https://api.wipmania.com");
                // OkHttp runs these callbacks on a background thread. Any view work below is
                // therefore routed through AsyncTask's onPostExecute or runOnUiThread.
                client.newCall(builderRequest.build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException error) {
                            // Only a failure of the first request triggers the fallback; a
                            // response with an unusable body does not.
                            call.cancel();
                            try {
                                // второй
                                Request.Builder builderRequest = new Request.Builder();
                                // This endpoint's whole body is used as the country code.
                                builderRequest.url("https://ipapi.co/country/");
                                final Request request = builderRequest.build();
                                // второй запрос
                                client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException error) {
                                            call.cancel();
                                            proceedToSplash();
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response != null) {
                                                try {
                                                    ResponseBody responseBody = response.body();
                                                    if (responseBody != null) {
                                                        // The body is taken as-is, with no trimming or case
                                                        // change. The exact contains check below only
                                                        // matches a body that is exactly a listed code such
                                                        // as "DE".
                                                        String countryFromIp = responseBody.string();
                                                        if (countryFromIp != null && !countryFromIp.isEmpty()) {
                                                            // нашли страну
                                                            countryCode = countryFromIp;
                                                            // проверка на ЕС
                                                            if (Arrays.asList(euCountryCodes).contains(countryCode)) {
                                                                // Marks the privacy_policy preference as true for
                                                                // any listed country, before consent is known.
                                                                PrefsHelper.putBoolean(getApplicationContext(), getResources().getString(R.string.privacy_policy), true);
                                                                // Without Play services the advertising ID cannot be
                                                                // read, so that branch skips the limit-ad-tracking
                                                                // check and goes by the stored answer alone.
                                                                if (isPlayServicesAvailable()) {
                                                                    // проверка на галочку LAT
                                                                    new AdvertisingIdTask(new AdInfoCallback() {
                                                                            @Override
                                                                            public void onAdInfo(AdvertisingIdClient.Info adInfo) {
                                                                                // This runs on the main thread, so the layout can be
                                                                                // set here before any branch touches the views.
                                                                                initViews();
                                                                                // The form is only offered when tracking is not
                                                                                // limited. A null info counts as limited.
                                                                                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                                                                                    // проверка согласия
                                                                                    if (!hasGdprResult(getApplicationContext())) {
                                                                                        // No stored answer yet: ask.
                                                                                        showConsentForm();
                                                                                    } else {
                                                                                        // A stored true proceeds. A stored false shows the
                                                                                        // form again, so a refusal is asked about on every
                                                                                        // launch.
                                                                                        if (readGdprResult(getApplicationContext())) {
                                                                                            // переходим в сплеш
                                                                                            proceedToSplash();
                                                                                        } else {
                                                                                            showConsentForm();
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    // сохраняем отказ от согласия
                                                                                    if (!hasGdprResult(getApplicationContext())) {
                                                                                        // Refusal is recorded only when nothing was stored
                                                                                        // before, so an earlier acceptance is kept. Two more
                                                                                        // records follow: saveTapcoreConsent stores it in
                                                                                        // its own preferences and reportConsentEvent sends
                                                                                        // it as an analytics event.
                                                                                        saveGdprResult(GDPRActivity.this, false);
                                                                                        saveTapcoreConsent(false);
                                                                                        reportConsentEvent(false);
                                                                                    }
                                                                                    // отображаем сообщение о трекинге
                                                                                    viewFlipper.setDisplayedChild(1);
                                                                                    // setDisplayedChild(1) has already moved the flipper
                                                                                    // to the message panel, so showMessage sees child 1
                                                                                    // and skips its fade animation.
                                                                                    viewFlipper.setVisibility(View.VISIBLE);
                                                                                    showMessage(getString(R.string.limit_tracking_error_message), true);
                                                                                }
                                                                            }
                                                                        }).execute(getApplicationContext());
                                                                } else {
                                                                    // This callback is on OkHttp's thread, so initViews
                                                                    // and the form must be posted to the main thread.
                                                                    runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                initViews();
                                                                                // проверка на наличие флага
                                                                                if (!hasGdprResult(getApplicationContext())) {
                                                                                    showConsentForm();
                                                                                } else {
                                                                                    if (readGdprResult(getApplicationContext())) {
                                                                                        // переходим в сплеш
                                                                                        proceedToSplash();
                                                                                    } else {
                                                                                        // покажем форму
                                                                                        showConsentForm();
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                                }
                                                            } else {
                                                                // сохраняем флаг согласия. Ведь мы не в ЕС
                                                                saveGdprResult(GDPRActivity.this, true);
                                                                // переходим в сплеш
                                                                proceedToSplash();
                                                            }
                                                        } else {
                                                            // переходим в сплеш
                                                            proceedToSplash();
                                                        }
                                                    } else {
                                                        // переходим в сплеш
                                                        proceedToSplash();
                                                    }
                                                } catch (Exception e) {
                                                    // переходим в сплеш
                                                    proceedToSplash();
                                                }
                                            } else {
                                                // переходим в сплеш
                                                proceedToSplash();
                                            }
                                        }
                                    });
                            } catch (Exception e) {
                                // A failure while building or queueing the fallback request still
                                // ends in the splash.
                                proceedToSplash();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response != null) {
                                try {
                                    ResponseBody responseBody = response.body();
                                    if (responseBody != null) {
                                        String countryFromIp = responseBody.string();
                                        if (countryFromIp != null && !countryFromIp.isEmpty()) {
                                            // The country is taken as the last two characters of
                                            // the body; for example, a body ending in "IT" gives
                                            // "IT". A one-character body makes substring throw,
                                            // which the catch below turns into proceedToSplash.
                                            String shortCountryCode = countryFromIp.substring(countryFromIp.length() - 2);
                                            countryCode = shortCountryCode;
                                            // проверка на ЕС
                                            if (Arrays.asList(euCountryCodes).contains(shortCountryCode)) {
                                                // This branch mirrors the fallback path above, but
                                                // keys off the two-letter shortCountryCode.
                                                PrefsHelper.putBoolean(getApplicationContext(), getResources().getString(R.string.privacy_policy), true);
                                                if (isPlayServicesAvailable()) {
                                                    // проверка на галочку LAT
                                                    new AdvertisingIdTask(new AdInfoCallback() {
                                                            @Override
                                                            public void onAdInfo(AdvertisingIdClient.Info adInfo) {
                                                                initViews();
                                                                // A null info means the lookup failed, and it is
                                                                // handled the same as limited tracking.
                                                                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                                                                    // проверка согласия
                                                                    if (!hasGdprResult(getApplicationContext())) {
                                                                        showConsentForm();
                                                                    } else {
                                                                        if (readGdprResult(getApplicationContext())) {
                                                                            // переходим в сплеш
                                                                            proceedToSplash();
                                                                        } else {
                                                                            showConsentForm();
                                                                        }
                                                                    }
                                                                } else {
                                                                    // сохраняем отказ от согласия
                                                                    if (!hasGdprResult(getApplicationContext())) {
                                                                        // As in the fallback path, a refusal is written only
                                                                        // when no answer exists yet.
                                                                        saveGdprResult(GDPRActivity.this, false);
                                                                        saveTapcoreConsent(false);
                                                                        reportConsentEvent(false);
                                                                    }
                                                                    // отображаем сообщение о трекинге
                                                                    viewFlipper.setDisplayedChild(1);
                                                                    // The flipper is shown directly on the message
                                                                    // panel, so showMessage does not animate.
                                                                    viewFlipper.setVisibility(View.VISIBLE);
                                                                    showMessage(getString(R.string.limit_tracking_error_message), true);
                                                                }
                                                            }
                                                        }).execute(getApplicationContext());
                                                } else {
                                                    // Posted to the main thread because this callback
                                                    // runs on OkHttp's thread.
                                                    runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                initViews();
                                                                // проверка на наличие флага
                                                                if (!hasGdprResult(getApplicationContext())) {
                                                                    showConsentForm();
                                                                } else {
                                                                    if (readGdprResult(getApplicationContext())) {
                                                                        // переходим в сплеш
                                                                        proceedToSplash();
                                                                    } else {
                                                                        // покажем форму
                                                                        showConsentForm();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                }
                                            } else {
                                                // On this path, acceptance for a non-listed country
                                                // is written, mirrored and reported only once. The
                                                // fallback path instead saves true on every such
                                                // launch and does not call saveTapcoreConsent or
                                                // reportConsentEvent.
                                                if (!hasGdprResult(getApplicationContext())) {
                                                    // сохраняем флаг согласия. Ведь мы не в ЕС
                                                    saveGdprResult(GDPRActivity.this, true);
                                                    saveTapcoreConsent(true);
                                                    reportConsentEvent(true);
                                                }
                                                // переходим в сплеш
                                                proceedToSplash();
                                            }
                                        } else {
                                            // переходим в сплеш
                                            proceedToSplash();
                                        }
                                    } else {
                                        // переходим в сплеш
                                        proceedToSplash();
                                    }
                                } catch (Exception e) {
                                    // переходим в сплеш
                                    proceedToSplash();
                                }
                            } else {
                                // переходим в сплеш
                                proceedToSplash();
                            }
                        }
                    });
            } catch (Exception e) {
                // переходим в сплеш
                proceedToSplash();
            }
        } else {
            // переходим в сплеш
            proceedToSplash();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 5869 open the splash and finish this activity. All other codes
        // go to the default handling.
        if (requestCode == 5869) {
            // переход в сплеш
            Intent intent = new Intent(GDPRActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mirror fetch starts before country detection, and this activity does not wait for
        // it.
        SkinUrls.fetchMirrors(getApplicationContext());
        
        detectCountryAndInit();
    }
    
    private boolean hasGdprResult(Context context) {
        // Uses contains rather than the stored value, which tells "never answered" apart from a
        // stored false. readGdprResult cannot make that distinction because it defaults to false.
        return context.getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE).contains("gdpr_result");
    }

    private void saveTapcoreConsent(boolean consent) {
        String sharedPrefsName = "tapcore_consent";
        String KEY_USER_ID = "user_id";
        String KEY_IS_CONSENT_AGREED = "consent_agreed";
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        String userId = md5(Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID), "");
        // Each commit writes synchronously. The hashed ID and the consent flag go in as two
        // separate edits.
        sharedPrefs.edit().putString(KEY_USER_ID, userId).commit();
        sharedPrefs.edit().putBoolean(KEY_IS_CONSENT_AGREED, consent).commit();
    }

    private void reportConsentEvent(boolean consent) {
        try {
            // Any exception here, including one from md5 or from the event call, is swallowed.
            // Reporting therefore never stops the consent flow.
            String userId = md5(Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID), "");
            long timestamp = System.currentTimeMillis();
            // The body is a JSON object with one Status string shaped like a query string, for
            // example {"Status":"userId=<32 hex>&timestamp=1700000000000&flag=false"}. Locale.US
            // keeps the timestamp digits in ASCII.
            String body = String.format(Locale.US, "{\"Status\":\"userId=%s&timestamp=%d&flag=%b\"}", userId, timestamp, consent);
            YandexMetrica.reportEvent("GDPR Consent", body);
        } catch (Exception ignored) {
        }
    }

    private boolean readGdprResult(Context context) {
        // A missing key reads as false, so callers check hasGdprResult first when they need to
        // know whether an answer exists.
        return context.getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE).getBoolean("gdpr_result", false);
    }
    
    private String md5(String origin, String def) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md5.update(origin.getBytes());
            byte[] hash = md5.digest();
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF turns the signed byte into 0–255, and the loop pads to two hex
                // digits. For example, byte -1 gives "ff" and byte 10 gives "0a", so the 16-byte
                // digest becomes 32 characters.
                String temp = Integer.toHexString(b & 0xFF);
                while (temp.length() < 2) {
                    temp = "0" + temp;
                }
                result.append(temp);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The fallback value is returned only when the runtime has no MD5 implementation.
            return def;
        }
    }
    
    public static String getAppName(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was not given as a resource, so the raw
        // nonLocalizedLabel is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    
    private void saveGdprResult(Context context, boolean result) {
        // apply writes to disk in the background, but the in-memory preferences update at once. An
        // immediate hasGdprResult or readGdprResult call therefore already sees the new value.
        context.getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE).edit().putBoolean("gdpr_result", result).apply();
    }
    
    private void showMessage(String message, boolean gdprRedirection) {
        // LinkMovementMethod lets any links in the message respond to taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setText(message);

        String continueButtonText = getString(R.string.gdpr_consent_continue).toUpperCase();
        SpannableString continueButtonContent = new SpannableString(continueButtonText);
        continueButtonContent.setSpan(new UnderlineSpan(), 0, continueButtonContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        continueButton.setText(continueButtonContent);
        // The whole continue layout takes the tap, not just the button text, and the tap leads to
        // proceedToSplash.
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedToSplash();
            }
        });

        // The message panel is child 1. The fade only runs when moving forward from the form; if a
        // caller already switched to child 1, nothing changes.
        if (viewFlipper.getDisplayedChild() == 0) {
            viewFlipper.setInAnimation(this, R.anim.fadein);
            viewFlipper.setOutAnimation(this, R.anim.fadeout);
            viewFlipper.showNext();
        }
    }
    
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only mobile and Wi-Fi are checked, mobile first. Any other connection type counts as
            // offline, which sends detectCountryAndInit straight to proceedToSplash.
            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork == null || mobileNetwork.getState() != NetworkInfo.State.CONNECTED) {
                NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED;
            }
            return true;
        } catch (Exception e) {
            // Any failure while querying connectivity is treated as offline.
            return false;
        }

    }

}
