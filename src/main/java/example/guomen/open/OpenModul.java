/*
 * Bridges a Bluetooth lock-unlocking SDK to JavaScript under the module name "AppUnlockModule".
 * createUnlockTool2 builds the SDK object lazily and only once. Each SDK outcome arrives through
 * that object's callback, which packs it into a map and emits it as a device event named after the
 * callback. JavaScript must first call registerApp, registerAppWithUrl or initMatchInfo, which
 * create the object; until then startUnlocking, unlockTheDevice and clearUserKeys do nothing, and
 * isBleGps reports Bluetooth as off.
 */
package example.guomen.open;

import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evvoro.slocksdk.ble.UnlockTool2;
import com.evvoro.slocksdk.ble.UnlockToolCallback;

import java.util.List;

import org.json.JSONObject;

public class OpenModul extends ReactContextBaseJavaModule {

    /**
     * Kept so the SDK callback and the location-settings lookup can reach the app context after
     * construction.
     */
    private ReactApplicationContext reactContext;
    /**
     * Null until the first create call; after that the same instance is reused for the module's
     * lifetime, since nothing resets it.
     */
    private UnlockTool2 unlockTool2;

    /**
     * Registration values handed to the SDK by registerApp(); registerAppWithUrl can replace
     * apiRoot, while appId and appSecret are not changed anywhere in this class.
     */
    private String apiRoot = "https://api.lockservice.example";
    private String appId = "";
    private String appSecret = "";


    /**
     * Both JavaScript register methods overwrite this before registering, so the SDK receives the
     * most recent caller's id.
     */
    private String userId = "";

    public OpenModul(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AppUnlockModule";
    }

