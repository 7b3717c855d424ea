/*
 * Tests the rules of ExerciseForegroundServiceAndroid directly on a created service, with no page
 * involved: the verification probability by distance and pace, the MET by pace, and the duration
 * format. Each helper first resets the service state it reads. It then sets the shared pace or the
 * random source and calls one service method, so tests and calls within a test do not leak state
 * into each other.
 */
package cc.fss.walking.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import cc.fss.health.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.util.Random;

/** The rules live tracking rests on, where the tracking tests don't already reach them. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRulesTest {
    private ExerciseForegroundServiceAndroid service;

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        service = Robolectric.buildService(ExerciseForegroundServiceAndroid.class).create().get();
    }

    /**
     * This Random always returns value from nextDouble, so the test decides whether a probability
     * check fires.
     */
    private static Random draws(double value) {
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    private double probabilityAt(double kilometres, double minutesPerKm) {
        service.resetVerificationState();
        // The pace is set directly on the service, so no fixes are needed to reach a pace band.
        service.currentPace.set(minutesPerKm);
        // A draw of 0.9999999 is above every probability below 1, so for those bands the check
        // only computes and stores the probability.
        service.random = draws(0.9999999);
        service.checkStudentVerification(kilometres);
        return service.getCurrentVerificationProb();
    }

    @Test
    public void verificationProbabilityFollowsTheDistanceBandsAtAPlausiblePace() {
        assertEquals(0.005, probabilityAt(0.3, 8), 1e-9);
        assertEquals(0.01, probabilityAt(0.7, 8), 1e-9);
        assertEquals(0.02, probabilityAt(1.1, 8), 1e-9);
        // Between 1.2 and 1.8 km the probability rises linearly from 0.02 to 1. For example, 1.35
        // km is 0.15 of the 0.6 km span, a quarter, which gives 0.02 + 0.98 × 0.25 = 0.265.
        // Likewise, 1.65 km gives three quarters.
        assertEquals(0.02 + 0.98 * 0.25, probabilityAt(1.35, 8), 1e-9);
        assertEquals(0.02 + 0.98 * 0.75, probabilityAt(1.65, 8), 1e-9);
        assertEquals(1.0, probabilityAt(1.8, 8), 0);
        // A pace faster than 3 or slower than 15 min/km gives 0 even at a distance where a
        // plausible pace gives 1.
        assertEquals(0.0, probabilityAt(1.8, 2.9), 0);
        assertEquals(0.0, probabilityAt(1.8, 15.1), 0);

        service.resetVerificationState();
        service.currentPace.set(8.0);
        // A draw of 0.001 is below the 0.005 band at 0.3 km, so verification becomes required,
        // with a timeout 70 s after the current time.
        service.random = draws(0.001);
        service.checkStudentVerification(0.3);
        assertTrue(service.isVerificationRequired());
        assertEquals(ShadowSystem.currentTimeMillis() + 70000, service.getVerificationTimeoutAt());
    }

    /** MET from the pace of two fixes: calories are MET x 60 x hours. */
    private double metAtPace(double minutesPerKm) {
        service.resetStats();
        service.random = draws(0.9999999);
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(30.0);
        first.setLongitude(120.0);
        Location second = new Location(first);
        second.setLatitude(30.001);
        // About 111 m times the pace gives the minutes the second fix must be stamped with. The
        // first fix keeps time 0, so the service measures exactly the requested pace.
        double minutes = minutesPerKm * first.distanceTo(second) / 1000;
        second.setTime(Math.round(minutes * 60000));
        // The first fix goes in three times, so that the single move from first to second is the
        // one the service measures.
        for (Location fix : new Location[] {first, first, first, second}) {
            service.updateLocation(fix);
        }
        // Calories are MET × 60 × hours, which equals MET × minutes, so dividing by the minutes
        // recovers the MET. For example, 2 minutes at 9 min/km give 9 calories, so the MET is 4.5.
        return service.totalCalories.get() / minutes;
    }

    @Test
    public void slowerPacesBurnFewerMets() {
        // Slower paces map to lower MET bands: 13 min/km gives 2.5, rising step by step to 9.0 at
        // 4 min/km.
        assertEquals(2.5, metAtPace(13), 0.01);
        assertEquals(3.5, metAtPace(11), 0.01);
        assertEquals(4.5, metAtPace(9), 0.01);
        assertEquals(6.5, metAtPace(7), 0.01);
        assertEquals(7.5, metAtPace(5.5), 0.01);
        assertEquals(9.0, metAtPace(4), 0.01);
    }

    @Test
    public void durationsOfAnHourOrMoreShowHours() {
        // 3725.9 s is 1 h 2 min 5.9 s. The fraction is dropped, not rounded, which gives 01:02:05.
        assertEquals("01:02:05", service.formatDuration(3725.9));
    }
}
