/*
 * Exposes a cloud push SDK to JavaScript under the name "AliPushModul". The constructor fetches
 * the SDK's push service and stores it with the context in static fields, so the most recently
 * constructed module's values are shared by all instances and by the static sendTransMisson. Many
 * React methods pass their arguments to the matching service call and turn its callback into the
 * promise. Others set notification sound, icons and do-not-disturb, and two read or clear a saved
 * "logout" preference.
 */
package example.guomen.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import example.guomen.utils.SavaSharedPreferences;

public class AliPushModul extends ReactContextBaseJavaModule {


    /**
     * Both fields are static and reassigned on every construction; reactContext stays null until
     * the first module is built, and sendTransMisson depends on it.
     */
    private static CloudPushService pushService;
    private static ReactContext reactContext;

    public AliPushModul(ReactApplicationContext reactContext) {
        super(reactContext);

        // Fetched again on each construction, overwriting the shared field.
        pushService = PushServiceFactory.getCloudPushService();

        // Although written through this, this assigns the static field shared by all instances.
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AliPushModul";
    }


    public void turnOnPushChannel() {
        pushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Same as turnOnPushChannel: native-only, and both the result and any failure are ignored.
     */
    public void turnOffPushChannel() {
        pushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Not exported to JavaScript despite taking a promise; it resolves with the SDK's status text
     * or rejects with the SDK's code and message.
     */
    public void checkPushChannelStatus(final Promise promise) {
        pushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void bindAccount(String account, final Promise promise) {
        // Resolves with the SDK response text on success and rejects with its error code and
        // message on failure, as every promise-taking method in this class does.
        pushService.bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void unBindAccount(final Promise promise) {
        // Takes no account argument; the SDK decides which binding is removed.
        pushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void bindTag(int target, ReadableArray tags, String alias, final Promise promise) {
        pushService.bindTag(target, tags.toArrayList().toArray(new String[0]), alias, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void unbindTag(int target, ReadableArray tags, String alias, final Promise promise) {
        // Converts tags the same way as bindTag, with the same failure on non-string elements.
        pushService.unbindTag(target, tags.toArrayList().toArray(new String[0]), alias, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void addAlias(String alias, final Promise promise) {
        pushService.addAlias(alias, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void removeAlias(String alias, final Promise promise) {
        pushService.removeAlias(alias, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void setNotificationSoundFilePath(String path) {
        String sound = "android.resource://"
                + reactContext.getPackageName()
                + "/"
                + reactContext.getResources().getIdentifier(path, "raw", reactContext.getPackageName());

        // From Android O the sound belongs to the notification channel, so it is set on channel
        // "1" and not through the SDK. Nothing changes while that channel does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel("1");
            if (channel != null) {
                channel.setSound(Uri.parse(sound), channel.getAudioAttributes());
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            // Below Android O the SDK itself applies the sound URI.
            pushService.setNotificationSoundFilePath(sound);
        }
    }

    @ReactMethod
    public void setNotificationLargeIcon(int icon) {
        // icon is a resource id; it is decoded to a Bitmap here because the SDK's large-icon
        // setter takes a bitmap, while the small icon below is passed as the plain id.
        pushService.setNotificationLargeIcon(BitmapFactory.decodeResource(reactContext.getResources(), icon));
    }

    @ReactMethod
    public void setNotificationSmallIcon(int icon) {
        pushService.setNotificationSmallIcon(icon);
    }

    @ReactMethod
    public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, final Promise promise) {
        // The four values pass unchanged as the quiet period's start and end hour and minute; no
        // range check is made here.
        pushService.setDoNotDisturb(startHour, startMinute, endHour, endMinute, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void closeDoNotDisturbMode() {
        // Takes no promise, so JavaScript gets no confirmation that the mode was closed.
        pushService.closeDoNotDisturbMode();
    }

    @ReactMethod
    public void bindPhoneNumber(String phoneNumber, final Promise promise) {
        // Like bindAccount, the result reaches JavaScript only through the promise.
        pushService.bindPhoneNumber(phoneNumber, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void unbindPhoneNumber(final Promise promise) {
        pushService.unbindPhoneNumber(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void isLogout(final Promise promise) {
        // Resolves with whatever string is stored under "logout"; isLogoutClear removes that key.
        promise.resolve(SavaSharedPreferences.init(reactContext).getSaveString("logout"));
    }

    @ReactMethod
    public void isLogoutClear(final Promise promise) {
        // Removes the key, then resolves with null.
        SavaSharedPreferences.init(reactContext).cleanKey("logout");
        promise.resolve(null);
    }

    public static void sendTransMisson(String event,
                                       WritableMap params) {
        // Static so native code without a module reference can emit events to JavaScript; it uses
        // the context stored by the latest constructor.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
    }

}
