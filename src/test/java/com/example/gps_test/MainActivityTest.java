/*
 * Drives MainActivity under Robolectric; before each test, a fresh activity is built from the
 * launcher intent after an orientation sensor has been registered. Helpers act through the
 * shadows: satellites() pushes a GnssStatus into the location manager's shadow, and heading()
 * sends one orientation event. bar(), barHeight() and text() read back what the views then show.
 * Tests check the bars, texts, window flag and listener registrations across pause, resume and
 * recreate, the exit path, and the log lines the analytics and ad classes write.
 */
package com.example.gps_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.dratara.satellite.test.status.R;
import java.security.Permission;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int GPS = GnssStatus.CONSTELLATION_GPS;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowLocationManager gps;
    private ShadowSensorManager sensors;
    /**
     * Added to the sensor manager in start() before the activity is built, so it exists when the
     * activity registers, and heading() targets this same object.
     */
    private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(orientation);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher is MainActivity, since this intent is the one the
        // activity is started with.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable a satellite's bar shows, or 0 with no colour. */
    private int bar(int prn) {
        // Bars are found by a view id equal to the PRN (1 to 32, as the first test checks); a PRN
        // with no bar gives null and this throws.
        View bar = activity.findViewById(R.id.bars).findViewById(prn);
        // A ColorDrawable gives its ARGB colour, so a bar whose colour is set to 0 reads 0. Any
        // other drawable gives the resource id that Robolectric's shadow recorded when it was
        // loaded, which is what the tests compare with R.drawable ids.
        return bar.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) bar.getBackground()).getColor()
                : shadowOf(bar.getBackground()).getCreatedFromResId();
    }

    private int barHeight(int prn) {
        // Reads the requested layout height, not a measured one, so it shows what the activity set
        // (150 at start, the SNR after a status) without a layout pass.
        return activity.findViewById(R.id.bars).findViewById(prn).getLayoutParams().height;
    }

    /** Satellites, four numbers each: constellation, svid, snr, 1 when used in the fix. */
    private void satellites(int... s) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Takes the arguments in groups of four; for example, (GPS, 5, 38, 1, GPS, 12, 20, 0)
        // gives PRN 5 used at SNR 38 and PRN 12 unused at SNR 20. A length that is not a multiple
        // of four runs past the end.
        for (int i = 0; i < s.length; i += 4) {
            // Every satellite gets elevation 45 and azimuth 90, has ephemeris and almanac, and no
            // carrier frequency or baseband SNR, which is why each list line ends in "Azi: 90.0".
            status.addSatellite(s[i], s[i + 1], s[i + 2], 45f, 90f, true, true, s[i + 3] == 1, false, 0f, false, 0f);
        }
        // Views are read straight after this with no looper idle, so the listeners must be called
        // during this call.
        gps.simulateGnssStatus(status.build());
    }

    private String heading(float degrees) {
        // For an orientation sensor, values[0] is the azimuth in degrees; pitch and roll stay 0.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {degrees, 0, 0}).build());
        return text(R.id.compassText);
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startShowsThirtyTwoBarsKeepsScreenOnAndListensToGps() {
        LinearLayout bars = activity.findViewById(R.id.bars);
        assertEquals(32, bars.getChildCount());
        // Integer division spreads the screen width over 32 bars; for example, 320 px gives 10 px
        // each.
        int width = activity.getResources().getDisplayMetrics().widthPixels / 32;
        for (int prn = 1; prn <= 32; prn++) {
            assertEquals(prn, bars.getChildAt(prn - 1).getId());
            assertEquals(width, bars.getChildAt(prn - 1).getLayoutParams().width);
            assertEquals(150, barHeight(prn));
        }
        assertTrue(keepsScreenOn());
        assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(List.of(activity), gps.getGpsStatusListeners());
        // recreate() destroys the activity and builds a new one; the list must then hold only the
        // new instance, so the old one must unregister when it goes away.
        controller.recreate(); // as on a rotation
        assertEquals(List.of(controller.get()), gps.getGpsStatusListeners());
    }

    @Test
    public void gpsFixShowsPositionWithAltitudeLess38AndAccuracy() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.50735);
        fix.setLongitude(-0.12776);
        fix.setAltitude(120.6);
        fix.setAccuracy(4.6f);
        gps.simulateLocation(fix);
        // Runs whatever location delivery queued on the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // 120.6 less 38 is 82.6, shown as 83. Latitude and longitude keep three decimals (51.50735
        // to 51.507, -0.12776 to -0.128), and accuracy 4.6 shows as 5.
        assertEquals(" Lat: 51.507\n Long: -0.128\n Alt: 83 m", text(R.id.gpsInfo));
        assertEquals("5 m", text(R.id.accuracy));
    }

    @Test
    public void gpsSwitchedOffShowsToast() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gps Disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsStatusRedrawsBarsCountAndList() {
        // Used satellites get greenline and unused ones blueline, each bar's height equals its
        // SNR, and the count reads used/total, here 1/2.
        satellites(GPS, 5, 38, 1, GPS, 12, 20, 0);
        assertEquals(R.drawable.greenline, bar(5));
        assertEquals(38, barHeight(5));
        assertEquals(R.drawable.blueline, bar(12));
        assertEquals(20, barHeight(12));
        assertEquals("1/2", text(R.id.GPS));
        assertEquals("N: 5,Fix: true,S.N: 38.0,Azi: 90.0\nN: 12,Fix: false,S.N: 20.0,Azi: 90.0\n", text(R.id.satInfo));

        // A new status replaces the last one: bars of satellites no longer reported go back to
        // colour 0, and the count and list are rebuilt, giving 0/1.
        satellites(GPS, 7, 25, 0); // 5 and 12 are no longer reported
        assertEquals(0, bar(5));
        assertEquals(R.drawable.blueline, bar(7));
        assertEquals("0/1", text(R.id.GPS));
        assertEquals("N: 7,Fix: false,S.N: 25.0,Azi: 90.0\n", text(R.id.satInfo));
    }

    @Test
    public void prnsAbove32AreListedButNeitherCountedNorDrawn() {
        // a GLONASS satellite reaches the GpsStatus API as PRN 64 + 4 = 68
        satellites(GPS, 32, 30, 1, GnssStatus.CONSTELLATION_GLONASS, 4, 40, 1);
        // Only PRNs 1 to 32 are counted, so 68 is left out of both numbers while the list still
        // shows it; PRN 32 checks that the top bar is included.
        assertEquals("1/1", text(R.id.GPS));
        assertEquals(R.drawable.greenline, bar(32));
        assertEquals("N: 32,Fix: true,S.N: 30.0,Azi: 90.0\nN: 68,Fix: true,S.N: 40.0,Azi: 90.0\n", text(R.id.satInfo));
    }

    @Test
    public void compassShowsHeadingAndTurnsAgainstItFromTheLastTurn() {
        assertEquals("Heading: E", heading(90));
        assertEquals("Heading: S", heading(180));
        // The compass image's last rotation runs from the negated previous heading to the negated
        // new one, here -90 to -180; the private RotateAnimation fields are read by reflection.
        Object turn = activity.findViewById(R.id.comp).getAnimation();
        assertEquals(-90f, ReflectionHelpers.<Float>getField(turn, "mFromDegrees"), 0);
        assertEquals(-180f, ReflectionHelpers.<Float>getField(turn, "mToDegrees"), 0);
    }

    @Test
    public void headingSectorEdges() {
        // 300 is still W-NW while 302.6 is NW; 349 through 360 and 0 read N; and values outside 0
        // to 360 give an empty label instead of wrapping.
        Object[][] cases = {{300f, "W-NW"}, {302.6f, "NW"}, {303f, "NW"}, {349f, "N"}, {360f, "N"}, {0f, "N"},
            {361f, ""}, {-1f, ""}};
        for (Object[] c : cases) {
            assertEquals("at " + c[0], "Heading: " + c[1], heading((Float) c[0]));
        }
    }

    @Test
    public void exitClearsKeepScreenOnAndEndsWithStatus0() {
        SecurityManager before = System.getSecurityManager();
        // Makes System.exit throw with the status in its message instead of ending the test JVM.
        // checkPermission is emptied so that restoring the old manager in finally is allowed. On
        // JDK 18 and later, setSecurityManager throws unless the JVM allows a security manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String exit = null;
        try {
            activity.findViewById(R.id.exit).performClick();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("exit 0", exit);
        // Checked after the exit threw, so the activity must clear the flag before it calls
        // System.exit.
        assertFalse(keepsScreenOn());
    }

    @Test
    public void optionsMenuShowsSettingsAndHandlesIt() {
        // A PopupMenu supplies a real Menu to inflate into without an action bar; the anchor view
        // only serves its constructor.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.exit)).getMenu();
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_settings)));
    }

    @Test
    public void pauseStopsUpdatesAndResumeAsksFor1sGpsAndOrientation() {
        controller.pause();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        // After pause removed everything, resume must register GPS again with a 1000 ms interval.
        assertEquals(1000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertTrue(sensors.hasListener(activity, orientation));
    }

    @Test
    public void startAndStopAreReportedToAnalytics() {
        controller.pause().stop();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EasyTracker");
        // The EasyTracker class here logs one line per call, so index 0 is the start from setup
        // and index 1 is this stop.
        assertEquals("activityStart " + MainActivity.class.getName(), logs.get(0).msg);
        assertEquals("activityStop " + MainActivity.class.getName(), logs.get(1).msg);
    }

    @Test
    public void adBannerLoadsARequestWithTheTestDevice() {
        // The AdView class here logs the request's test devices on each load, so this shows the
        // activity loaded an ad during setup with that device id added.
        assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.contains("[YOUR_TEST_DEVICE_ID]"));
    }
}
