package example.guomen.ad;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The ad module. Ads themselves are not part of this build: the module only registers its name.
 */
public class AdModul extends ReactContextBaseJavaModule {

    public AdModul(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AdModul";
    }
}
