package io.github.vallevio.aanext

import android.content.Context

/** Names the module framework that is installed, for the welcome rows and the help dialog. */
object Framework {
    private val MANAGERS = listOf(
        "org.lsposed.manager" to "LSPosed",
        "org.lsposed.lspatch" to "LSPatch",
        "de.robv.android.xposed.installer" to "Xposed",
    )

    /** With [root], also looks for LSPosed's folder, which its parasitic manager leaves no app for. */
    fun name(context: Context, root: Boolean = false): String {
        MANAGERS.firstOrNull { (pkg, _) ->
            runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }?.let { return it.second }
        if (root && runAsRoot("test -d /data/adb/lspd")) return "LSPosed"
        return "Xposed"
    }
}
