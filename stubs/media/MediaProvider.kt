/*
 * Stand-in for the device's media provider (authority `media`), which is part of the device and
 * which Robolectric does not bring; the example and the tests register it and shut it down. When it
 * starts and before each query of a collection it indexes the image and video files under the
 * external storage folder in an SQLite table with MediaStore's column names (dates in seconds; a
 * file counts as added when it was last modified), then answers the query's selection, arguments,
 * sort order, limit and offset. An item's URI gives its row and opens its file for reading.
 */
package media

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {

  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _size INTEGER, " +
        "date_added INTEGER, date_modified INTEGER, mime_type TEXT, media_type INTEGER, _data TEXT UNIQUE)"
    )
    scan()
    return true
  }

  override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
    val args = queryArgs ?: Bundle.EMPTY
    val page = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
      arrayOf("${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}", "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)}")
    } else {
      emptyArray()
    }
    return select(
      uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
      args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), page
    )
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
    select(uri, projection, selection, selectionArgs, sortOrder, emptyArray())

  /** An item's URI ends in its `_id` and selects that row alone; a collection is indexed anew first. */
  private fun select(
    uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?, page: Array<String>
  ): Cursor {
    val id = uri.lastPathSegment?.toLongOrNull()
    val (where, args) = if (id != null) {
      "_id = ?" to arrayOf("$id")
    } else {
      scan()
      selection to (selectionArgs ?: emptyArray())
    }
    val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM files" +
      where?.let { " WHERE $it" }.orEmpty() +
      sortOrder?.let { " ORDER BY $it" }.orEmpty() +
      (if (page.isEmpty()) "" else " LIMIT ? OFFSET ?")
    return db.rawQuery(sql, args + page)
  }

  private fun scan() {
    for (file in Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile }) {
      val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: continue
      val type = when {
        mime.startsWith("image/") -> FileColumns.MEDIA_TYPE_IMAGE
        mime.startsWith("video/") -> FileColumns.MEDIA_TYPE_VIDEO
        else -> continue
      }
      val seconds = file.lastModified() / 1000
      val row = ContentValues()
      row.put(FileColumns.DISPLAY_NAME, file.name)
      row.put(FileColumns.SIZE, file.length())
      row.put(FileColumns.DATE_ADDED, seconds)
      row.put(FileColumns.DATE_MODIFIED, seconds)
      row.put(FileColumns.MIME_TYPE, mime)
      row.put(FileColumns.MEDIA_TYPE, type)
      row.put(FileColumns.DATA, file.path)
      // Files already indexed keep their row and _id, so pages stay stable.
      db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_IGNORE)
    }
  }

  private fun column(uri: Uri, name: String): String? =
    db.rawQuery("SELECT $name FROM files WHERE _id = ?", arrayOf(uri.lastPathSegment.orEmpty())).use {
      if (it.moveToFirst()) it.getString(0) else null
    }

  override fun getType(uri: Uri): String? = column(uri, FileColumns.MIME_TYPE)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val path = column(uri, FileColumns.DATA) ?: throw FileNotFoundException("$uri")
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun shutdown() = db.close()

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
