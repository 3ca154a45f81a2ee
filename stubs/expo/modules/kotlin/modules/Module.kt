// Stand-in for the module runtime's module definition.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
    // Set by the runtime when it takes the module.
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class AsyncFunctionComponent(val call: (Promise) -> Unit) {
    // The host calls every function on the main thread, so a body meant for it runs there.
    fun runOnQueue(queue: Queues) = this
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    lateinit var name: String
    val functions = mutableMapOf<String, () -> Any?>()
    val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
    val activityResults = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

    init { block() }

    fun Name(name: String) = run { this.name = name }

    fun Function(name: String, body: () -> Any?) = functions.put(name, body)

    // The runtime resolves the body's value, and rejects when the body throws.
    fun AsyncFunction(name: String, body: () -> Any?) = AsyncFunction<Promise>(name) {
        try {
            it.resolve(body())
        } catch (e: Exception) {
            it.reject(e.javaClass.simpleName, e.message, e)
        }
    }

    // Here the body settles the promise itself.
    fun <P : Promise> AsyncFunction(name: String, body: (P) -> Unit) =
        @Suppress("UNCHECKED_CAST")
        AsyncFunctionComponent { body(it as P) }.also { asyncFunctions[name] = it }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) = activityResults.add(body)
}
