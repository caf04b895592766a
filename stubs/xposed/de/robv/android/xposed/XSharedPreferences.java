// Stand-in for the Xposed framework API (not served by any registry): reads another app's
// shared preferences file, read-only, from that app's data folder.
package de.robv.android.xposed;

import android.app.ActivityThread;
import com.android.internal.util.XmlUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public final class XSharedPreferences {
    private final File file;
    private Map<String, ?> map;

    public XSharedPreferences(String packageName, String prefFileName) {
        String dataDir;
        try {
            dataDir = ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0).dataDir;
        } catch (Exception e) {
            dataDir = "/data/data/" + packageName;
        }
        file = new File(dataDir, "shared_prefs/" + prefFileName + ".xml");
        reload();
    }

    @SuppressWarnings("unchecked")
    public synchronized void reload() {
        try (InputStream in = new FileInputStream(file)) {
            map = XmlUtils.readMapXml(in);
        } catch (Exception e) {
            XposedBridge.log("XSharedPreferences: cannot read " + file + ": " + e);
            map = Collections.emptyMap();
        }
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object value = map.get(key);
        // A stored value of another type gives defValue here, unlike Xposed, whose getBoolean
        // casts it and throws ClassCastException.
        return value instanceof Boolean ? (Boolean) value : defValue;
    }
}
