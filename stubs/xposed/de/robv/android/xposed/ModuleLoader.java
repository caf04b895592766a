// Stand-in for the Xposed framework's own part (not served by any registry): when an app's
// package loads, it reads the module's assets/xposed_init, creates each class listed there
// and hands it the package, as the framework does inside that app's process.
package de.robv.android.xposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class ModuleLoader {
    private ModuleLoader() {}

    public static void loadPackage(Context module, ApplicationInfo app, ClassLoader classLoader) throws Throwable {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = app.packageName;
        param.processName = app.processName != null ? app.processName : app.packageName;
        param.classLoader = classLoader;
        param.appInfo = app;
        param.isFirstApplication = true;
        try (BufferedReader init = new BufferedReader(new InputStreamReader(module.getAssets().open("xposed_init")))) {
            for (String line; (line = init.readLine()) != null; ) {
                String name = line.trim();
                if (name.isEmpty() || name.startsWith("#")) continue;
                Object hook = Class.forName(name, true, module.getClassLoader()).getDeclaredConstructor().newInstance();
                if (hook instanceof IXposedHookLoadPackage) ((IXposedHookLoadPackage) hook).handleLoadPackage(param);
            }
        }
    }
}
