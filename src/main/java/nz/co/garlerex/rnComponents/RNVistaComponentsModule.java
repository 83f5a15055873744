package nz.co.garlerex.rnComponents;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Exposes no methods to JS. It only registers under the name RNVistaComponents.
 */
public class RNVistaComponentsModule extends ReactContextBaseJavaModule {

    /**
     * Reference to the React Native application context this module was created with.
     */
    private final ReactApplicationContext reactContext;

    public RNVistaComponentsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNVistaComponents";
    }
}
