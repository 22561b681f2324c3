package de.telvovan.pdf.fileaccess

import android.Manifest
import android.app.AppOpsManager
import android.os.Process
import com.getcapacitor.PluginCall
import media.MediaProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Beispiel, das den Host spielt: ein Aufruf an [FileAccessPlugin] auf dem Ordner `-Dstorage`
 * als externem Speicher, z. B.
 * `mvn -q test -Dtest=FileAccessExample -Dstorage=DIR -Dcall=listFolder -Doptions='{"path":"DIR/DCIM"}'`.
 */
@RunWith(RobolectricTestRunner::class)
class FileAccessExample {

  @Test
  fun call() {
    val media = device(File(System.getProperty("storage")), System.getProperty("grant") == "true")
    val plugin = FileAccessPlugin().apply { context = RuntimeEnvironment.getApplication() }
    val call = PluginCall(JSONObject(System.getProperty("options") ?: "{}"))
    FileAccessPlugin::class.java.getMethod(System.getProperty("call"), PluginCall::class.java).invoke(plugin, call)
    println(call.result?.toString(2) ?: "rejected ${call.errorCode}: ${call.errorMessage}")
    media.shutdown()
  }
}

/**
 * Geräteteil: [storage] als externer Speicher ohne "Alle Dateien"-Zugriff, auf Wunsch die
 * Medienrechte; liefert den Media-Provider, den der Aufrufer am Ende mit `shutdown()` beendet.
 */
internal fun device(storage: File, grant: Boolean): MediaProvider {
  val app = RuntimeEnvironment.getApplication()
  ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
  ShadowEnvironment.addExternalDir(storage.path)
  // Wie nach der Installation: kein "Alle Dateien"-Zugriff, bis der Nutzer ihn erteilt.
  shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
  if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
  return Robolectric.setupContentProvider(MediaProvider::class.java, "media")
}
