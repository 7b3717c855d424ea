/*
 * Drives the ExerciseTracking plugin end to end: through TestApp's page bridge and the real
 * foreground service under Robolectric. Each test starts from a fresh process with consent already
 * given. startTracking grants permissions, adds a step counter, enables GPS, asks the page to
 * start and then builds the service from the intent the app sent. After that, each later message
 * for the service must be handed over with deliverToService, in the order it was sent. gpsFix
 * moves the main looper clock forward a minute per fix and counts fixes in a shared field.
 * Distance, pace, step rate, countdowns and spoken prompts are all derived from that clock and
 * those positions.
 */
package cc.fss.walking.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import cc.fss.health.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ExerciseTrackingTest {
    /**
     * The order matters: the grant arrays in the permission test put fine location first.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};

    private ActivityController<? extends Activity> mainController;
    private Activity main;
    private ServiceController<ExerciseForegroundServiceAndroid> service;
    /**
     * This counts the fixes sent so far. Each new fix lies 0.001° further north, about 111 m from
     * the previous one.
     */
    private int fixes;

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        mainController = TestApp.launchWithConsent();
        main = mainController.get();
    }

    /**
     * call returns the answer even when the plugin rejects the request, for use with
     * assertRejected. resolve is used where success is expected.
     */
    private JSONObject call(String method, String options) throws Exception {
        return TestApp.call(main, "ExerciseTracking", method, options);
    }

    private JSONObject resolve(String method, String options) throws Exception {
        return TestApp.resolve(main, "ExerciseTracking", method, options);
    }

    /**
     * A rejection has success set to false, and its code is in error.message. The whole answer is
     * the failure text shown if the assertion fails.
     */
    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    private static SharedPreferences prefs() {
        return TestApp.app().getSharedPreferences("exercise_prefs", Context.MODE_PRIVATE);
    }

    /** Starts tracking from the page, then runs the service as Android does with the intent it was sent. */
    private ExerciseForegroundServiceAndroid startTracking() throws Exception {
        // The step counter and an enabled GPS provider are set up before the start, so the service
        // created below finds them.
        shadowOf(TestApp.app()).grantPermissions(PERMISSIONS);
        shadowOf(TestApp.app().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(TestApp.app().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        resolve("startTracking", "{}");
        // Robolectric records startService without running it. The recorded intent is passed to
        // the controller, which calls onCreate and then onStartCommand with startId 1.
        service = Robolectric.buildService(ExerciseForegroundServiceAndroid.class,
                shadowOf(TestApp.app()).getNextStartedService()).create().startCommand(0, 1);
        // Draws of 0.999 keep the random verification checks from firing during a walk, as long as
        // the probability stays below 1.
        service.get().random = new Random() {
            @Override
            public double nextDouble() {
                return 0.999;
            }
        };
        // The TTS engine never initialises by itself here. Chinese is marked available and onInit
        // is called with SUCCESS, so speech lands in the shadow's spoken list.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        shadowOf(service.get().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service.get();
    }

    /** Hands the service the next intent the app sent it. */
    private void deliverToService() {
        // Each call takes the next recorded service intent and uses startId 2. It must therefore
        // follow exactly one page call that sent an intent.
        service.withIntent(shadowOf(TestApp.app()).getNextStartedService()).startCommand(0, 2);
    }

    /** A minute later, a GPS fix about 111 m north of the last one. */
    private void gpsFix() {
        // The clock moves first, so each fix is stamped a minute after the previous one and any
        // timers due in that minute run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.0 + 0.001 * fixes++);
        location.setLongitude(120.0);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(TestApp.app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling runs the work the location posted, so the stats event reaches the page before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void steps(int total) {
        SensorManager sensors = TestApp.app().getSystemService(SensorManager.class);
        // The step counter reports a running total, so sending 1000 and then 1100 counts 100
        // steps.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[] {total}).build());
    }

    private List<String> spoken() {
        return shadowOf(service.get().tts).getSpokenTextList();
    }

    @Test
    public void startTrackingWithPermissionsStartsTheServiceOnce() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(PERMISSIONS);
        resolve("startTracking", "{}");
        assertTrue(resolve("isTracking", "{}").getBoolean("isTracking"));
        Intent start = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals("start", start.getStringExtra("action"));
        // The lookup defaults to true, so reading false proves the start intent carried
        // isStudentMode=false.
        assertFalse(start.getBooleanExtra("isStudentMode", true));
        // A second start while tracking is rejected and is not sent to the service again.
        assertRejected("ALREADY_TRACKING", call("startTracking", "{}"));
    }

    @Test
    public void startTrackingWithoutPermissionsFollowsTheUsersAnswer() throws Exception {
        // post returns the callback id without an answer. The answer arrives only once the
        // permission result comes back.
        String denied = TestApp.post(main, "ExerciseTracking", "startTracking", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // The tracking permissions are requested with code 1001.
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        // Denying only fine location is enough for the whole request to be rejected with
        // PERMISSION_DENIED.
        main.onRequestPermissionsResult(1001, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(denied, TestApp.lastMessage(main).getString("callbackId"));
        assertRejected("PERMISSION_DENIED", TestApp.lastMessage(main));
        assertFalse(resolve("isTracking", "{}").getBoolean("isTracking"));

        // A second request in which all three permissions are granted resolves its own callback
        // and sends the start intent.
        String granted = TestApp.post(main, "ExerciseTracking", "startTracking", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        main.onRequestPermissionsResult(1001, PERMISSIONS, new int[] {0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(granted, TestApp.lastMessage(main).getString("callbackId"));
        assertTrue(TestApp.lastMessage(main).getBoolean("success"));
        assertEquals("start", shadowOf(TestApp.app()).getNextStartedService().getStringExtra("action"));
        assertTrue(resolve("isTracking", "{}").getBoolean("isTracking"));
    }

    @Test
    public void requestPermissionsForTrackingIsAnsweredByTheActivityRecognitionResult() throws Exception {
        String callbackId = TestApp.post(main, "ExerciseTracking", "requestPermissionsForTracking", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // The separate request uses code 1002 and asks only for activity recognition.
        assertEquals(1002, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1002, new String[] {Manifest.permission.ACTIVITY_RECOGNITION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = TestApp.lastMessage(main);
        assertEquals(callbackId, answer.getString("callbackId"));
        assertTrue(answer.getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void liveTrackingTurnsFixesAndStepsIntoStatsForThePage() throws Exception {
        ExerciseForegroundServiceAndroid running = startTracking();
        for (int i = 0; i < 5; i++) {
            gpsFix();
        }
        JSONObject event = TestApp.lastMessage(main);
        assertEquals("onStatsUpdate", event.getString("eventName"));
        JSONObject stats = event.getJSONObject("data");
        // After five fixes the walk has counted two gaps of about 111 m, 0.222 km, reported as
        // 0.22. The tolerance of 1e-9 shows that the distance is rounded.
        assertEquals(0.22, stats.getDouble("distance"), 1e-9);
        // The five minutes of idleFor are 300 s. 300 / 60 / 0.22 gives about 22.7 min/km, so the
        // pace counts time from the start.
        assertEquals(300.0 / 60 / 0.22, stats.getDouble("pace"), 0.01);
        assertEquals(9.0, stats.getDouble("calories"), 0.1); // 9 min/km: MET 4.5 for 2 minutes
        // Five fixes leave three points in the history.
        assertEquals(3, stats.getJSONArray("locationHistory").length());
        assertTrue(stats.getJSONArray("minuteStats").length() > 0);
        assertFalse(stats.getBoolean("isStudentMode"));
        assertTrue(stats.isNull("verificationResult"));
        // The same stats are also stored as a snapshot in exercise_prefs, which the killed-session
        // test relies on.
        assertEquals(0.22, new JSONObject(prefs().getString("exercise_snapshot", "{}")).getDouble("distance"), 1e-9);
        assertTrue(spoken().stream().anyMatch(text -> text.startsWith("您已运动")));

        steps(1000);
        steps(1100);
        // The foreground notification with id 1001 shows the distance, the 100 steps and the 05:00
        // duration from the five one-minute fixes.
        String text = shadowOf(TestApp.app().getSystemService(NotificationManager.class)).getNotification(1001)
                .extras.getCharSequence("android.text").toString();
        assertTrue(text, text.contains("距离: 0.22公里 | 步数: 100 | 时长: 05:00"));
        JSONObject current = resolve("getCurrentStats", "{}");
        // The stride is 220 m over 100 steps, which gives 2.2 m. The frequency is 100 steps over 5
        // minutes, which gives 20 per minute.
        assertEquals(2.2, current.getDouble("stepStride"), 1e-9);
        assertEquals(20.0, current.getDouble("stepFrequency"), 1e-9);

        // One second after the screen goes off, the service has a 1 × 1 view in its window
        // manager.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowWindowManagerImpl windows = Shadow.extract(running.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream()
                .anyMatch(view -> view.getLayoutParams().width == 1 && view.getLayoutParams().height == 1));
    }

    @Test
    public void countdownReachesThePageWhileVerificationIsRequired() throws Exception {
        startTracking();
        // Forcing verification makes it required at once. One second later the countdown shows 69
        // of the 70-second timeout, and it has not timed out.
        resolve("forceVerificationForDev", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject event = TestApp.lastMessage(main);
        assertEquals("onCountdownUpdate", event.getString("eventName"));
        assertEquals(69, event.getJSONObject("data").getInt("countdown"));
        assertFalse(event.getJSONObject("data").getBoolean("isTimeout"));
    }

    @Test
    public void stopTrackingReturnsTheFinalStatsAndStopsTheService() throws Exception {
        // Stopping before any start is rejected with NOT_TRACKING.
        assertRejected("NOT_TRACKING", call("stopTracking", "{}"));
        ExerciseForegroundServiceAndroid running = startTracking();
        for (int i = 0; i < 4; i++) {
            gpsFix();
        }
        JSONObject result = resolve("stopTracking", "{}");
        // Four fixes count one gap, 0.11 km, and keep two history points.
        assertEquals(0.11, result.getDouble("distance"), 1e-9);
        assertEquals(running.getStartTime(), result.getLong("startTime"));
        assertEquals(2, result.getJSONArray("locationHistory").length());

        // The stop intent is delivered by hand. The service speaks the summary, but it stops only
        // after the main looper runs its pending work.
        running.onStartCommand(shadowOf(TestApp.app()).getNextStartedService(), 0, 2);
        assertEquals("本次运动结束，总共运动0.11公里，做得很好！", shadowOf(running.tts).getLastSpokenText());
        assertFalse(shadowOf(running).isStoppedBySelf()); // not while the summary is spoken
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(running).isStoppedBySelf());
        // After the stop, the snapshot is removed, the service's stats read zero and the page no
        // longer reports tracking.
        assertFalse(prefs().contains("exercise_snapshot"));
        assertEquals(0.0, running.getCurrentStats().distance, 0);
        assertFalse(resolve("isTracking", "{}").getBoolean("isTracking"));
    }

    @Test
    public void aStartFromARecreatedPageReleasesTheEarlierWakeLock() throws Exception {
        startTracking();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // The recreated page sends a second start, and the running service receives it. The wake
        // lock taken first must be released, and after the stop the newest lock is not held
        // either.
        main = mainController.recreate().get();
        resolve("startTracking", "{}");
        deliverToService();
        assertFalse(first.isHeld());
        resolve("stopTracking", "{}");
        deliverToService();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aWalkSurvivesTurningThePhone() throws Exception {
        startTracking();
        for (int i = 0; i < 4; i++) {
            gpsFix();
        }
        // Landscape orientation with the width and height swapped is a realistic turn. assertSame
        // then shows that the activity handled the change without being recreated.
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = main.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
        mainController.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(main, mainController.get());
        // The turn saves no record, and tracking goes on. The stop still returns the 0.11 km
        // walked before the turn.
        assertEquals(0, resolve("getExerciseRecords", "{}").getJSONArray("records").length());
        assertTrue(resolve("isTracking", "{}").getBoolean("isTracking"));
        assertEquals(0.11, resolve("stopTracking", "{}").getDouble("distance"), 1e-9);
    }

    @Test
    public void mutingReachesTheServiceAndStatsHaveDefaultsWithoutOne() throws Exception {
        // With no service running, getCurrentStats still answers with zero distance, an empty
        // minuteStats list and a null verificationResult.
        JSONObject defaults = resolve("getCurrentStats", "{}");
        assertEquals(0, defaults.getDouble("distance"), 0);
        assertEquals(0, defaults.getJSONArray("minuteStats").length());
        assertTrue(defaults.isNull("verificationResult"));

        startTracking();
        // The mute setting reaches the service only through the intent it sends, so it is
        // delivered before the six fixes that would otherwise produce a progress prompt.
        resolve("setMuted", "{\"muted\": true}");
        deliverToService();
        for (int i = 0; i < 6; i++) {
            gpsFix();
        }
        assertFalse(spoken().stream().anyMatch(text -> text.startsWith("您已运动")));
    }

    @Test
    public void verificationIsForcedAnsweredOnceConfirmedAndReset() throws Exception {
        // Before any tracking starts, no verification is required.
        assertFalse(resolve("checkVerificationStatus", "{}").getBoolean("requiresVerification"));
        startTracking();
        assertTrue(resolve("forceVerificationForDev", "{}").getBoolean("enabled"));
        assertTrue(resolve("getDevForceVerificationStatus", "{}").getBoolean("enabled"));
        JSONObject status = resolve("checkVerificationStatus", "{}");
        assertTrue(status.getBoolean("requiresVerification"));
        // A forced verification has probability 1, and its review timeout is 70 s from the current
        // time.
        assertEquals(1.0, status.getDouble("verificationProb"), 0);
        assertEquals(ShadowSystem.currentTimeMillis() + 70000, resolve("getReviewTimeoutAt", "{}").getLong("timeoutAt"));

        // The first result, false with a reason, is kept. The later true result does not replace
        // it, as the stats below show.
        resolve("setVerificationRequiredNotified", "{\"timestamp\": 1700000000000}");
        resolve("setVerificationResult", "{\"result\": false, \"failureReason\": \"人脸不匹配\"}");
        resolve("setVerificationResult", "{\"result\": true}");
        resolve("confirmVerificationTimeout", "{}");
        JSONObject stats = resolve("getCurrentStats", "{}");
        assertFalse(stats.getBoolean("verificationResult"));
        assertEquals("人脸不匹配", stats.getString("verificationFailureReason"));
        assertEquals(1700000000000L, stats.getLong("verificationRequiredNotifiedAt"));
        assertTrue(stats.getBoolean("isVerificationTimeoutConfirmed"));
        // A request with no result field is rejected with INVALID_PARAMETER.
        assertRejected("INVALID_PARAMETER", call("setVerificationResult", "{}"));

        // Turning forcing off and resetting clears the requirement and the result, and sets the
        // timeout back to 0.
        resolve("forceVerificationForDev", "{\"enable\": false}");
        resolve("resetVerificationStatus", "{}");
        stats = resolve("getCurrentStats", "{}");
        assertFalse(stats.getBoolean("requiresVerification"));
        assertTrue(stats.isNull("verificationResult"));
        assertEquals(0, resolve("getReviewTimeoutAt", "{}").getLong("timeoutAt"));
    }

    @Test
    public void exerciseTypeAndPhotoAreTakenOnlyWhileTracking() throws Exception {
        // Both values are set on the running service, so they are rejected with SERVICE_NOT_FOUND
        // until tracking starts.
        assertRejected("SERVICE_NOT_FOUND", call("setExerciseType", "{\"exerciseType\": 2}"));
        assertRejected("SERVICE_NOT_FOUND", call("setVerificationPhoto", "{\"verificationPhoto\": \"p\"}"));
        startTracking();
        resolve("setExerciseType", "{\"exerciseType\": 2}");
        resolve("setVerificationPhoto", "{\"verificationPhoto\": \"data:image/jpeg;base64,AA==\"}");
        JSONObject stats = resolve("getCurrentStats", "{}");
        assertEquals(2, stats.getInt("exerciseType"));
        assertEquals("data:image/jpeg;base64,AA==", stats.getString("verificationPhoto"));
    }

    @Test
    public void exerciseTypesDefaultValidateAndReset() throws Exception {
        JSONArray defaults = resolve("getExerciseTypes", "{}").getJSONArray("types");
        // There are two default types, and the first is named 跑步.
        assertEquals(2, defaults.length());
        assertEquals("跑步", defaults.getJSONObject(0).getString("name"));

        // A custom list replaces the defaults and reads back exactly as it was given.
        String custom = "[{\"id\": 3, \"name\": \"骑行\", \"icon\": \"bike\"}]";
        resolve("setExerciseTypes", "{\"types\": " + custom + "}");
        assertEquals(new JSONArray(custom).toString(), resolve("getExerciseTypes", "{}").getJSONArray("types").toString());
        // An entry with only an id is rejected, and the list stays as it was: still one type.
        assertRejected("INVALID_PARAMETER", call("setExerciseTypes", "{\"types\": [{\"id\": 4}]}"));
        assertEquals(1, resolve("getExerciseTypes", "{}").getJSONArray("types").length());

        // Reset both returns the defaults and stores them.
        assertEquals(defaults.toString(), resolve("resetExerciseTypes", "{}").getJSONArray("types").toString());
        assertEquals(defaults.toString(), resolve("getExerciseTypes", "{}").getJSONArray("types").toString());
    }

    @Test
    public void recordsAreSavedNewestFirstDeletedAndCleared() throws Exception {
        // A record without an id gets a generated one. createdAt is a UTC ISO-8601 time with
        // milliseconds.
        JSONObject first = resolve("saveExerciseRecord", "{\"record\": {\"distance\": 1.5}}").getJSONObject("record");
        assertTrue(first.getString("createdAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        resolve("saveExerciseRecord", "{\"record\": {\"id\": \"r2\", \"distance\": 3}}");
        JSONArray records = resolve("getExerciseRecords", "{}").getJSONArray("records");
        // Records are listed newest first: r2 was saved later, so it comes ahead of the first
        // record.
        assertEquals("r2", records.getJSONObject(0).getString("id"));
        assertEquals(first.getString("id"), records.getJSONObject(1).getString("id"));

        resolve("deleteExerciseRecord", "{\"recordId\": \"r2\"}");
        records = resolve("getExerciseRecords", "{}").getJSONArray("records");
        assertEquals(1, records.length());
        assertNotEquals("r2", records.getJSONObject(0).getString("id"));
        // A delete without recordId is rejected with INVALID_PARAMETER.
        assertRejected("INVALID_PARAMETER", call("deleteExerciseRecord", "{}"));

        resolve("clearExerciseRecords", "{}");
        assertEquals(0, resolve("getExerciseRecords", "{}").getJSONArray("records").length());
    }

    @Test
    public void snapshotOfAKilledSessionBecomesTheNewestRecordWhenThePluginLoads() throws Exception {
        // A record saved before the walk shows where the recovered one is placed.
        resolve("saveExerciseRecord", "{\"record\": {\"id\": \"old\"}}");
        startTracking();
        gpsFix();
        gpsFix();
        gpsFix();
        long startTime = service.get().getStartTime();

        // The process is restarted in the middle of the walk without a stop. When the plugin
        // loads, the stored snapshot becomes a record ahead of "old", keeping the walk's
        // startTime, and the snapshot is removed.
        TestApp.freshProcess();
        Activity relaunched = TestApp.launch().get();
        JSONArray records = TestApp.resolve(relaunched, "ExerciseTracking", "getExerciseRecords", "{}")
                .getJSONArray("records");
        assertEquals(2, records.length());
        assertEquals(startTime, records.getJSONObject(0).getLong("startTime"));
        assertNull(prefs().getString("exercise_snapshot", null));
    }
}
