/*
 * Registers DirectedScrollViewChild with React Native under that same name, creating one per
 * JavaScript element and passing the scrollDirection prop straight to it.
 */
package nz.co.garlerex.intouch.directedScrollView;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class DirectedScrollViewChildManager extends ViewGroupManager<DirectedScrollViewChild> {
    @Override
    public String getName() {
        return "DirectedScrollViewChild";
    }

    @Override
    public DirectedScrollViewChild createViewInstance(ThemedReactContext reactContext) {
        return new DirectedScrollViewChild(reactContext);
    }

    /**
     * The prop may be absent, so a null string can reach the view's setter unchanged.
     */
    @ReactProp(name = "scrollDirection", customType = "none")
    public void setScrollDirection(DirectedScrollViewChild directedScrollViewChild, @Nullable String scrollDirection) {
        directedScrollViewChild.setScrollDirection(scrollDirection);
    }
}
