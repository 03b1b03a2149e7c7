/*
 * Robolectric tests for GDPRActivity, run against local servers that TestSupport.serve sets up for
 * a chosen country and an optional list of down hosts. Each test launches the activity and waits
 * until it either finishes or shows its form. It then checks which screen starts next and what was
 * written to the consent preferences, tapcore_consent, use_gdpr and the alarm schedule. A fixed
 * ANDROID_ID is set before each test, and the servers are stopped after it. An EU country gets the
 * form, a listed country outside it stores consent without asking, and a country in neither list
 * also schedules the daily alarms.
 */
package com.evdetor.fnafskinsforminecraft;

import static com.evdetor.fnafskinsforminecraft.TestSupport.DAILY_ALARMS;
import static com.evdetor.fnafskinsforminecraft.TestSupport.alarmSlots;
import static com.evdetor.fnafskinsforminecraft.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evdetor.fnafskinsforminecraft.ads.AdConfig;
import com.evdetor.fnafskinsforminecraft.utils.CustomBootReceiver;
import com.evdetor.fnafskinsforminecraft.utils.PrefsHelper;
import com.evdetor.fnafskinsforminecraft.utils.SkinUrls;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences consent = app.getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE);

    @After
    public void stopServers() throws Exception {
        TestSupport.stop();
    }

    @Before
    public void setAndroidId() {
        // Every test needs a device id in place before GDPRActivity starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private GDPRActivity launch() throws Exception {
        final GDPRActivity activity = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        // The two conditions are the two ways a launch settles: the activity leaves, or it waits
        // for the user.
        TestSupport.runUntil(() -> activity.isFinishing() || formShown(activity));
        return activity;
    }

    private static boolean formShown(GDPRActivity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        // A missing flipper counts as not shown.
        return flipper != null && flipper.getVisibility() == View.VISIBLE;
    }

    private String nextScreen() {
        // Each call removes the intent it reports, so the next call sees a later start or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String text(GDPRActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineLaunchGoesStraightToSplash() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GDPRActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
        // contains is used instead of getBoolean, so even a stored false would fail the check.
        assertFalse(consent.contains("gdpr_result"));
    }

    @Test
    public void countryOutsideTheEuStoresConsentOnTheFirstRunOnly() throws Exception {
        serve("US");
        assertTrue(launch().isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
        assertTrue(consent.getBoolean("gdpr_result", false));
        SharedPreferences tapcore = app.getSharedPreferences("tapcore_consent", Context.MODE_PRIVATE);
        assertTrue(tapcore.getBoolean("consent_agreed", false));
        assertTrue(tapcore.getString("user_id", "").matches("[0-9a-f]{32}"));
        // US is one of the listed countries: use_gdpr is false and no alarm is set.
        assertFalse(PrefsHelper.getBoolean(app, "use_gdpr", true));
        assertEquals(Collections.emptyList(), alarmSlots());

        // Storing a refusal and launching again shows that an existing result is left alone rather
        // than replaced with true.
        consent.edit().putBoolean("gdpr_result", false).commit();
        assertTrue(launch().isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
        assertFalse(consent.getBoolean("gdpr_result", true));
    }

    @Test
    public void countryInNeitherListSetsTheFiveDailyAlarmsOnce() throws Exception {
        serve("BR");
        launch();
        // The launch also fetched the mirror list from the config server.
        TestSupport.runUntil(() -> !TestSupport.fetchingMirrors());
        // A loopback URL shows that the fetched mirror list is in use, not a built-in one.
        assertTrue(SkinUrls.getSkinUrl(app, "000100").startsWith("http://127.0.0.1:"));
        assertTrue(PrefsHelper.getBoolean(app, "use_gdpr", false));
        assertEquals(DAILY_ALARMS, alarmSlots());
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarms after the first launch are kept for comparison; the second launch must leave
        // exactly these, without adding copies or dropping any.
        List<ShadowAlarmManager.ScheduledAlarm> first = alarmManager.getScheduledAlarms();
        launch();
        assertEquals(first, alarmManager.getScheduledAlarms());
    }

    @Test
    public void euCountryShowsTheConsentFormAndAcceptIsRemembered() throws Exception {
        serve("DE");
        GDPRActivity activity = launch();
        assertTrue(formShown(activity));
        // The privacy_policy flag is already set by the time the form shows.
        assertTrue(PrefsHelper.getBoolean(app, "privacy_policy", false));
        Spanned policy = (Spanned) ((TextView) activity.findViewById(R.id.policy_message)).getText();
        assertTrue(policy.toString().startsWith(app.getString(R.string.app_name)));
        // Only the first link span is checked, for both its visible text and its target.
        URLSpan link = policy.getSpans(0, policy.length(), URLSpan.class)[0];
        assertEquals("Appodeal Policy", policy.subSequence(policy.getSpanStart(link), policy.getSpanEnd(link)).toString());
        assertEquals("https://www.appodeal.com/privacy-policy", link.getURL());

        activity.findViewById(R.id.accept).performClick();
        assertTrue(consent.getBoolean("gdpr_result", false));
        // Child 1 of the flipper is the message page that replaces the form after a choice.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals(app.getString(R.string.gdpr_consent_success), text(activity, R.id.message_view));
        assertEquals("CONTINUE", text(activity, R.id.continue_button));
        // Accepting starts no screen by itself; only the continue control moves on.
        assertNull(nextScreen());
        activity.findViewById(R.id.continue_layout).performClick();
        assertEquals(SplashActivity.class.getName(), nextScreen());

        // With an acceptance stored, the next launch skips the form.
        assertTrue(launch().isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
    }

    @Test
    public void declineStoresTheRefusalAndTheFormShowsAgain() throws Exception {
        serve("DE");
        GDPRActivity activity = launch();
        assertEquals("DECLINE", text(activity, R.id.decline));
        activity.findViewById(R.id.decline).performClick();
        assertFalse(consent.getBoolean("gdpr_result", true));
        assertEquals(app.getString(R.string.gdpr_consent_decline_warning), text(activity, R.id.message_view));

        // Unlike an acceptance, a stored refusal does not skip the form on the next launch.
        assertTrue(formShown(launch()));
    }

    @Test
    public void secondLookupAnswersWhenTheFirstFails() throws Exception {
        // The extra argument names a host to take down, so the first country lookup fails and the
        // answer comes from the other one.
        serve("DE", "api.wipmania.com");
        assertTrue(formShown(launch()));

        // Answering US through the same fallback shows that the fallback's answer also decides
        // what is stored.
        serve("US", "api.wipmania.com");
        assertTrue(launch().isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
        assertTrue(consent.getBoolean("gdpr_result", false));
    }

    @Test
    public void bothLookupsFailingGoesToSplash() throws Exception {
        // With both lookup hosts down the country stays unknown; the activity moves on to splash
        // and stores no result.
        serve("DE", "api.wipmania.com", "ipapi.co");
        assertTrue(launch().isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
        assertFalse(consent.contains("gdpr_result"));
    }

    @Test
    public void adsOffCancelsTheAlarms() throws Exception {
        new CustomBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DAILY_ALARMS, alarmSlots());
        // AdConfig has no setter, so the flag is flipped by reflection on the shared instance.
        Field enabled = AdConfig.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(AdConfig.getInstance(app), false);

        serve("BR");
        launch();
        // With ads off, the launch clears the alarms the boot receiver set, even for a country
        // that would otherwise schedule them.
        assertEquals(Collections.emptyList(), alarmSlots());
        assertEquals(SplashActivity.class.getName(), nextScreen());
    }

    /** Play services as a phone that has them answers; its advertising id still can't be read here. */
    @Implements(GoogleApiAvailability.class)
    public static class AvailablePlayServices {
        /**
         * Reporting SUCCESS sends the activity on to read the advertising id.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = AvailablePlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void unreadableAdvertisingIdStoresRefusalAndShowsTheTrackingMessage() throws Exception {
        serve("DE");
        GDPRActivity activity = launch();
        // The message page appears without any click: the failed id read ends the flow with a
        // refusal in both preference files.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals(app.getString(R.string.limit_tracking_error_message), text(activity, R.id.message_view));
        assertFalse(consent.getBoolean("gdpr_result", true));
        assertFalse(app.getSharedPreferences("tapcore_consent", Context.MODE_PRIVATE).getBoolean("consent_agreed", true));
    }

    @Test
    public void resultOfRequest5869GoesToSplash() throws Exception {
        serve("DE");
        GDPRActivity activity = launch();
        // The result for request 5869 is passed straight in, with code 0 and no data; it makes the
        // activity finish and open splash.
        activity.onActivityResult(5869, 0, null);
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextScreen());
    }

}
