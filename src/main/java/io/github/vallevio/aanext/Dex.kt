package io.github.vallevio.aanext

import android.content.Context
import android.os.Build
import android.os.SystemClock
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.io.File
import java.lang.reflect.Method
import java.util.zip.ZipFile
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.query.matchers.ClassMatcher
import org.luckypray.dexkit.query.matchers.MethodMatcher
import org.luckypray.dexkit.wrap.DexMethod

/**
 * Looks up Android Auto classes and methods with DexKit. Answers are cached
 * to disk per APK build, so the dex files are only read when something new
 * is asked for.
 *
 * libdexkit.so is loaded from the system path if possible, otherwise from the
 * module's lib directory or unpacked from the module's APK.
 */
internal class Dex(private val apk: File?, private val cache: File?, private val cl: ClassLoader) {

    private var bridge: DexKitBridge? = null
    private var nativeLoaded = false
    private var nativeError: Throwable? = null
    private val answers = HashMap<String, String>()
    private var read = false

    private val cacheFile by lazy {
        cache?.let { File(it, "aanext-dex-${apk?.let { f -> "${f.length()}-${f.lastModified()}" } ?: "unknown"}.txt") }
    }

    /** Cheapest resolution first: the literal method on the classloader, then DexKit. */
    fun method(key: String, className: String, methodName: String, vararg params: Any, query: MethodMatcher.() -> Unit): Method? {
        runCatching { XposedHelpers.findMethodExactIfExists(className, cl, methodName, *params) }.getOrNull()?.let { return it }
        val desc = answer(key) {
            val found = it.findMethod { matcher(MethodMatcher().apply(query)) }
            if (found.size != 1) {
                log("dex: $key matched ${found.size} methods: ${found.take(6).joinToString()}")
                return@answer null
            }
            found.single().toDexMethod().toString()
        } ?: return null
        return try {
            DexMethod(desc).getMethodInstance(cl)
        } catch (t: Throwable) {
            log("dex: $key no longer loads ($desc): $t")
            null
        }
    }

    fun clazz(key: String, name: String?, accept: (Class<*>) -> Boolean = { true }, query: ClassMatcher.() -> Unit): Class<*>? {
        name?.let { runCatching { XposedHelpers.findClassIfExists(it, cl) }.getOrNull()?.let { c -> if (runCatching { accept(c) }.getOrDefault(false)) return c } }
        val found = answer(key) {
            val cls = it.findClass { matcher(ClassMatcher().apply(query)) }
            if (cls.size != 1) {
                log("dex: $key matched ${cls.size} classes: ${cls.take(6).joinToString()}")
                return@answer null
            }
            cls.single().name
        } ?: return null
        return try { XposedHelpers.findClassIfExists(found, cl)?.takeIf { c -> runCatching { accept(c) }.getOrDefault(false) } }
            catch (_: Throwable) { null }
    }

    fun classes(key: String, query: ClassMatcher.() -> Unit): List<Class<*>> {
        val names = answer(key) { bridge ->
            bridge.findClass { matcher(ClassMatcher().apply(query)) }.joinToString(";") { it.name }
        } ?: return emptyList()
        return names.split(';').mapNotNull { runCatching { XposedHelpers.findClassIfExists(it, cl) }.getOrNull() }
    }

    fun methods(key: String, query: MethodMatcher.() -> Unit): List<Method> {
        val descs = answer(key) { bridge ->
            bridge.findMethod { matcher(MethodMatcher().apply(query)) }.joinToString("|") { it.toDexMethod().toString() }
        } ?: return emptyList()
        return descs.split('|').filter { it.isNotBlank() }
            .mapNotNull { d -> runCatching { DexMethod(d).getMethodInstance(cl) }.getOrNull() }.toList()
    }

    fun close() {
        bridge?.let { runCatching { it.close() } }
        bridge = null
    }

    /** Cached answer lookup. [query] returns null when ambiguous; such results are not cached. */
    private fun answer(key: String, query: (DexKitBridge) -> String?): String? {
        readAnswers()
        answers[key]?.let { return it }
        val value = try { query(bridge()) } catch (t: Throwable) { log("dex: $key failed: $t"); return null }
        value ?: return null
        answers[key] = value
        cacheFile?.let { f -> runCatching { f.parentFile?.mkdirs(); f.appendText("$key=$value\n") } }
        log("dex: $key = $value")
        return value
    }

    private fun readAnswers() {
        if (read) return
        read = true
        val f = cacheFile ?: return
        runCatching { if (f.exists()) f.forEachLine { line -> val i = line.indexOf('='); if (i > 0) answers[line.substring(0, i)] = line.substring(i + 1) } }
    }

