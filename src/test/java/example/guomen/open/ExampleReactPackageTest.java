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
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sun.net.httpserver.HttpServer;

import example.guomen.push.AliPushModul;
import example.guomen.utils.SavaSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Lock;
import standin.LockService;

@RunWith(RobolectricTestRunner.class)
public class ExampleReactPackageTest {
    private final List<String> events = new ArrayList<>();
    private final Map<String, WritableMap> payloads = new HashMap<>();
    private final List<Object> results = new ArrayList<>();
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locks = Lock.load("stubs/locks.json");
        for (Lock lock : locks) {
            lock.advertise();
        }
    }

    @After
    public void tearDown() {
        service.stop(0);
    }

    private void register(String userId) {
        unlock.registerAppWithUrl(LockService.url(service), userId, results::add);
    }

    /** Lets the scan end, then the locks answer the connections that the SDK opened. */
    private void scanAndServe() {
        ShadowLooper.idleMainLooper(UnlockTool2.SCAN_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (Lock lock : locks) {
            lock.serve();
        }
    }

    @Test
    public void packageRegistersModulesViewAndEmitsToTheHost() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : modules) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("AppUnlockModule", "AliPushModul", "AdModul"), names);
        List<ViewManager> managers = new ExampleReactPackage().createViewManagers(context);
        assertEquals(1, managers.size());
        assertTrue(managers.get(0).createView(new ThemedReactContext(context, context)) instanceof FrameLayout);

        AliPushModul.sendTransMisson("pushArrived", new WritableNativeMap());
        assertEquals(Arrays.asList("pushArrived"), events);
    }

    @Test
    public void registerHoldsTheUsersKeysAndAnUnknownUserHasNone() {
        register("alice");
        unlock.unlockTheDevice("Slock001");
        scanAndServe();
        assertEquals(Arrays.asList("unlockDoneSucceeded"), events);
        assertEquals("Front door", payloads.get("unlockDoneSucceeded").getString("deviceName"));

        register("nobody");
        unlock.unlockTheDevice("Slock001");
        assertEquals("unlockDoneFailed", events.get(1));
    }

    @Test
    public void matchInfoDecidesABoundKey() {
        register("alice");
        unlock.unlockTheDevice("Slock002");
        assertEquals(Arrays.asList("infoMatchErr"), events);

        unlock.initMatchInfo("alice", "sim-1");
        unlock.unlockTheDevice("Slock002");
        scanAndServe();
        assertEquals(Arrays.asList("infoMatchErr", "unlockDoneSucceeded", "batteryLowAlert"), events);
    }

    @Test
    public void startUnlockingFindsLocksThenOpensTheNamedOrNearest() {
        register("alice");
        unlock.initMatchInfo("alice", "sim-1");
        unlock.startUnlocking(null);
        scanAndServe();
        assertEquals(Arrays.asList("foundDevices", "unlockDoneSucceeded", "batteryLowAlert"), events);
        String devices = payloads.get("foundDevices").getString("devices");
        assertTrue(devices.contains("Front door") && devices.contains("Back gate"));
        assertFalse(devices.contains("Headphones"));
        assertEquals("Back gate", payloads.get("unlockDoneSucceeded").getString("deviceName"));

        unlock.startUnlocking("Front door");
        scanAndServe();
        assertEquals("Front door", payloads.get("unlockDoneSucceeded").getString("deviceName"));
    }

    @Test
    public void unlockTheDeviceReportsEachOutcome() {
        register("bob");
        for (String deviceId : new String[] {"Slock003", "Slock004", "Slock005", "Slock006", "Slock007", "Slock009"}) {
            unlock.unlockTheDevice(deviceId);
        }
        assertEquals(Arrays.asList("ekeyIsUnavailable", "ekeyIsBeforeEffectTime", "ekeyIsAfterEffectTime",
                "timeError", "unlockDoneFailed", "unlockDoneFailed"), events);

        events.clear();
        unlock.unlockTheDevice("Slock001");
        scanAndServe();
        assertEquals(Arrays.asList("unlockDoneFailed"), events);

        unlock.unlockTheDevice("Slock001");
        ShadowLooper.idleMainLooper(UnlockTool2.SCAN_MS + UnlockTool2.UNLOCK_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("unlockTimeout", events.get(1));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        unlock.startUnlocking("");
        assertEquals("bleIsNotReady", events.get(2));
    }

    @Test
    public void clearUserKeysMakesUnlocksFail() {
        register("alice");
        unlock.clearUserKeys();
        unlock.unlockTheDevice("Slock001");
        assertEquals(Arrays.asList("unlockDoneFailed"), events);
    }

    @Test
    public void isBleGpsReportsBothStates() {
        register("alice");
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        unlock.isBleGps(results::add);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        unlock.isBleGps(results::add);
        WritableMap on = (WritableMap) results.get(0);
        WritableMap off = (WritableMap) results.get(1);
        assertTrue(on.getBoolean("isBle") && on.getBoolean("isGPS"));
        assertFalse(off.getBoolean("isBle") || off.getBoolean("isGPS"));
    }

    @Test
    public void accountBindsOnceAndUnbindingNothingSettlesNothing() {
        push.bindAccount("acc-1", results::add);
        push.unBindAccount(results::add);
        push.unBindAccount(results::add);
        assertEquals(Arrays.asList("acc-1", "acc-1"), results);
    }

    @Test
    public void tagsAndAliases() {
        push.bindTag(1, new String[] {"a", "b"}, null, results::add);
        push.unbindTag(1, new String[] {"a"}, null, results::add);
        push.addAlias("al", results::add);
        push.removeAlias("al", results::add);
        assertEquals(Arrays.asList("[a, b]", "[b]", "[al]", "[]"), results);
    }

    @Test
    public void phoneNumber() {
        push.bindPhoneNumber("13800000000", results::add);
        push.unbindPhoneNumber(results::add);
        assertEquals(Arrays.asList("13800000000", "13800000000"), results);
    }

    @Test
    public void doNotDisturb() {
        push.setDoNotDisturb(22, 0, 7, 30, results::add);
        push.closeDoNotDisturbMode();
        assertEquals(Arrays.asList("22:00-07:30"), results);
    }

    @Test
    public void notificationSoundGoesOnChannelOne() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("1", "push", NotificationManager.IMPORTANCE_DEFAULT));
        push.setNotificationSoundFilePath("ding");
        assertEquals("android.resource://" + context.getPackageName() + "/0",
                manager.getNotificationChannel("1").getSound().toString());
    }

    @Test
    public void pushChannelStatusFollowsOnAndOff() {
        push.turnOffPushChannel();
        push.checkPushChannelStatus(results::add);
        push.turnOnPushChannel();
        push.checkPushChannelStatus(results::add);
        assertEquals(Arrays.asList("off", "on"), results);
    }

    @Test
    public void logoutFlagIsReadThenCleared() {
        context.getSharedPreferences(SavaSharedPreferences.NAME, Context.MODE_PRIVATE).edit().putString("logout", "1").commit();
        push.isLogout(results::add);
        push.isLogoutClear(results::add);
        push.isLogout(results::add);
        assertEquals(Arrays.asList("1", ""), results);
    }
}
