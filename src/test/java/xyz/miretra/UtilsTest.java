/*
 * Checks the preference, URL, date and cache helpers in Utils against the application context that
 * Robolectric provides.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesKeepValuesAndDefaults() {
        // Missing keys give 0 for longs and the passed default for strings.
        assertEquals(0, Utils.getPrefLong(context, "count"));
        assertEquals("none", Utils.getPrefString(context, "name", "none"));
        Utils.savePrefLong(context, "count", 7);
        Utils.savePrefString(context, "name", "Miretra");
        assertEquals(7, Utils.getPrefLong(context, "count"));
        assertEquals("Miretra", Utils.getPrefString(context, "name"));
    }

    @Test
    public void urlHelpers() throws Exception {
        assertEquals("https://kompas.com/api/news", Utils.endpointURL("api/news"));
        // Domain matching is expected to ignore case in the scheme and host. It rejects a host
        // that only begins with the domain, and it rejects null.
        assertTrue(Utils.urlIsOnDomain("HTTPS://Kompas.com/x"));
        assertFalse(Utils.urlIsOnDomain("https://kompas.com.evil.example/"));
        assertFalse(Utils.urlIsOnDomain(null));
        assertEquals("miretra.example", Utils.getDomainName(" https://www.Miretra.example/a?b=c "));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("page", "2");
        // Pairs are form-encoded, space as + and & as %26, and kept in map order. Every pair, the
        // last one included, ends with &.
        assertEquals("q=a+b%26c&page=2&", Utils.mapToUrlQuery(params));
        assertTrue(Utils.HttpUserAgent(context, "Base").endsWith("Base Miretra-WV/18"));
    }

    @Test
    public void datesAndCache() throws Exception {
        // Input is year-month-day with seconds. Output is day, short month, year and hour:minute.
        // Unparseable text gives INVALID DATE.
        assertEquals("11 Dec 2026 08:30", Utils.formatDate("2026-12-11 08:30:00"));
        assertEquals("INVALID DATE", Utils.formatDate("yesterday"));
        File nested = new File(context.getCacheDir(), "pages/page.html");
        nested.getParentFile().mkdirs();
        assertTrue(nested.createNewFile());
        // deleteCache is expected to remove nested directories under the cache directory, not only
        // files.
        Utils.deleteCache(context);
        assertFalse(nested.getParentFile().exists());
    }
}
