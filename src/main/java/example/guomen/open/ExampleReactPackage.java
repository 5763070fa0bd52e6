/*
 * Registers this app's native code with React Native: the unlock, push and ad modules that
 * JavaScript calls into, plus one view manager for native views.
 */
package example.guomen.open;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import example.guomen.ad.AdModul;
import example.guomen.ad.ReactViewGroupManager;
import example.guomen.push.AliPushModul;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExampleReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // A new list is built on each call, so each React context gets its own module instances
        // rather than shared ones.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new OpenModul(reactContext));
        modules.add(new AliPushModul(reactContext));
        modules.add(new AdModul(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view manager list holds exactly one entry.
        return Arrays.<ViewManager>asList(
                new ReactViewGroupManager()
        );
    }
}
