package de.telvovan.pdf.fileaccess

import android.os.Environment
import android.webkit.MimeTypeMap
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.File

/**
 * Navigation durch öffentliche Ordner ([File]-API).
 *
 * Damit Messenger (Signal/WhatsApp/Telegram) direkt auf Wurzelebene in der Seitenleiste stehen,
 * prüft [roots] eine feste Liste redundanter Speicherpfade — sowohl das neue
 * `Android/media/<paket>/...` als auch die klassischen Pfade wie `WhatsApp/Media` und
 * `Telegram` direkt unter dem Speicher-Wurzelverzeichnis. Nicht vorhandene Speicherorte bleiben
 * in [roots] schlicht unsichtbar.
 */
internal object FileBrowser {

  /** Obergrenze je Ordner. */
  private const val MAX_ENTRIES = 5000

  /** Wurzel = der komplette öffentliche Speicher; wir listen dessen direkte Kinder. */
  private fun storageRoot(): File = Environment.getExternalStorageDirectory()

  /** Bekannter Pfad unter [storageRoot]; `group` ist die Gruppe des Wurzeleintrags. */
  private class Candidate(val group: String, val relPath: String)

  /**
   * Order here sets the order of roots after the internal entry; a group may list several paths,
   * and each one that exists becomes its own entry.
   */
  private val CANDIDATES = listOf(
    // Eigenes Handy-Material
    Candidate("camera", "DCIM/Camera"),
    Candidate("dcim", "DCIM"),
    Candidate("screenshots", "Pictures/Screenshots"),
    Candidate("screenshots", "DCIM/Screenshots"),
    Candidate("pictures", "Pictures"),
    Candidate("movies", "Movies"),
    Candidate("download", "Download"),
    Candidate("documents", "Documents"),

    // WhatsApp (Android/media-Schema) + klassischer Pfad
    Candidate("whatsapp", "Android/media/com.whatsapp/WhatsApp/Media"),
    Candidate("whatsapp", "WhatsApp/Media"),

    // WhatsApp Business: gleiches Schema, eigenes Paket `com.whatsapp.w4b` statt `com.whatsapp`
    Candidate("whatsappBusiness", "Android/media/com.whatsapp.w4b/WhatsApp Business/Media"),
    Candidate("whatsappBusiness", "WhatsApp Business/Media"),

    // Telegram
    Candidate("telegram", "Android/media/org.telegram.messenger/Telegram"),
    Candidate("telegram", "Telegram"),
    Candidate("telegram", "Pictures/Telegram"),
    Candidate("telegram", "Movies/Telegram"),

    // Signal
    Candidate("signal", "Pictures/Signal"),
    Candidate("signal", "Movies/Signal"),
    Candidate("signal", "Android/media/org.thoughtcrime.securesms")
  )

  /**
   * The extension is lowercased, so 'Scan.PDF' resolves like 'scan.pdf'; unknown extensions fall
   * back to application/octet-stream.
   */
  fun mimeFor(name: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
      ?: "application/octet-stream"

  fun kindOf(mime: String): String = when {
    mime.startsWith("image/") -> "image"
    mime.startsWith("video/") -> "video"
    mime.startsWith("audio/") -> "audio"
    mime == "application/pdf" -> "pdf"
    else -> "other"
  }

  /** Wurzeln: vorhandene Speicherbereiche. Dedupliziert über den Pfad. */
  fun roots(): JSArray {
    val out = JSArray()
    val root = storageRoot()
    // Holds paths already emitted; the storage root goes in first, so a candidate resolving to
    // that same path is skipped.
    val seen = HashSet<String>()
    out.put(rootEntry("internal", root))
    seen.add(root.path)
    for (candidate in CANDIDATES) {
      val dir = File(root, candidate.relPath)
      // Missing or non-directory paths are dropped; nested paths such as DCIM and DCIM/Camera
      // differ, so both appear.
      if (dir.isDirectory && seen.add(dir.path)) out.put(rootEntry(candidate.group, dir))
    }
    return out
  }

  private fun rootEntry(group: String, dir: File): JSObject {
    // -1 marks a folder whose contents could not be listed, distinct from an empty folder (0).
    val count = dir.list()?.size ?: -1
    // The id joins group and path, so one group with several folders still yields unique ids.
    return JSObject()
      .put("id", "$group:${dir.path}")
      .put("group", group)
      .put("path", dir.path)
      .put("count", count)
  }

  /**
   * Ordnerinhalt: Unterordner zuerst, dann Dateien (alphabetisch, ohne Groß-/Kleinschreibung).
   * Höchstens [MAX_ENTRIES] Einträge; `truncated` zeigt an, ob gekürzt wurde. Direkte Kinder
   * genügen — die Navigation folgt dem Klick.
   */
  fun listFolder(path: String): JSObject {
    val dir = File(path)
    if (!dir.isDirectory) throw FileAccessException("NOT_A_FOLDER", "Kein Ordner: $path")
    val children = dir.listFiles()
      ?: throw FileAccessException("NOT_READABLE", "Ordner nicht lesbar: $path")
    // Sorted before the cap, so the kept entries are folders first; false sorts before true, so
    // directories lead.
    val sorted = children.sortedWith(
      compareBy({ !it.isDirectory }, { it.name.lowercase() })
    )
    // Compared against the full count, so truncated is true only when entries were actually
    // dropped.
    val truncated = sorted.size > MAX_ENTRIES
    val entries = JSArray()
    for (f in sorted.take(MAX_ENTRIES)) {
      val isDir = f.isDirectory
      val mime = if (isDir) "" else mimeFor(f.name)
      entries.put(
        JSObject()
          .put("name", f.name)
          .put("path", f.path)
          .put("isDir", isDir)
          .put("size", if (isDir) 0L else f.length())
          .put("mime", mime)
          .put("kind", if (isDir) "folder" else kindOf(mime))
          .put("modified", f.lastModified())
      )
    }
    val result = JSObject()
      .put("path", dir.path)
      .put("entries", entries)
      .put("truncated", truncated)
    val parent = dir.parentFile
    // No parent at the storage root or at a filesystem root, so upward navigation stops there.
    if (parent != null && dir.path != storageRoot().path) result.put("parent", parent.path)
    return result
  }
}
