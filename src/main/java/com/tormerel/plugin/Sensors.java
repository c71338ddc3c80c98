/*
 * Exposes device telemetry to the web page through Cordova: sensor readings, GPS fixes, battery
 * state, memory use and CPU load. execute maps each action string to a private method. "start"
 * registers one SensorBuffer per device sensor and a LocationBuffer for GPS, resumes the CPU
 * monitor and takes a partial wake lock; "stop" undoes each of these. The listeners overwrite
 * their own JSON object on every event, and the get actions copy those objects under the same
 * lock, so callers receive the latest value and not a history. The sensor list, battery and memory
 * figures are read on demand and need no start, but initialize must run first because it obtains
 * every system service the other methods use.
 */
package com.tormerel.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every call from the page; its fields hold the services obtained in
 * initialize and the listeners that start creates and stop removes.
 */
public class Sensors extends CordovaPlugin {

    // Listeners used to track sensor change
    private List<SensorBuffer> sensorBuffers;
    private SensorManager sensorManager;  // Sensor manager
    /**
     * Filled once in initialize; start creates buffers in this order, so it also fixes the order
     * of entries returned by getSensors.
     */
    private List<Sensor> DEVICE_SENSORS; // Sensors available on the device
    private LocationManager locationManager;
    /**
     * Null until the first start, which is why stop checks it before removing updates.
     */
    private LocationBuffer locationBuffer;
    private PowerManager powerManager;
    /**
     * A partial lock keeps the CPU running with the screen off, so listeners keep receiving events
     * between start and stop.
     */
    private PowerManager.WakeLock wakeLock;
    // Rate at which to update the sensors
    private int REFRESH_RATE = 100000;
    /**
     * Passed to registerListener as the maximum batching delay in microseconds; events may be held
     * up to this long before they are delivered.
     */
    private int MAX_LATENCY = 100000;
    // Sensor
    private Sensor mSensor;

    /**
     * Kept paused except between start and stop: initialize and stop pause it, start resumes it.
     */
    private CpuMonitor cpuMonitor;

    private ActivityManager activityManager;
    private BatteryManager batteryManager;

    private CallbackContext callbackContext;

    private static final String TAG = "SENSORS";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        // Only created here; start acquires it and stop releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");

        // start sensor code
        sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorBuffers = new ArrayList<SensorBuffer>(); // create an array to hold the phone's sensors
        // Sensors are enumerated once; a sensor that appears later is not picked up until the
        // plugin is initialized again.
        DEVICE_SENSORS = sensorManager.getSensorList(Sensor.TYPE_ALL);

        locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);

        activityManager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        batteryManager = (BatteryManager) cordova.getActivity().getSystemService(Context.BATTERY_SERVICE);

        cpuMonitor = new CpuMonitor(cordova.getActivity());
        cpuMonitor.pause();

        Log.i(TAG,"initialized Sensors plugin");
    }
    //interface that all plugins must implement.
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("list")) {
            JSONArray list = this.list();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, list));
        }
        else if (action.equals("start")) {
            this.start();
        }
        else if (action.equals("setRate")) {
            try {
                // A missing or non-integer first argument makes getInt throw, which is answered
                // with JSON_EXCEPTION instead of escaping execute.
                int rate = args.getInt(0);
                this.setRate(rate);
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
        }
        else if (action.equals("stop")){
            this.stop();
        }
        else if (action.equals("getSensors")){
            Log.i(TAG,"Getting sensor");
            try {
                // Any exception, JSONException included, is reported as IO_EXCEPTION with a
                // message, and execute still returns true.
                JSONArray data = this.getSensors();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, "Failed while running getSensors"));
            }
        }
        else if (action.equals("getGeolocation")){
            Log.i(TAG,"Getting geo");
            try {
                // Before the first start there is no location listener, so synchronizing on it
                // throws and this call ends in the catch below.
                JSONObject data = this.getGeolocation();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, "Failed while running getGeolocation"));
            }
        }
        else if (action.equals("getBattery")){
            Log.i(TAG,"Getting battery");
            try {
                JSONObject data = this.getBattery();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, "Failed while running getBattery"));
            }
        }
        else if (action.equals("getMemory")){
            Log.i(TAG,"Getting memory");
            try {
                JSONObject data = this.getMemory();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, "Failed while running getMemory"));
            }
        }


        else return false;
        // Every recognized action returns true; start and stop send no result through the
        // callback, and setRate sends one only when its argument cannot be read.
        return true;
    }

    /* Get the list of sensors on the device:
      - Name,
      - Type,
      - Type as int,
      - Vendor,
      - Version,
      - Min delay,
      - Resolution
     */
    private JSONArray list() throws JSONException {
        // Each getter is guarded by NoSuchMethodError, so on an API level that lacks one method
        // that key becomes an empty string and the rest of the entry is still filled.
        JSONArray sensorList = new JSONArray();
        for(Sensor s:DEVICE_SENSORS){
            JSONObject sens = new JSONObject();
            try{ sens.put("name", s.getName()); }
            catch(NoSuchMethodError e){ sens.put("name", ""); }
            try{ sens.put("type", s.getStringType()); }
            catch(NoSuchMethodError e){ sens.put("type", ""); }
            try{ sens.put("typeInt", s.getType()); }
            catch(NoSuchMethodError e){ sens.put("typeInt", ""); }
            try{ sens.put("vendor", s.getVendor()); }
            catch(NoSuchMethodError e){ sens.put("vendor", ""); }
            try{ sens.put("version", s.getVersion()); }
            catch(NoSuchMethodError e){ sens.put("version", ""); }
            try{ sens.put("minDelay", s.getMinDelay()); }
            catch(NoSuchMethodError e){ sens.put("minDelay", ""); }
            try{ sens.put("resolution", s.getResolution()); }
            catch(NoSuchMethodError e){ sens.put("resolution", ""); }
            sensorList.put(sens);
        }
        return sensorList;
    }

    /*
      - Start sensor polling
      - Start GPS polling
    */
    private void start() {
        // Stopping first removes listeners from an earlier start, so calling start twice does not
        // leave two listeners per sensor.
        this.stop();
        sensorBuffers = new ArrayList<SensorBuffer>();
        for(Sensor s: DEVICE_SENSORS){
            SensorBuffer sb = new SensorBuffer();
            // REFRESH_RATE is read only here, so a setRate call takes effect on the next start;
            // the default of 100000 µs asks for about ten readings per second.
            sensorManager.registerListener(sb, s, REFRESH_RATE, MAX_LATENCY);
            sensorBuffers.add(sb);
        }
        Log.i(TAG,"Started listening to sensors");

        Log.i(TAG,"Number of sensor buffers: "+sensorBuffers.size());

        /* LOCATION PROVIDER */
        locationBuffer = new LocationBuffer();
        // Minimum time between updates (in milliseconds, so REFRESH_RATE / 1000) and a minimum distance of 5 m
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REFRESH_RATE / 1000, 5.0f, locationBuffer);

        cpuMonitor.resume();

        // Taken last, after every listener is registered, and released by stop or onDestroy.
        wakeLock.acquire();
    }

    //Set rate (in micro seconds)
    private void setRate(int rate) {
        // Only stores the value; with setRate(50000) and a new start, sensors are sampled every 50
        // ms and GPS updates are allowed every 50 ms.
        REFRESH_RATE = rate;
    }

    private JSONArray getSensors() throws JSONException {
        // Create JSON array from the sensor buffers
        JSONArray data = new JSONArray();
        // Entries follow the order of DEVICE_SENSORS. A sensor that has not reported yet gives an
        // empty object.
        // Each reading is copied under its listener's lock, so no event changes it while it is read.
        for(SensorBuffer sb:sensorBuffers){
            synchronized (sb) {
                data.put(new JSONObject(sb.data.toString()));
            }
        }
        return data;
    }

    private JSONObject getGeolocation() throws JSONException {
        // A copy of the latest fix, taken under the listener's lock so that no fix arrives half-way.
        synchronized (locationBuffer) {
            return new JSONObject(locationBuffer.data.toString());
        }
    }

    private JSONObject getBattery() throws JSONException {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing has to be unregistered afterwards.
        Intent batteryStatus = webView.getContext().registerReceiver(null, ifilter);

        JSONObject data = new JSONObject();

        data.put("temperature", null);
        data.put("percent", null);
        data.put("status", null);
        data.put("source", null);
        data.put("voltage", null);
        data.put("technology", null);
        data.put("current", null);

        try {
            // BATTERY_PROPERTY_CURRENT_NOW is in microamperes; where getLongProperty does not
            // exist, the NoSuchMethodError branch reads a sysfs file instead, and if that also
            // fails the key is simply not updated.
            data.put("current", batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        }
        catch (NoSuchMethodError e){
            Log.e(TAG,e.getMessage());
            try {
                // The file value is passed through undivided, so it carries whatever units that
                // file uses.
                data.put("current", getValueFromFile());
            } catch (Exception ee) {
                Log.e(TAG, ee.getMessage());
            }
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Gives a fraction, not a percentage: level 45 with scale 100 gives 0.45.
        float percent = (float) level / scale;

        // The temperature extra is in tenths of a degree Celsius, so 312 becomes 31.2.
        data.put("temperature", batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f);
        data.put("percent", percent);
        // Status and plug source stay as raw BatteryManager constants, or -1 when the extra is
        // absent.
        data.put("status", batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        data.put("source", batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        // The voltage extra is in millivolts, so 3850 becomes 3.85.
        data.put("voltage", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) / 1000f);
        data.put("technology", batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));

        return data;
    }
    /**
     * Checks three sysfs paths in a fixed order and reads only the first that exists, even if its
     * content cannot be parsed; null when none exist.
     */
    private Long getValueFromFile() {
        Long result = null;
        File f;

        f = new File("/sys/class/power_supply/battery/current_max");
        if (f.exists()) {
            result = readValue(f, false);
        } else {
            f = new File("/sys/class/power_supply/battery/batt_current_now");
            if (f.exists()) {
                result = readValue(f, false);
            } else {
                f = new File("/sys/class/power_supply/battery/batt_current_adc");
                if (f.exists()) {
                    result = readValue(f, false);
                }
            }
        }

        return result;
    }

    /**
     * Reads only the first line and parses it as a long. A read error is logged and leaves
     * fullValue null, and text that is not an integer gives null, so callers get either a number
     * or null.
     */
    private Long readValue(File f, boolean doDivide) {
        Long result = null;
        String fullValue = null;
        FileInputStream devFile = null;
        InputStreamReader devFileIS = null;
        BufferedReader devFileBR = null;


        try {
            devFile = new FileInputStream(f);
            devFileIS = new InputStreamReader(devFile);
            devFileBR = new BufferedReader(devFileIS);

            fullValue = devFileBR.readLine();

            devFileBR.close();
            devFileBR = null;
            devFileIS.close();
            devFileIS = null;
            devFile.close();
            devFile = null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }

        if (fullValue != null) {
            try {
                result = Long.parseLong(fullValue);
            } catch (NumberFormatException ex) {
                Log.e(TAG, ex.getMessage());
                result = null;
            }

            // With doDivide set, 1500000 becomes 1500; both callers here pass false.
            if (doDivide && result != null) { result = result / 1000; }
        }

        return result;
    }


    /**
     * Combines CPU figures from cpuMonitor with system-wide memory from ActivityManager into one
     * object.
     */
    private JSONObject getMemory() throws JSONException {
        JSONObject data = new JSONObject();
        Log.i(TAG,"Sampling CPU utilization");
        try {
            data.put("cpuCurrent", cpuMonitor.getCpuUsageCurrent());
            data.put("cpuAverage", cpuMonitor.getCpuUsageAverage());
        } catch(JSONException e) {
            Log.e(TAG, "Failed on cpuMonitor");
            data.put("cpuCurrent", null);
            data.put("cpuAverage", null);
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Used memory is total minus available: totalMem 4000000000 and availMem 1000000000 give
        // active 3000000000 and percent 0.75, again a fraction.
        long active = mi.totalMem - mi.availMem;
        float percent = (float)active / mi.totalMem;
        data.put("active", active);
        data.put("total", mi.totalMem);
        data.put("percent", percent);
        return data;
    }

    /*
      - Stop sensor polling
      - Stop GPS polling
    */
    private void stop() {

        // Before any start this is the empty list made in initialize, so nothing is unregistered.
        for(SensorBuffer sb:sensorBuffers){
            sensorManager.unregisterListener(sb);
        }
        Log.i(TAG,"Stopped listening to sensors");
        
        // Stop listening to the GPS
        if (locationBuffer != null) {
            locationManager.removeUpdates(locationBuffer);
        }

        // Stop monitoring the cpu
        if (cpuMonitor != null){
            // Paused here so that CPU sampling runs only while listening is active.
            cpuMonitor.pause();
        }

        // Release wakelock on process
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    // The page or app goes away without a stop call: release what start took
    @Override
    public void onDestroy() {
        this.stop();
    }

    // Keeps the latest reading of one sensor
    private class SensorBuffer implements SensorEventListener {

        /**
         * Replaced field by field on each event; readers must hold this buffer's monitor, as
         * getSensors does, because onSensorChanged is synchronized on the same object.
         */
        public JSONObject data;
        private static final String TAG = "SENSORS";

        public SensorBuffer(){
            this.data = new JSONObject();
        }
        /**
         * Accuracy changes are not handled separately; each event's accuracy is stored by
         * onSensorChanged.
         */
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy){
        }

        /**
         * Stores the latest event only, so readings that arrive between two getSensors calls are
         * overwritten. timeChanged is wall-clock milliseconds at delivery, not the event's own
         * timestamp.
         */
        @Override
        public final synchronized void onSensorChanged(SensorEvent event) {
            try{
                // The number of values depends on the sensor type (three for an accelerometer, for
                // example), so every entry is copied in order.
                JSONArray value = new JSONArray();
                for(int i=0;i<event.values.length;i++){
                    value.put(event.values[i]);
                }
                data.put("value",value);
                data.put("timeChanged",System.currentTimeMillis());
                data.put("name", event.sensor.getName());
                data.put("typeInt", event.sensor.getType());
                data.put("accuracy", event.accuracy);
            }
            catch(JSONException e){
                Log.w(TAG, "error in json object");
            }
        }
    }

    // Same principle as SensorBuffer, but referring to location
    private class LocationBuffer implements LocationListener {

        /**
         * Guarded by this listener's monitor, like SensorBuffer.data, and copied by
         * getGeolocation.
         */
        public JSONObject data;
        private static final String TAG = "SENSORS";

        public LocationBuffer(){
            this.data = new JSONObject();
            this.set("timeChanged",null);
            this.set("latitude",null);
            this.set("longitude",null);
            this.set("altitude",null);
            this.set("accuracy",null);
            this.set("bearing",null);
            this.set("speed",null);
        }

        /**
         * Synchronized with the copy in getGeolocation, so a reader never sees fields from two
         * different fixes. Optional fields are cleared when a fix lacks them, so values from an
         * earlier fix never carry over.
         */
        @Override
        public synchronized void onLocationChanged(Location location) {
            this.set("timeChanged",System.currentTimeMillis());
            this.set("latitude",location.getLatitude());
            this.set("longitude",location.getLongitude());
            if(location.hasAltitude()){ this.set("altitude",location.getAltitude()); }
            else { this.set("altitude",null); }
            if(location.hasAccuracy()){ this.set("accuracy",location.getAccuracy()); }
            else { this.set("accuracy",null); }
            if(location.hasBearing()){ this.set("bearing",location.getBearing()); }
            else { this.set("bearing",null); }
            if(location.hasSpeed()){ this.set("speed",location.getSpeed()); }
            else { this.set("speed",null); }

            Log.i(TAG,"location changed");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
        /**
         * Wraps put so that a JSONException, such as one for a NaN or infinite double, is logged
         * and the key keeps its previous value instead of aborting the whole update.
         */
        private void set(String key, Object val){
            try {
                this.data.put(key, val);
            } catch (JSONException e){
                Log.e(TAG, "Invalid JSON string for val: " + key);
            }
        }
    }
}
