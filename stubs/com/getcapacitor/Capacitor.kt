/*
 * Stand-in for the Capacitor runtime, the host program that loads this plug-in. The runtime is not
 * served as a Maven artifact and its bridge needs a WebView running the app's JavaScript, so it is
 * not rebuilt: this file holds only the members that the plug-in calls, so that it compiles and
 * the example and the tests can play the host.
 */
package com.getcapacitor

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** JSON object whose `put` returns the JSObject, so results can be built as a chain. */
class JSObject : JSONObject() {
  override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
  override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
  override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
  override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

class JSArray : JSONArray()

/** One call from the web layer: its options, and the answer the plug-in gave. */
class PluginCall(private val data: JSONObject) {
  var result: JSObject? = null
    private set
  var errorCode: String? = null
    private set
  var errorMessage: String? = null
    private set

  fun getString(name: String): String? = if (data.isNull(name)) null else data.getString(name)
  fun getInt(name: String): Int? = if (data.isNull(name)) null else data.getInt(name)
  fun getLong(name: String): Long? = if (data.isNull(name)) null else data.getLong(name)

  fun resolve(result: JSObject) {
    this.result = result
  }

  fun reject(message: String?, code: String?) {
    errorMessage = message
    errorCode = code
  }
}

/** Base of a plug-in; the host sets [context] before the first call. */
open class Plugin {
  lateinit var context: Context

  /** Shows no dialog: runs the named callback at once, with the permissions as the device has them. */
  protected fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
    javaClass.getDeclaredMethod(callbackName, PluginCall::class.java)
      .apply { isAccessible = true }
      .invoke(this, call)
  }
}

annotation class CapacitorPlugin(val name: String = "", val permissions: Array<Permission> = [])

annotation class Permission(val alias: String = "", val strings: Array<String> = [])

annotation class PluginMethod

annotation class PermissionCallback
