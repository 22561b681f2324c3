package de.telvovan.pdf.fileaccess

import android.Manifest
import com.getcapacitor.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Permission
import com.getcapacitor.PermissionCallback
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

/**
 * Einstieg für Capacitor: eine Methode je Aufgabe. Sie reicht die Optionen an das Objekt weiter
 * und beantwortet den Aufruf mit dessen Ergebnis; eine [FileAccessException] lehnt ihn mit
 * Meldung und Code ab.
 */
@CapacitorPlugin(
  name = "FileAccess",
  permissions = [
    // Aliase wie in AccessState.hasMedia / mediaAlias
    Permission(alias = "mediaNew", strings = [Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO]),
    Permission(alias = "mediaLegacy", strings = [Manifest.permission.READ_EXTERNAL_STORAGE])
  ]
)
class FileAccessPlugin : Plugin() {

  @PluginMethod
  fun status(call: PluginCall) = answer(call) { AccessState.status(context) }

  @PluginMethod
  fun requestMedia(call: PluginCall) = requestPermissionForAlias(AccessState.mediaAlias(), call, "mediaResult")

  @PermissionCallback
  private fun mediaResult(call: PluginCall) = status(call)

  @PluginMethod
  fun roots(call: PluginCall) = answer(call) { JSObject().put("roots", FileBrowser.roots()) }

  // A missing path or source is passed on as "", so the objects' own checks answer.
  @PluginMethod
  fun listFolder(call: PluginCall) = answer(call) { FileBrowser.listFolder(call.getString("path") ?: "") }

  @PluginMethod
  fun stat(call: PluginCall) = answer(call) { FileBytes.stat(context, call.getString("source") ?: "") }

  @PluginMethod
  fun readChunk(call: PluginCall) = answer(call) {
    FileBytes.readChunk(
      context,
      call.getString("source") ?: "",
      call.getLong("offset") ?: 0L,
      call.getInt("length") ?: FileBytes.MAX_CHUNK
    )
  }

  @PluginMethod
  fun listMedia(call: PluginCall) = answer(call) {
    MediaQuery.list(context, call.getInt("limit") ?: 100, call.getInt("offset") ?: 0)
  }

  private fun answer(call: PluginCall, job: () -> JSObject) {
    try {
      call.resolve(job())
    } catch (e: FileAccessException) {
      call.reject(e.message, e.code)
    }
  }
}
