/*
 * Registers one React Native native module, RNLocalize, which is created on request by name and
 * described through a module-info provider.
 */
package app.localize;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.zoontek.rnlocalize.RNLocalizeModule;

import java.util.HashMap;
import java.util.Map;

public final class LocalizePackage extends BaseReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other name yields null, so this package supplies only this one module, and each matching
    // call builds a new instance.
    if ("RNLocalize".equals(name)) {
      return new RNLocalizeModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The provider builds a fresh info map each time it is asked.
    return () -> getReactModuleInfos();
  }

  private static Map<String, ReactModuleInfo> getReactModuleInfos() {
    Map<String, ReactModuleInfo> infos = new HashMap<>();
    // The key and the module name must match the string tested in getModule, or lookups by name
    // will miss the module.
    infos.put("RNLocalize", new ReactModuleInfo(
        "RNLocalize",
        "RNLocalize",
        false,
        false,
        true,
        false,
        true
    ));
    return infos;
  }
}
