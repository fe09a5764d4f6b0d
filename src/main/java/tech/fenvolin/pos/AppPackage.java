/*
 * Native module package for React Native. getReactModuleInfoProvider advertises AppModule and
 * SecondaryDisplayModule under their NAME constants, and getModule builds a new instance when the
 * framework asks for one of those names. The two methods must list the same names: a name that has
 * an info entry but no branch in getModule would yield null.
 */
package tech.fenvolin.pos;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

import tech.fenvolin.pos.AppModule.AppModule;
import tech.fenvolin.pos.SecondaryDisplay.SecondaryDisplayModule;

/**
 * The package React Native loads: it lists the app's native modules and creates each by name.
 */
public final class AppPackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        if (AppModule.NAME.equals(name)) {
            return new AppModule(reactContext);
        }
        if (SecondaryDisplayModule.NAME.equals(name)) {
            return new SecondaryDisplayModule(reactContext);
        }
        // Any other name, null included, gets null rather than an exception, since equals on a
        // constant accepts null.
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Each call of the provider builds a fresh map whose keys are the same NAME values that
        // getModule matches.
        return () -> {
            Map<String, ReactModuleInfo> infos = new HashMap<>();
            infos.put(AppModule.NAME, new ReactModuleInfo(
                AppModule.NAME, AppModule.class.getName(), false, false, false, false, false));
            infos.put(SecondaryDisplayModule.NAME, new ReactModuleInfo(
                SecondaryDisplayModule.NAME, SecondaryDisplayModule.class.getName(), false, false, false, false, false));
            return infos;
        };
    }
}
