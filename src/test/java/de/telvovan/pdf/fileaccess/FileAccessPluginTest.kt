package de.telvovan.pdf.fileaccess

import android.Manifest
import com.getcapacitor.PluginCall
import media.MediaProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FileAccessPluginTest {

  @get:Rule
  val tmp = TemporaryFolder()

  private lateinit var root: File
  private lateinit var media: MediaProvider
  private val plugin = FileAccessPlugin()

  @Before
  fun setUp() {
    root = tmp.newFolder("storage")
    media = device(root, grant = false)
    plugin.context = RuntimeEnvironment.getApplication()
  }

  @After
  fun tearDown() = media.shutdown()

  private fun file(path: String, text: String = "", seconds: Long = 0): File =
    File(root, path).apply {
      parentFile.mkdirs()
      writeText(text)
      if (seconds > 0) setLastModified(seconds * 1000)
    }

  /**
   * Returns the call whether it was resolved or rejected; result's !! makes a rejection fail the
   * test with a NullPointerException.
   */
  private fun call(method: (PluginCall) -> Unit, options: String = "{}") = PluginCall(JSONObject(options)).also(method)

  private fun result(method: (PluginCall) -> Unit, options: String = "{}"): JSONObject = call(method, options).result!!

  private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

  @Test
  fun statusLevelFollowsPermissions() {
    // Shadow grants accumulate within the test, so the level climbs from none to media to
    // allFiles.
    assertEquals("none", result(plugin::status).getString("level"))
    grant(Manifest.permission.READ_MEDIA_IMAGES)
    assertFalse("one media permission alone is no media access", result(plugin::status).getBoolean("media"))
    grant(Manifest.permission.READ_MEDIA_VIDEO)
    assertEquals("media", result(plugin::status).getString("level"))
    grant(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    assertEquals("allFiles", result(plugin::status).getString("level"))
  }

  @Test
  fun requestMediaResolvesWithStatus() {
    grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    // requestMedia shows no dialog here: mediaResult runs at once and answers with status, so
    // permissions granted beforehand report media as true.
    assertTrue(result(plugin::requestMedia).getBoolean("media"))
  }

  @Test
  fun rootsSkipMissingFoldersAndKeepNestedOnes() {
    file("DCIM/Camera/a.jpg")
    file("Telegram")
    // Telegram is written as a plain file, not a folder, and the expected list has no group for
    // it. DCIM/Camera yields both camera and dcim.
    val groups = result(plugin::roots).getJSONArray("roots").let { a -> List(a.length()) { a.getJSONObject(it).getString("group") } }
    assertEquals(listOf("internal", "camera", "dcim"), groups)
  }

  @Test
  fun listFolderPutsFoldersFirstIgnoringCase() {
    file("Docs/B.txt"); file("Docs/a.pdf"); file("Docs/Zdir/x"); file("Docs/cdir/x")
    val list = result(plugin::listFolder, """{"path":"$root/Docs"}""")
    val entries = list.getJSONArray("entries")
    // Folders come before files, and names compare ignoring case: cdir precedes Zdir, and a.pdf
    // precedes B.txt.
    assertEquals(listOf("cdir", "Zdir", "a.pdf", "B.txt"), List(entries.length()) { entries.getJSONObject(it).getString("name") })
    assertEquals("pdf", entries.getJSONObject(2).getString("kind"))
    assertEquals(root.path, list.getString("parent"))
    assertFalse(list.getBoolean("truncated"))
    assertFalse("no parent at the storage root", result(plugin::listFolder, """{"path":"$root"}""").has("parent"))
  }

  @Test
  fun listFolderCapsAt5000() {
    val dir = File(root, "many").apply { mkdirs() }
    // 5001 entries in the folder come back as 5000, with truncated set.
    repeat(5001) { File(dir, "f$it").createNewFile() }
    val list = result(plugin::listFolder, """{"path":"$dir"}""")
    assertEquals(5000, list.getJSONArray("entries").length())
    assertTrue(list.getBoolean("truncated"))
  }

  @Test
  fun statGuessesMimeIgnoringCase() {
    // The whole JSON string is compared, so the keys, their order and their values must all match;
    // the uppercase .PDF still maps to application/pdf.
    assertEquals(JSONObject("""{"name":"Scan.PDF","size":3,"mime":"application/pdf"}""").toString(),
      result(plugin::stat, """{"source":"${file("Scan.PDF", "abc")}"}""").toString())
    assertEquals("application/octet-stream", result(plugin::stat, """{"source":"${file("x.unknownext")}"}""").getString("mime"))
  }

  @Test
  fun readChunkClampsLengthAndReportsEof() {
    val path = file("a.bin", "0123456789").path
    // In "0123456789", offset 2 with length 3 gives "234"; eof stays false because 5 is less than
    // 10.
    val part = result(plugin::readChunk, """{"source":"$path","offset":2,"length":3}""")
    assertEquals("234", String(Base64.getDecoder().decode(part.getString("data"))))
    assertFalse(part.getBoolean("eof"))
    // A length of 0 still reads 1 byte. Offset 8 with the default length reads the last 2 bytes
    // and sets eof.
    assertEquals(1, result(plugin::readChunk, """{"source":"$path","length":0}""").getInt("bytes"))
    val tail = result(plugin::readChunk, """{"source":"$path","offset":8}""")
    assertEquals(2, tail.getInt("bytes"))
    assertTrue(tail.getBoolean("eof"))
    // An offset past the end gives empty data with eof set, and a requested length of 5000000 is
    // cut to MAX_CHUNK.
    val past = result(plugin::readChunk, """{"source":"$path","offset":50}""")
    assertEquals("", past.getString("data"))
    assertTrue(past.getBoolean("eof"))
    val big = file("big.bin", "x".repeat(FileBytes.MAX_CHUNK + 10)).path
    assertEquals(FileBytes.MAX_CHUNK, result(plugin::readChunk, """{"source":"$big","length":5000000}""").getInt("bytes"))
  }

  @Test
  fun errorsRejectWithTheirCodes() {
    val missing = "$root/missing"
    // Without options the path becomes "", which is answered with NOT_A_FOLDER.
    assertEquals("NOT_A_FOLDER", call(plugin::listFolder).errorCode)
    assertEquals("NOT_A_FILE", call(plugin::stat, """{"source":"$missing"}""").errorCode)
    assertEquals("NOT_A_FILE", call(plugin::readChunk, """{"source":"$root"}""").errorCode)
    // No row has _id 99, so the content URI is rejected with NOT_READABLE and its German message.
    val noRow = call(plugin::stat, """{"source":"content://media/external/images/media/99"}""")
    assertEquals("NOT_READABLE Datei nicht lesbar: content://media/external/images/media/99", "${noRow.errorCode} ${noRow.errorMessage}")
  }

  @Test
  fun listMediaPagesNewestFirst() {
    // The PDF is not indexed because its MIME type is neither image nor video, so only 3 items
    // exist: two on the first page, then old.jpg alone with hasMore false. A date of 1_000 s comes
    // back as added 1_000_000.
    file("DCIM/old.jpg", seconds = 1_000)
    file("DCIM/new.png", seconds = 2_000)
    file("Movies/clip.mp4", seconds = 2_000)
    file("Download/doc.pdf", seconds = 3_000)
    val first = result(plugin::listMedia, """{"limit":2}""")
    val items = first.getJSONArray("items")
    val (a, b) = List(2) { items.getJSONObject(it) }
    assertEquals(setOf("new.png", "clip.mp4"), setOf(a.getString("name"), b.getString("name")))
    assertTrue("equal dates: higher _id first", a.getLong("id") > b.getLong("id"))
    assertTrue(first.getBoolean("hasMore"))
    val video = if (a.getString("kind") == "video") a else b
    assertEquals("content://media/external/video/media/${video.getLong("id")}", video.getString("uri"))
    val rest = result(plugin::listMedia, """{"limit":2,"offset":2}""")
    val old = rest.getJSONArray("items").getJSONObject(0)
    assertEquals(1, rest.getJSONArray("items").length())
    assertFalse(rest.getBoolean("hasMore"))
    assertEquals("image", old.getString("kind"))
    assertEquals("content://media/external/images/media/${old.getLong("id")}", old.getString("uri"))
    assertEquals(1_000_000L, old.getLong("added"))
  }

  @Test
  fun contentUriStatAndRead() {
    // "PNGDATA" is 7 bytes, so offset 3 with length 10 reads "DATA" and reaches eof.
    file("Pictures/a.png", "PNGDATA")
    val uri = result(plugin::listMedia).getJSONArray("items").getJSONObject(0).getString("uri")
    assertEquals(JSONObject("""{"name":"a.png","size":7,"mime":"image/png"}""").toString(),
      result(plugin::stat, """{"source":"$uri"}""").toString())
    val chunk = result(plugin::readChunk, """{"source":"$uri","offset":3,"length":10}""")
    assertEquals("DATA", String(Base64.getDecoder().decode(chunk.getString("data"))))
    assertTrue(chunk.getBoolean("eof"))
  }
}
