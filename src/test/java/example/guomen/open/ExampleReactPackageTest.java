/*
 * Tests the package end to end under Robolectric. Each test gets a fresh context whose event
 * emitter records names and payloads, a LockService serving keys.json, and locks advertised from
 * locks.json. Unlock tests call the first module and read the events, while push tests call the
 * second and read the promise results. Lock.serve must be called for a lock to answer, and the
 * main looper is idled when a timeout is wanted.
 */
package example.guomen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.evvoro.slocksdk.ble.UnlockTool2;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sun.net.httpserver.HttpServer;

import example.guomen.push.AliPushModul;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.Lock;
import standin.LockService;

@RunWith(RobolectricTestRunner.class)
public class ExampleReactPackageTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Keeps only the last payload for each event name.
     */
    private final Map<String, WritableMap> payloads = new HashMap<>();
    /**
     * Resolved values and rejection codes share this list, e.g. [acc-1, acc-1, INVALID_STATE].
     */
    private final List<Object> results = new ArrayList<>();
    private final Promise promise = new Promise() {
        public void resolve(Object value) {
            results.add(value);
        }

        public void reject(String code, String message) {
            results.add(code);
        }
    };
    private ReactApplicationContext context;
    private List<NativeModule> modules;
    private OpenModul unlock;
    private AliPushModul push;
    private HttpServer service;
    private Lock[] locks;

    @Before
    public void setUp() throws Exception {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.registerJSModule(RCTDeviceEventEmitter.class, (event, data) -> {
            events.add(event);
            payloads.put(event, (WritableMap) data);
        });
        modules = new ExampleReactPackage().createNativeModules(context);
        unlock = (OpenModul) modules.get(0);
        push = (AliPushModul) modules.get(1);
        service = LockService.start("stubs/keys.json");
        locks = Lock.advertise("stubs/locks.json");
    }

    @After
    public void tearDown() {
        // Stopped after each test, since setUp starts a new one.
        service.stop(0);
    }

    private void register(String userId) {
        unlock.registerAppWithUrl(LockService.url(service), userId, promise);
    }

    @Test
    public void packageRegistersModulesViewAndEmitsToTheHost() {
        // setUp casts modules by index, so this order is required.
        assertEquals("AppUnlockModule AliPushModul AdModul",
                modules.get(0).getName() + " " + modules.get(1).getName() + " " + modules.get(2).getName());
        List<ViewManager> managers = new ExampleReactPackage().createViewManagers(context);
        assertEquals(1, managers.size());
        // The single view manager creates a plain FrameLayout.
        assertTrue(managers.get(0).createView(new ThemedReactContext(context, context)) instanceof FrameLayout);

        // The static emit reaches the emitter registered in setUp.
        AliPushModul.sendTransMisson("pushArrived", new WritableNativeMap());
        assertEquals("[pushArrived]", events.toString());
    }

    @Test
    public void registerHoldsTheUsersKeysAndAnUnknownUserHasNone() {
        register("alice");
        unlock.unlockTheDevice("Slock001");
        Lock.serve(locks);
        assertEquals("[unlockDoneSucceeded]", events.toString());
        // Slock001 is alice's key named Front door.
        assertEquals("Front door", payloads.get("unlockDoneSucceeded").getString("deviceName"));

        // Registering again replaces the keys, so the unknown user has none and Slock001 fails.
        register("nobody");
        unlock.unlockTheDevice("Slock001");
        assertEquals("unlockDoneFailed", events.get(1));
    }

    @Test
    public void matchInfoDecidesABoundKey() {
        register("alice");
        unlock.unlockTheDevice("Slock002");
        // A bound key fails on match info before Bluetooth is used.
        assertEquals("[infoMatchErr]", events.toString());

        unlock.initMatchInfo("alice", "sim-1");
        unlock.unlockTheDevice("Slock002");
        Lock.serve(locks);
        // With alice and sim-1 the key opens, and this lock reports a battery under 20.
        assertEquals("[infoMatchErr, unlockDoneSucceeded, batteryLowAlert]", events.toString());
    }

    @Test
    public void startUnlockingFindsLocksThenOpensTheNamedOrNearest() {
        register("alice");
        unlock.initMatchInfo("alice", "sim-1");
        // null picks the nearest lock that alice holds a key for, so Back gate wins as the
        // strongest keyed signal. foundDevices must leave out Headphones.
        unlock.startUnlocking(null);
        Lock.serve(locks);
        assertEquals("[foundDevices, unlockDoneSucceeded, batteryLowAlert]", events.toString());
        String devices = payloads.get("foundDevices").getString("devices");
        assertTrue(devices.contains("Front door") && devices.contains("Back gate"));
        assertFalse(devices.contains("Headphones"));
        assertEquals("Back gate", payloads.get("unlockDoneSucceeded").getString("deviceName"));

        // A name matches the key's deviceName, not its deviceId.
        unlock.startUnlocking("Front door");
        Lock.serve(locks);
        assertEquals("Front door", payloads.get("unlockDoneSucceeded").getString("deviceName"));
    }

    @Test
    public void unlockTheDeviceReportsEachOutcome() {
        register("bob");
        // Each of bob's keys here trips one check, giving the first six events in this order.
        for (String deviceId : new String[] {"Slock003", "Slock004", "Slock005", "Slock006", "Slock007", "Slock009"}) {
            unlock.unlockTheDevice(deviceId);
        }
        unlock.unlockTheDevice("Slock001");
        // The lock answers bob's key, and the result is unlockDoneFailed.
        Lock.serve(locks);
        unlock.unlockTheDevice("Slock001");
        // Nothing serves the lock this time, so idling past a possible rescan and the unlock
        // timeout yields unlockTimeout.
        ShadowLooper.idleMainLooper(UnlockTool2.SCAN_MS + UnlockTool2.UNLOCK_MS, TimeUnit.MILLISECONDS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, startUnlocking stops at bleIsNotReady.
        unlock.startUnlocking("");
        assertEquals("[ekeyIsUnavailable, ekeyIsBeforeEffectTime, ekeyIsAfterEffectTime, timeError, unlockDoneFailed,"
                + " unlockDoneFailed, unlockDoneFailed, unlockTimeout, bleIsNotReady]", events.toString());
    }

    @Test
    public void clearUserKeysMakesUnlocksFail() {
        register("alice");
        unlock.clearUserKeys();
        unlock.unlockTheDevice("Slock001");
        assertEquals("[unlockDoneFailed]", events.toString());
        // The failure reason is carried in the payload's msg field.
        assertEquals("no key", payloads.get("unlockDoneFailed").getString("msg"));
    }

    @Test
    public void isBleGpsReportsBothStates() {
        register("alice");
        // Both registration calls resolve with null.
        unlock.registerApp("alice", promise);
        // 3 is LOCATION_MODE_HIGH_ACCURACY and 0 is LOCATION_MODE_OFF.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        unlock.isBleGps(promise);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        unlock.isBleGps(promise);
        // Each isBleGps result is a map with isBle and isGPS.
        assertEquals("[null, null, {isBle=true, isGPS=true}, {isBle=false, isGPS=false}]", results.toString());
    }

    @Test
    public void accountBindsOnceAndUnbindingNothingRejects() {
        push.bindAccount("acc-1", promise);
        push.unBindAccount(promise);
        push.unBindAccount(promise);
        // Unbinding twice: the second call has no account and is rejected.
        assertEquals("[acc-1, acc-1, INVALID_STATE]", results.toString());
    }

    @Test
    public void tagsAndAliases() {
        // ReadableArray is built from a lambda that returns the list.
        ReadableArray a = () -> new ArrayList<>(List.of("a"));
        push.bindTag(1, () -> new ArrayList<>(List.of("a", "b")), null, promise);
        push.unbindTag(1, a, null, promise);
        push.unbindTag(1, a, null, promise);
        push.addAlias("al", promise);
        push.removeAlias("al", promise);
        push.removeAlias("al", promise);
        // Trace: bind adds a and b, the first unbind leaves b, and the second removes nothing and
        // is rejected. Aliases go the same way, from [al] to [] to rejected.
        assertEquals("[[a, b], [b], INVALID_STATE, [al], [], INVALID_STATE]", results.toString());
    }

    @Test
    public void phoneNumber() {
        push.bindPhoneNumber("13800000000", promise);
        push.unbindPhoneNumber(promise);
        push.unbindPhoneNumber(promise);
        assertEquals("[13800000000, 13800000000, INVALID_STATE]", results.toString());
    }

    @Test
    public void doNotDisturb() {
        push.setDoNotDisturb(22, 0, 7, 30, promise);
        // Only setDoNotDisturb records a result; closing records nothing.
        push.closeDoNotDisturbMode();
        assertEquals("[22:00-07:30]", results.toString());
    }

    @Test
    public void notificationSoundGoesOnChannelOne() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Before channel "1" exists the call must not fail; after the channel is created it sets
        // that channel's sound.
        push.setNotificationSoundFilePath("ding");
        manager.createNotificationChannel(new NotificationChannel("1", "push", NotificationManager.IMPORTANCE_DEFAULT));
        push.setNotificationSoundFilePath("ding");
        assertEquals("android.resource://" + context.getPackageName() + "/0",
                manager.getNotificationChannel("1").getSound().toString());
    }

    @Test
    public void pushChannelStatusFollowsOnAndOff() {
        // Switching records no result; only the status checks do.
        push.turnOffPushChannel();
        push.checkPushChannelStatus(promise);
        push.turnOnPushChannel();
        push.checkPushChannelStatus(promise);
        assertEquals("[off, on]", results.toString());
    }

    @Test
    public void logoutFlagIsReadThenCleared() {
        // commit writes at once, and "guomen" is the SavaSharedPreferences file, so isLogout reads
        // 1.
        context.getSharedPreferences("guomen", Context.MODE_PRIVATE).edit().putString("logout", "1").commit();
        push.isLogout(promise);
        push.isLogoutClear(promise);
        push.isLogout(promise);
        // isLogoutClear resolves null. After it the missing key reads as "", which is what
        // getSaveString returns.
        assertEquals("[1, null, ]", results.toString());
    }
}
