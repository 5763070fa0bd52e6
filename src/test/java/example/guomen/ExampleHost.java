/*
 * Runs the whole app once without a device. It builds the package's modules, starts LockService
 * and the advertised locks, unlocks twice through the first module, then drives each push call on
 * the second. Events and promise results are printed, not asserted.
 */
package example.guomen;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.evvoro.slocksdk.ble.UnlockTool2;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ViewManager;
import com.sun.net.httpserver.HttpServer;

import example.guomen.open.ExampleReactPackage;
import example.guomen.open.OpenModul;
import example.guomen.push.AliPushModul;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Lock;
import standin.LockService;

/**
 * The start: plays React Native's part under Robolectric, with the stand-in lock service and locks.
 * Inputs: -Duser, -Ddevice (a key's device name; none means the nearest lock), -Dtoken, -Dkeys, -Dlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Events meant for JavaScript are printed here.
        context.registerJSModule(RCTDeviceEventEmitter.class,
                (event, data) -> System.out.println("event " + event + " " + data));
        Promise print = new Promise() {
            public void resolve(Object value) {
                System.out.println("resolved " + value);
            }

            public void reject(String code, String message) {
                System.out.println("rejected " + code + " " + message);
            }
        };
        ExampleReactPackage reactPackage = new ExampleReactPackage();
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        for (NativeModule module : modules) {
            System.out.println("module " + module.getName());
        }
        for (ViewManager manager : reactPackage.createViewManagers(context)) {
            System.out.println("view manager " + manager.getName());
        }

        // Serves the e-keys from the -Dkeys file over HTTP; its URL goes to registerAppWithUrl.
        HttpServer service = LockService.start(System.getProperty("keys", "stubs/keys.json"));
        Lock[] locks = Lock.advertise(System.getProperty("locks", "stubs/locks.json"));
        String user = System.getProperty("user", "alice");
        // Modules come in package order: unlocking first, push second.
        OpenModul unlock = (OpenModul) modules.get(0);
        unlock.registerAppWithUrl(LockService.url(service), user, print);
        // Bound keys are compared with this token, and sim-1 is the default.
        unlock.initMatchInfo(user, System.getProperty("token", "sim-1"));
        unlock.isBleGps(print);
        // The second pass runs after clearUserKeys has dropped the first pass's keys.
        for (int i = 0; i < 2; i++) {
            // Without -Ddevice the name is null, which the tests treat as the nearest keyed lock.
            unlock.startUnlocking(System.getProperty("device"));
            // Lock.serve lets the locks answer; without it the attempt can only time out.
            Lock.serve(locks);
            // Runs main-looper tasks due within UNLOCK_MS, such as scan ends and a pending unlock
            // timeout, before the keys are cleared.
            ShadowLooper.idleMainLooper(UnlockTool2.UNLOCK_MS, TimeUnit.MILLISECONDS);
            unlock.clearUserKeys();
        }
        service.stop(0);

        // The app creates channel "1" at its start.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("1", "push", NotificationManager.IMPORTANCE_DEFAULT));
        AliPushModul push = (AliPushModul) modules.get(1);
        push.bindAccount(user, print);
        // ReadableArray is given as a lambda that returns the list, and a null alias is passed for
        // target 1.
        push.bindTag(1, () -> new ArrayList<>(List.of("news", "offers")), null, print);
        push.addAlias("home", print);
        push.removeAlias("home", print);
        push.bindPhoneNumber("13800000000", print);
        // Quiet hours run from 22:00 to 07:00.
        push.setDoNotDisturb(22, 0, 7, 0, print);
        push.closeDoNotDisturbMode();
        push.setNotificationSoundFilePath("ding");
        push.setNotificationSmallIcon(android.R.drawable.ic_dialog_info);
        push.turnOffPushChannel();
        push.checkPushChannelStatus(print);
        push.isLogout(print);
        push.unBindAccount(print);
        // Called statically, with no module instance.
        AliPushModul.sendTransMisson("pushReceived", Arguments.createMap());
    }
}
