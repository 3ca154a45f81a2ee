// Stand-in for the module runtime inside the React Native app; here the host does the app's part.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.interfaces.permissions.ContextPermissions
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.OnActivityResultPayload

class AppContext(
    val reactContext: Context?,
    // The runtime's permissions service; null where the app has none.
    val permissions: Permissions? = reactContext?.let(::ContextPermissions)
) {
    // Kept up to date by the host.
    var currentActivity: Activity? = null

    val throwingActivity get() = currentActivity ?: throw IllegalStateException("No current activity")

    private val modules = mutableMapOf<String, ModuleDefinition>()

    fun register(module: Module) {
        module.appContext = this
        module.definition().let { modules[it.name] = it }
    }

    // Calls a function by name as the app's JavaScript does.
    fun call(module: String, function: String) = modules.getValue(module).functions.getValue(function)()

    fun callAsync(module: String, function: String) =
        Promise().also { modules.getValue(module).asyncFunctions.getValue(function).call(it) }

    // The host's activity hands each result on, as the app's activity does on a phone.
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        modules.values.forEach { module -> module.activityResults.forEach { it(activity, payload) } }
    }
}

// Stand-in for the runtime's promise: it keeps what it was settled with, as the JavaScript gets it.
open class Promise {
    var value: Any? = null
    var code: String? = null

    fun resolve(value: Any?) = run { this.value = value }

    /**
     * Only the code is kept, whereas Expo's promise also passes the message on to JavaScript.
     */
    fun reject(code: String, message: String?, cause: Throwable?) = run { this.code = code }
}
