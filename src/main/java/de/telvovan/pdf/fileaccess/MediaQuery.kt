/*
 * Pages through the MediaStore Files table for image and video rows, newest first. Each row
 * becomes a JSObject with a type-specific content URI, name, size, MIME type, timestamps in
 * milliseconds and, when present, a file path. From API 30 the filter, sort and paging are passed
 * as Bundle query arguments; before that they are passed as a selection string and as LIMIT/OFFSET
 * appended to the sort clause. Paging has no state between calls: the caller passes offset and
 * limit each time and reads hasMore.
 */
package de.telvovan.pdf.fileaccess

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

/**
 * Listet Bilder und Videos über [MediaStore].
 *
 * Sortiert jüngste zuerst (`DATE_ADDED` DESC). Seitenweise über [offset]/[limit].
 */
internal object MediaQuery {

  /**
   * These columns are the ones read back by getColumnIndexOrThrow below.
   */
  private val PROJECTION = arrayOf(
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.DISPLAY_NAME,
    MediaStore.Files.FileColumns.SIZE,
    MediaStore.Files.FileColumns.DATE_ADDED,
    MediaStore.Files.FileColumns.DATE_MODIFIED,
    MediaStore.Files.FileColumns.MIME_TYPE,
    MediaStore.Files.FileColumns.MEDIA_TYPE,
    MediaStore.Files.FileColumns.DATA
  )

  /** Listet eine Seite Medien-Einträge. [offset]/[limit] steuern die Paginierung. */
  fun list(ctx: Context, limit: Int, offset: Int): JSObject {
    // The Files table holds every media type, so the MEDIA_TYPE selection narrows it to images and
    // videos.
    val uri = MediaStore.Files.getContentUri("external")
    val type = MediaStore.Files.FileColumns.MEDIA_TYPE
    val args = arrayOf(
      MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
      MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
    )
    // _ID DESC breaks ties between rows with the same DATE_ADDED, so their order stays fixed from
    // page to page.
    val sort = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC, ${MediaStore.Files.FileColumns._ID} DESC"

    val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bundle = Bundle().apply {
        putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "$type IN (?, ?)")
        putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
        putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort)
        // With limit 50 and offset 100, this returns rows 101 to 150 of the sorted result.
        putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
        putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
      }
      ctx.contentResolver.query(uri, PROJECTION, bundle, null)
    } else {
      // Vor API 30: Paginierung über den klassischen SQL-"LIMIT x OFFSET y"-Zusatz statt der
      // Query-Argumente
      ctx.contentResolver.query(uri, PROJECTION, "$type IN (?, ?)", args, "$sort LIMIT $limit OFFSET $offset")
    }

    val items = JSArray()
    // A null cursor leaves items empty.
    cursor?.use { c ->
      val idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
      val nameCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
      val sizeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
      val addedCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
      val modCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
      val mimeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
      val typeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
      val dataCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)

      while (c.moveToNext()) {
        val id = c.getLong(idCol)
        // The selection admits only image and video rows, so anything that is not a video is
        // treated as an image.
        val isVideo = c.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        val base = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val item = JSObject()
          .put("id", id)
          .put("uri", ContentUris.withAppendedId(base, id).toString())
          .put("name", c.getString(nameCol) ?: "")
          .put("size", c.getLong(sizeCol))
          .put("mime", c.getString(mimeCol) ?: "")
          .put("kind", if (isVideo) "video" else "image")
          // alle Zeitstempel als Unix-Millisekunden, nicht die MediaStore-Rohwerte
          // (1970-Sekunden) — einheitlich mit dem File-Pfad
          .put("added", c.getLong(addedCol) * 1000L)
          .put("modified", c.getLong(modCol) * 1000L)
        // DATA can be NULL, in which case the item has no "path" key.
        val data = c.getString(dataCol)
        if (data != null) item.put("path", data)
        items.put(item)
      }
    }
    // A full page sets hasMore. With 100 rows and limit 50, the page at offset 50 still reports
    // true, and the page at offset 100 then comes back empty.
    return JSObject()
      .put("items", items)
      .put("offset", offset)
      .put("limit", limit)
      // mehr vermutet genau dann, wenn die Seite voll war
      .put("hasMore", items.length() >= limit)
  }
}
