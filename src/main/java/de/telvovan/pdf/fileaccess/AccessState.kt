package de.telvovan.pdf.fileaccess

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject

/**
 * Reine Berechtigungs-Abfrage für direkten Dateizugriff (ohne Picker): Wir prüfen nur die
 * tatsächlich vorhandenen Rechte.
 */
internal object AccessState {

  /** Gefährliches Leserecht für Bilder/Videos (API 33+) bzw. frühere Stufe. */
  fun hasMedia(ctx: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33+ both the image and the video permission must be granted; either one alone
      // counts as no media access.
      granted(ctx, Manifest.permission.READ_MEDIA_IMAGES) &&
      granted(ctx, Manifest.permission.READ_MEDIA_VIDEO)
    } else {
      granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

  /** "Alle Dateien"-Zugriff ab Android 11; davor genügt das allgemeine Leserecht. */
  fun hasAllFiles(ctx: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // All-files access is reported by Environment, not through checkSelfPermission.
      Environment.isExternalStorageManager()
    } else {
      granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

  /** MediaStore-Alias, der zur API-Stufe des Geräts passt. */
  fun mediaAlias(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "mediaNew" else "mediaLegacy"

  fun status(ctx: Context): JSObject {
    // Each state is read once, so media, allFiles and level in one result always agree.
    val media = hasMedia(ctx)
    val all = hasAllFiles(ctx)
    return JSObject()
      .put("native", true)
      .put("media", media)
      .put("allFiles", all)
      // allFiles ⊇ media: höchstes erreichtes Niveau als ein Wert für die UI-Logik.
      .put("level", when {
        all -> "allFiles"
        media -> "media"
        else -> "none"
      })
      // "Alle Dateien" ist erst ab Android 11 beantragbar — vorher bleibt es aus.
      .put("canAskAllFiles", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      .put("sdk", Build.VERSION.SDK_INT)
  }

  private fun granted(ctx: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}
