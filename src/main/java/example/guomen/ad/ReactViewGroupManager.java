package example.guomen.ad;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

/**
 * The view that an ad fills: a plain container, since ads are not part of this build.
 */
public class ReactViewGroupManager extends ViewManager<FrameLayout> {

    @Override
    public String getName() {
        return "AdView";
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        return new FrameLayout(reactContext);
    }
}