    private fun bridge(): DexKitBridge {
        bridge?.let { return it }
        val apkPath = apk?.path ?: error("Android Auto's APK path is unknown")
        loadNative()
        val t0 = SystemClock.elapsedRealtime()
        log("dex: reading Android Auto's dex files (first query on this build)")
        return DexKitBridge.create(apkPath).also { bridge = it; log("dex: dex files read in ${SystemClock.elapsedRealtime() - t0}") }
    }

    private fun loadNative() {
        if (nativeLoaded) return
        nativeError?.let { throw IllegalStateException("libdexkit.so could not be loaded: $it", it) }
        try {
            loadNativeLibrary()
            nativeLoaded = true
        } catch (t: Throwable) {
            nativeError = t
            throw t
        }
    }

    private fun loadNativeLibrary() {
        try {
            System.loadLibrary("dexkit")
        } catch (_: UnsatisfiedLinkError) {
            val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: error("no supported ABI")
            val module = moduleApk() ?: error("the module's APK path is unknown")
            log("dex: module at $module")
            // Prefer a library already extracted next to the module's APK.
            val unpacked = extractedLibrary(module, abi)
            if (unpacked != null) {
                System.load(unpacked.path)
                log("dex: loaded ${unpacked.path}")
                return
            }
            val dir = cache ?: File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp")
            dir.mkdirs()
            val stamp = File(module).let { "${it.length()}-${it.lastModified()}" }
            val lib = File(dir, "libdexkit-$abi-${stamp.hashCode()}")
            if (!lib.exists()) {
                val part = File(dir, "${lib.name}.${android.os.Process.myPid()}.tmp")
                ZipFile(module).use { zip ->
                    val entry = zip.getEntry("lib/$abi/libdexkit.so") ?: error("no libdexkit.so for $abi$module")
                    part.outputStream().use { out -> zip.getInputStream(entry).use { it.copyTo(out) } }
                }
                part.setReadable(true, false)
                part.setExecutable(true, false)
                if (!part.renameTo(lib)) {
                    part.delete()
                    if (!lib.exists()) error("could not put libdexkit.so in ${dir.path}")
                }
            }
            lib.setReadable(true, false)
            lib.setExecutable(true, false)
            System.load(lib.path)
            log("dex: loaded ${lib.path}")
        }
    }

    /** The module's libdexkit.so if it is already extracted in the lib directory beside its APK, preferring the exact ABI. */
    private fun extractedLibrary(module: String, abi: String): File? {
        val lib = File(File(module).parentFile, "lib").listFiles() ?: return null
        return lib.filter { it.isDirectory }
            .sortedBy { if (it.name == abi) 0 else if (abi.startsWith(it.name)) 1 else 2 }
            .firstNotNullOfOrNull { File(it, "libdexkit.so").takeIf(File::exists) }
    }

    /**
     * The module's own APK path: from the package manager, else from the
     * classloader chain, else from the code source.
     */
    private fun moduleApk(): String? {
        runCatching {
            val at = XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("android.app.ActivityThread", cl), "currentActivityThread"
            )
            val ctx = XposedHelpers.callMethod(at, "getSystemContext") as? Context
            ctx?.packageManager?.getApplicationInfo("com.example.aanext", 0)?.sourceDir?.let { return it }
        }
        var cls: ClassLoader? = Entry::class.java.classLoader
        while (cls != null) {
            // Look for an apk among the loader's dex elements.
            runCatching {
                val pathList = XposedHelpers.getObjectField(cls, "pathList")
                for (f in arrayOf("dexElements", "pathElements")) {
                    val elements = runCatching { XposedHelpers.getObjectField(pathList, f) as? Array<*> }.getOrNull() ?: continue
                    elements.forEach {
                        val path = runCatching { XposedHelpers.getObjectField(it, "path") as? String }.getOrNull()
                        if (path?.endsWith(".apk") == true && !path.contains(GEARHEAD)) return path
                    }
                }
            }
            // Otherwise take a quoted apk path from the loader's description.
            APK_IN_CLASS_LOADER.find(cls.toString())?.groupValues?.get(1)
                ?.takeIf { !it.contains(GEARHEAD) }?.let { return it }
            cls = cls.parent
        }
        return runCatching { Entry::class.java.protectionDomain?.codeSource?.location?.let { File(it.toURI()).path } }.getOrNull()
    }

    private fun log(msg: String) = XposedBridge.log("AANext: $msg")

    private companion object {
        // Android Auto's package; its APK must not be taken for the module's.
        const val GEARHEAD = "com.google.android.projection.gearhead"
        val APK_IN_CLASS_LOADER = Regex("\"([^\"]+\\.apk)\"")
    }
}