    /**
     * A second call keeps the first instance and its callback. Each callback builds a new map with
     * an "err" code and a "msg" text and emits it under the callback's own name, so JavaScript
     * listeners subscribe by those names.
     */
    void createUnlockTool2() {
        if (null == unlockTool2)
            unlockTool2 = new UnlockTool2(reactContext, new UnlockToolCallback() {
                @Override
                public void unlockDoneSucceeded(String deviceId, String deviceName, double progress) {
                    // On success listeners get event "unlockDoneSucceeded" with err "0", a fixed
                    // message, deviceId and deviceName; the progress argument is not passed on.
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "0");
                    params.putString("msg", "开锁成功");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);

                    sendTransMisson(reactContext, "unlockDoneSucceeded", params);
                }

                @Override
                public void unlockDoneFailed(String deviceId, String deviceName, String err) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "0");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);
                    params.putString("msg", err);
                    sendTransMisson(reactContext, "unlockDoneFailed", params);
                }

                @Override
                public void bleIsNotReady() {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "1");
                    params.putString("msg", "请打开蓝牙");
                    sendTransMisson(reactContext, "bleIsNotReady", params);
                }

                @Override
                public void ekeyIsBeforeEffectTime(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "6");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);
                    params.putString("msg", "钥匙未生效");
                    sendTransMisson(reactContext, "ekeyIsBeforeEffectTime", params);
                }

                @Override
                public void ekeyIsAfterEffectTime(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "5");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);
                    params.putString("msg", "钥匙已过期");
                    sendTransMisson(reactContext, "ekeyIsAfterEffectTime", params);
                }

                @Override
                public void ekeyIsUnavailable(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    // The name appears both as its own key and inside the message, but deviceId is
                    // not included in this payload.
                    params.putString("err", "3");
                    params.putString("deviceName", deviceName);
                    params.putString("msg", "钥匙“" + deviceName + "”已冻结,请联系管理员");
                    sendTransMisson(reactContext, "ekeyIsUnavailable", params);
                }

                @Override
                public void unlockTimeout() {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "2");
                    params.putString("msg", "开锁超时");
                    sendTransMisson(reactContext, "unlockTimeout", params);
                }

                @Override
                public void foundDevices(List<JSONObject> devices) {
                    // The list goes out twice, as msg and as devices, each as the List's toString
                    // text: a bracketed, comma-separated run of each object's JSON text, which
                    // JavaScript has to parse.
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "0");
                    params.putString("msg", devices.toString());
                    params.putString("devices", devices.toString());
                    sendTransMisson(reactContext, "foundDevices", params);
                }

                @Override
                public void timeError(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    // Code "3" is also used by ekeyIsUnavailable, and "4" by both batteryLowAlert
                    // and infoMatchErr, so listeners distinguish these by event name, not by err.
                    params.putString("err", "3");
                    params.putString("msg", "钥匙期限有问题，请联系物业");
                    sendTransMisson(reactContext, "timeError", params);
                }

                @Override
                public void batteryLowAlert(String deviceId) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "4");
                    params.putString("msg", "该设备电量过低，请尽快更换设备电池，以免影响使用。");
                    sendTransMisson(reactContext, "batteryLowAlert", params);
                }

                @Override
                public void infoMatchErr(String deviceId, String deviceName) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("err", "4");
                    params.putString("deviceId", deviceId);
                    params.putString("deviceName", deviceName);
                    params.putString("msg", "该钥匙绑定信息异常。");
                    sendTransMisson(reactContext, "infoMatchErr", params);
                }
            });
    }

    void registerApp() {
        if (null != unlockTool2)
            unlockTool2.registerApp(apiRoot, appId, appSecret, userId);
    }

    @ReactMethod
    public void registerApp(String userId, Promise promise) {
        // The id is stored before registering because registerApp() reads the field. The promise
        // resolves with null as soon as the SDK's register call returns; no result from the SDK is
        // passed back.
        this.userId = userId;
        createUnlockTool2();
        registerApp();
        promise.resolve(null);
    }

    @ReactMethod
    public void registerAppWithUrl(String url, String userId, Promise promise) {
        // The new root is kept for this and every later registration; the rest follows the same
        // steps as registerApp.
        this.apiRoot = url;
        this.userId = userId;
        createUnlockTool2();
        registerApp();
        promise.resolve(null);
    }

    @ReactMethod
    public void initMatchInfo(String userId, String token) {
        // Creates the SDK object itself, so it never meets a null tool, but it does not register
        // the app.
        createUnlockTool2();
        unlockTool2.initMatchInfo(userId, token);
    }

    @ReactMethod
    public void startUnlocking(String deviceName) {
        // Without a prior create call the request is dropped and no event is emitted.
        if (null != unlockTool2) {

            // A null name becomes an empty string before it reaches the SDK.
            if (deviceName == null) {
                deviceName = "";
            }

            unlockTool2.startUnlocking(deviceName);
        }
    }

    @ReactMethod
    public void unlockTheDevice(String deviceId) {
        if (null != unlockTool2)
            unlockTool2.unlockTheDevice(deviceId);
    }

    /**
     * 清除所有用户数据
     */
    @ReactMethod
    public void clearUserKeys() {
        // Before the SDK object exists this does nothing.
        if (null != unlockTool2) {
            unlockTool2.clearData();
        }
    }

    /**
     * 判断蓝牙和GPS
     */
    @ReactMethod
    public void isBleGps(Promise promise) {
        // Both flags start false. Bluetooth is asked of the SDK only when it exists, while
        // location is read from system settings in either case; with location on and no SDK object
        // the result is {isBle: false, isGPS: true}.
        WritableMap params = Arguments.createMap();

        boolean is_open_ble = false;
        boolean gps = false;

        if (null != unlockTool2) {
            is_open_ble = unlockTool2.isBleOpen();
        }
        gps = isLocationEnabled();

        params.putBoolean("isBle", is_open_ble);
        params.putBoolean("isGPS", gps);
        promise.resolve(params);
    }

    /**
     * Reads the secure LOCATION_MODE setting; any mode other than LOCATION_MODE_OFF counts as
     * enabled, and a missing setting is treated as disabled.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(reactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Emits through the RCTDeviceEventEmitter JavaScript module of the given context; the event
     * name is the key that JavaScript listeners register under.
     */
    public void sendTransMisson(ReactContext reactContext,
                                String event,
                                WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
    }

    /**
     * Appends the current epoch milliseconds to type, or returns the milliseconds alone when type
     * is null; type "pay" at 1000 ms gives "pay1000".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
