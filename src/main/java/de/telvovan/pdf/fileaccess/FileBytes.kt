package de.telvovan.pdf.fileaccess

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.getcapacitor.JSObject
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

/**
 * Liest einen Dateiabschnitt als Base64 — für beide Quellen aus [FileBrowser.listFolder]
 * bzw. MediaStore:
 *  - `content://`  → [ContentResolver]
 *  - Dateipfad     → [RandomAccessFile]
 *
 * Pro Anfrage nur ein Abschnitt von höchstens [MAX_CHUNK] Bytes.
 */
internal object FileBytes {

  /**
   * 1024 * 1024 = 1,048,576 bytes, the largest buffer readChunk will allocate.
   */
  const val MAX_CHUNK = 1024 * 1024

  /** Dateigröße + Anzeigename; Fehlercodes `NOT_A_FILE` bzw. `NOT_READABLE` für fehlende/unlesbare Dateien. */
  fun stat(ctx: Context, source: String): JSObject {
    if (source.startsWith("content://")) {
      val uri = Uri.parse(source)
      ctx.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { c ->
          if (c.moveToFirst()) {
            // If a column is missing or NULL, name falls back to "datei" and size falls back to
            // -1.
            val name = c.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { if (it >= 0 && !c.isNull(it)) c.getString(it) else "datei" }
            val size = c.getColumnIndex(OpenableColumns.SIZE).let { if (it >= 0 && !c.isNull(it)) c.getLong(it) else -1L }
            // An unknown size counts as unreadable, so stat never returns -1.
            if (size < 0) throw FileAccessException("NOT_READABLE", "Datei nicht lesbar: $source")
            // The resolver's type wins; the file extension is only the fallback.
            val mime = ctx.contentResolver.getType(uri) ?: FileBrowser.mimeFor(name)
            return JSObject().put("name", name).put("size", size).put("mime", mime)
          }
        }
      // Reached when query returns null or the cursor has no first row.
      throw FileAccessException("NOT_READABLE", "Datei nicht lesbar: $source")
    }
    val file = File(source)
    if (!file.isFile) throw FileAccessException("NOT_A_FILE", "Keine Datei: $source")
    if (!file.canRead()) throw FileAccessException("NOT_READABLE", "Datei nicht lesbar: $source")
    return JSObject()
      .put("name", file.name)
      .put("size", file.length())
      .put("mime", FileBrowser.mimeFor(file.name))
  }

  /** Liest höchstens [length] Bytes ab [offset]; `eof` ist true wenn das Dateiende erreicht ist. */
  fun readChunk(ctx: Context, source: String, offset: Long, length: Int): JSObject {
    // For example, length 0 becomes 1 and length 5,000,000 becomes 1,048,576.
    val want = length.coerceIn(1, MAX_CHUNK)
    val buf = ByteArray(want)
    val read = if (source.startsWith("content://")) {
      val uri = Uri.parse(source)
      ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
        FileInputStream(pfd.fileDescriptor).use { stream ->
          stream.channel.position(offset)
          fill(buf) { b, off, len -> stream.read(b, off, len) }
        }
      } ?: throw FileAccessException("NOT_READABLE", "Datei nicht lesbar: $source")
    } else {
      val file = File(source)
      if (!file.isFile) throw FileAccessException("NOT_A_FILE", "Keine Datei: $source")
      if (!file.canRead()) throw FileAccessException("NOT_READABLE", "Datei nicht lesbar: $source")
      RandomAccessFile(file, "r").use { raf ->
        raf.seek(offset)
        fill(buf) { b, off, len -> raf.read(b, off, len) }
      }
    }
    // Only the first `read` bytes are encoded; NO_WRAP keeps line breaks out of the string.
    val data = if (read > 0) Base64.encodeToString(buf, 0, read, Base64.NO_WRAP) else ""
    return JSObject()
      .put("data", data)
      .put("bytes", read)
      .put("eof", read < want)
  }

  /** Füllt [buf] aus [read] bis Puffer voll oder Quelle leer; liefert die gelesene Byteanzahl. */
  private fun fill(buf: ByteArray, read: (ByteArray, Int, Int) -> Int): Int {
    var total = 0
    while (total < buf.size) {
      val n = read(buf, total, buf.size - total)
      // -1 marks the end of the stream; 0 also stops, so the loop cannot spin without making
      // progress.
      if (n <= 0) break
      total += n
    }
    return total
  }
}
