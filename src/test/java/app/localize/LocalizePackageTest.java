/*
 * Runs the localize package under a French-France Robolectric configuration. It checks that the
 * package advertises and builds the RNLocalize module and returns null for a foreign name. It then
 * checks that locale, country, currency, decimal separator, metric flag and time zone follow the
 * device, and that writing the 12/24 system setting switches the module to a 24-hour clock.
 */
package app.localize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.model.ReactModuleInfo;
import com.zoontek.rnlocalize.RNLocalizeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocalizePackageTest {

    /**
     * The fr-rFR qualifier is what makes fr-FR, FR, EUR and a comma the expected answers; the time
     * zone is compared with the JVM default instead.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void moduleAnswersFromTheDeviceSettings() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        LocalizePackage pkg = new LocalizePackage();
        Map<String, ReactModuleInfo> infos = pkg.getReactModuleInfoProvider().getReactModuleInfos();
        assertEquals("RNLocalize", infos.get("RNLocalize").name());
        // Another package's module name yields null instead of a module.
        assertNull(pkg.getModule("AppModule", context));

        RNLocalizeModule module = (RNLocalizeModule) pkg.getModule("RNLocalize", context);
        assertEquals("RNLocalize", module.getName());
        ReadableMap locale = module.getLocales().getMap(0);
        assertEquals("fr-FR", locale.getString("languageTag"));
        assertEquals("FR", module.getCountry());
        assertEquals("EUR", module.getCurrencies().getString(0));
        assertEquals(",", module.getNumberFormatSettings().getString("decimalSeparator"));
        assertTrue(module.usesMetricSystem());
        assertEquals(TimeZone.getDefault().getID(), module.getTimeZone());

        // The module has to read this system setting at call time, since it is written after the
        // module was built.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertTrue(module.uses24HourClock());
    }
}
