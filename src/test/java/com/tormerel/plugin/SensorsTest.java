/*
 * Runs the Sensors plugin through Cordova's real plugin path under Robolectric, so every action is
 * dispatched from a raw JSON argument string and answered through the web view. setUp registers
 * two shadow sensors and fixed memory figures, builds the web view from plugin.xml, and keeps its
 * plugin manager. Each test calls exec and reads back whatever result the plugin sent for that
 * call. Helpers feed sensor events and GPS fixes, and advance the main looper so that queued
 * callbacks and CPU samples run before the next action is read.
 */
package com.tormerel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Runs the plugin as Cordova does: plugin.xml's feature, Cordova's PluginManager, results from sendPluginResult
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    private Activity activity;
    private CordovaWebViewImpl webView;
    private PluginManager pluginManager;
    /**
     * Results keyed by callback id; a call that sends no result leaves its id absent, so exec
     * returns null for it.
     */
    private final Map<String, PluginResult> results = new HashMap<>();
    /**
     * Numbering each call keeps callback ids unique, so a later exec can never read back an
     * earlier call's result.
     */
    private int calls = 0;
    private Sensor accelerometer;
    private Sensor gyroscope;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Accel");
        // This value and the name set above are what listDescribesEachSensor expects to see copied
        // into the list entry.
        shadowOf(accelerometer).setMinDelay(10000);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager()).addSensor(accelerometer);
        shadowOf(sensorManager()).addSensor(gyroscope);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With 4000 total and 1000 available, getMemory should report active 3000 and percent
        // 0.75.
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        // The override records each result before passing it on, so Cordova's normal delivery
        // still runs after the capture.
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, config.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
                super.sendPluginResult(result, callbackId);
            }
        };
        // Init creates plugins from plugin.xml's entries; this is how the Sensors plugin comes to
        // hold this very web view.
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    private SensorManager sensorManager() {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Ids run Sensors1, Sensors2 and so on; the result is read right after exec, so only results
     * sent during exec are seen.
     */
    private PluginResult exec(String action, String rawArgs) {
        String callbackId = "Sensors" + (++calls);
        pluginManager.exec("Sensors", action, callbackId, rawArgs);
        return results.get(callbackId);
    }

    private JSONObject execObject(String action) throws Exception {
        PluginResult result = exec(action, "[]");
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private JSONArray getSensors() throws Exception {
        return new JSONArray(exec("getSensors", "[]").getMessage());
    }

    private void sendEvent(Sensor sensor, float... values) {
        // Accuracy 3 is what the getSensors test expects back in the reading.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setAccuracy(3).build(), sensor);
    }

    /**
     * A full stop means the wake lock is released and no sensor or location listener is left
     * registered.
     */
    private void assertStopped() {
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    // A fix one second after the last; with altitude 0 it has none
    private void sendFix(double latitude, double longitude, double altitude) {
        // Moving the looper clock one second apart gives each fix a later time than the one
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Zero skips setAltitude, so the fix has no altitude at all instead of an altitude of 0.
        if (altitude != 0) fix.setAltitude(altitude);
        fix.setAccuracy(4f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        // Runs the queued location callback so the plugin holds the fix before the next action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Real time passes, then the main looper runs the next CPU sample
    private void nextCpuSample() throws InterruptedException {
        // Real time must pass so the /proc/stat counters can grow; CpuMonitor only records a
        // sample when the total has increased.
        Thread.sleep(200);
        // 1100 ms covers the 1000 ms sample interval, so exactly one posted sample runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void cordovaCreatesAndInitializesThePluginFromPluginXml() {
        Sensors plugin = (Sensors) pluginManager.getPlugin("Sensors");
        // Same instance, proving Cordova initialized the plugin with this web view rather than
        // another.
        assertSame(webView, plugin.webView);
    }

    @Test
    public void listDescribesEachSensor() throws Exception {
        JSONArray list = new JSONArray(exec("list", "[]").getMessage());
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals("Accel", first.getString("name"));
        assertEquals(Sensor.STRING_TYPE_ACCELEROMETER, first.getString("type"));
        assertEquals(Sensor.TYPE_ACCELEROMETER, first.getInt("typeInt"));
        assertEquals(10000, first.getInt("minDelay"));
        assertTrue(first.has("version") && first.has("resolution"));
        assertEquals(Sensor.TYPE_GYROSCOPE, list.getJSONObject(1).getInt("typeInt"));
    }

    @Test
    public void getSensorsGivesTheLatestReadingOfEachSensorInListOrder() throws Exception {
        exec("start", "[]");
        // Before any event each sensor still has an entry, empty, in list order.
        assertEquals("[{},{}]", getSensors().toString());
        sendEvent(gyroscope, 0.5f, 0.25f, 0f);
        sendEvent(accelerometer, 1f, 2f, 3f);
        // A second accelerometer event replaces the first rather than adding to it.
        sendEvent(accelerometer, 4f, 5f, 6f);
        JSONArray data = getSensors();
        JSONObject accel = data.getJSONObject(0);
        assertEquals("[4,5,6]", accel.getJSONArray("value").toString());
        assertEquals("Accel", accel.getString("name"));
        assertEquals(Sensor.TYPE_ACCELEROMETER, accel.getInt("typeInt"));
        assertEquals(3, accel.getInt("accuracy"));
        assertTrue(accel.getLong("timeChanged") > 0);
        // The gyroscope reading sits at index 1 although its event came first: order follows the
        // sensor list, not arrival.
        assertEquals(0.25, data.getJSONObject(1).getJSONArray("value").getDouble(1), 0);
    }

    @Test
    public void aReadingWithNaNIsDroppedAndThePreviousStays() throws Exception {
        exec("start", "[]");
        sendEvent(accelerometer, 1f, 2f, 3f);
        // One NaN value drops the whole reading, so the earlier 1, 2, 3 remain.
        sendEvent(accelerometer, 4f, Float.NaN, 6f);
        assertEquals("[1,2,3]", getSensors().getJSONObject(0).getJSONArray("value").toString());
    }

    @Test
    public void getGeolocationFollowsTheLatestFix() throws Exception {
        exec("start", "[]");
        sendFix(1, 2, 120);
        assertEquals(120, execObject("getGeolocation").getDouble("altitude"), 0);
        sendFix(3, 4, 0);
        JSONObject location = execObject("getGeolocation");
        assertEquals(3, location.getDouble("latitude"), 0);
        assertEquals(4, location.getDouble("longitude"), 0);
        assertEquals(4, location.getDouble("accuracy"), 0);
        assertTrue(location.getLong("timeChanged") > 0);
        assertFalse(location.has("altitude") || location.has("bearing") || location.has("speed"));
    }

    @Test
    public void getGeolocationBeforeStartFails() {
        PluginResult result = exec("getGeolocation", "[]");
        // Before start there is no fix to report, and the plugin answers with an IO_EXCEPTION
        // status and this message.
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal(), result.getStatus());
        assertEquals("Failed while running getGeolocation", result.getStrMessage());
    }

    @Test
    public void setRateIsUsedFromTheNextStart() throws Exception {
        // setRate sends no result, so exec returns null.
        assertEquals(null, exec("setRate", "[5000000]"));
        exec("start", "[]");
        sendFix(1, 2, 0);
        sendFix(3, 4, 0);
        // With the rate set to 5000000, the second fix, one second later, does not replace the
        // first, so latitude stays 1.
        assertEquals(1, execObject("getGeolocation").optDouble("latitude"), 0);
    }

    @Test
    public void setRateWithANonNumberIsAJsonException() {
        // A non-numeric argument to setRate yields JSON_EXCEPTION rather than a plugin failure.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("setRate", "[\"fast\"]").getStatus());
    }

    @Test
    public void stopUnregistersSensorsAndGpsPausesTheCpuMonitorAndReleasesTheWakeLock() throws Exception {
        exec("start", "[]");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The monitor samples once on start and again here, so getMemory has CPU values to
        // compare.
        nextCpuSample();
        JSONObject before = execObject("getMemory");
        // Like setRate, stop answers with no result.
        assertEquals(null, exec("stop", "[]"));
        assertStopped();
        // Two more sample periods pass; with the monitor paused, neither the current nor the
        // average value may change.
        nextCpuSample();
        nextCpuSample();
        JSONObject after = execObject("getMemory");
        assertEquals(before.getDouble("cpuCurrent"), after.getDouble("cpuCurrent"), 0);
        assertEquals(before.getDouble("cpuAverage"), after.getDouble("cpuAverage"), 0);
    }

    @Test
    public void destroyingThePluginAfterStartStopsItAsStopDoes() {
        exec("start", "[]");
        // Destroying through the plugin manager must leave the same state as calling stop.
        pluginManager.onDestroy();
        assertStopped();
    }

    @Test
    public void getBatteryReadsTheBatteryBroadcastAndCurrent() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // A sticky broadcast is what a registration for ACTION_BATTERY_CHANGED returns at once, so
        // getBattery can read it without waiting.
        activity.sendStickyBroadcast(battery);
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250000);
        JSONObject data = execObject("getBattery");
        // 305 in tenths of a degree gives 30.5; level 45 over scale 100 gives 0.45.
        assertEquals(30.5, data.getDouble("temperature"), 1e-6);
        assertEquals(0.45, data.getDouble("percent"), 1e-6);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, data.getInt("status"));
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, data.getInt("source"));
        // 3850 in the broadcast is reported as 3.85.
        assertEquals(3.85, data.getDouble("voltage"), 1e-6);
        assertEquals("Li-ion", data.getString("technology"));
        // The current is passed through as read, sign included.
        assertEquals(-250000, data.getLong("current"));
    }

    @Test
    public void getMemoryGivesMemoryAndTheCpuLoadSinceStart() throws Exception {
        JSONObject data = execObject("getMemory");
        assertEquals(3000, data.getLong("active"));
        assertEquals(4000, data.getLong("total"));
        assertEquals(0.75, data.getDouble("percent"), 1e-6);
        // Before start there is no CPU sample, so neither CPU key is present.
        assertFalse(data.has("cpuCurrent") || data.has("cpuAverage"));

        exec("start", "[]");
        // The start sample plus one more are needed before a current value exists; the second call
        // gives the average a further sample.
        nextCpuSample();
        nextCpuSample();
        data = execObject("getMemory");
        for (String key : new String[] {"cpuCurrent", "cpuAverage"}) {
            double load = data.getDouble(key);
            // Both loads are shares of the interval's total ticks, so they must lie between 0 and
            // 1.
            assertTrue(key + " " + load, load >= 0 && load <= 1);
        }
    }

    @Test
    public void anUnknownActionIsInvalid() {
        // An action the plugin does not handle comes back as INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("reboot", "[]").getStatus());
    }
}
