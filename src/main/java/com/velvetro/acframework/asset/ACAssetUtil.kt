/*
 * Reads and writes files as bytes, strings or JSON under a relative path built from an optional
 * directory and an optional language folder. A read looks first in the app's private files
 * directory and then in the packaged assets. If the file is in neither and a language was given,
 * the read retries once with no language. Writes go only to the private files directory, so a
 * written file shadows the asset at the same path on later reads. The string and JSON forms
 * convert and delegate to getFileBytes or putFileBytes, and I/O or parse failures are printed
 * rather than thrown.
 */
package com.velvetro.acframework.asset

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Marks "no language folder"; buildBasePath and getFileBytes compare against it ignoring case.
 */
const val NOLANG: String  = "NOLANG"
private const val TAG = "ACAssetUtil"


/**
 * Gives null for null input and for text whose top-level value is not an object, since the failed
 * cast is caught with the parse errors.
 */
fun stringToJSONObj(instr: String?): JSONObject? {
    var jsonobj: JSONObject? = null
    try {
        if (instr != null) {
            jsonobj = JSONTokener(instr).nextValue() as JSONObject
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return jsonobj
}

fun getFileJSON(ctx: Context, fileName: String) : JSONObject? {
    return getFileJSON(ctx, null, fileName, NOLANG)
}

fun getFileJSON(ctx: Context, directory: String?, fileName: String)  : JSONObject? {
    return getFileJSON(ctx, directory, fileName, NOLANG)
}

/**
 * The extension compiles to a static method taking (Context, String?, String), the same JVM
 * signature as the top-level overload above, so it needs its own JVM name.
 */
@JvmName("getFileJSONOf")
fun Context.getFileJSON(directory: String?, fileName: String) : JSONObject? = getFileJSON(this, directory, fileName)

fun getFileJSON(ctx: Context, directory: String?, fileName: String, lang: String) : JSONObject? {
    val buf = getFileBytes(ctx, directory, fileName, lang)
    var jsonobj: JSONObject? = null
    if (buf != null) {
        try {

            val instr = String(buf)
            // An array or primitive at the top level makes this cast throw, which is logged and
            // leaves the result null.
            jsonobj = JSONTokener(instr).nextValue() as JSONObject

        } catch (e: Exception) {
            Log.e(TAG, "getFileJSON tokener error: ${e.message}")
            e.printStackTrace()
        }
    }
    return jsonobj
}

fun getFileJSONArray(ctx: Context, fileName: String) : JSONArray? {
    return getFileJSONArray(ctx, null, fileName, NOLANG)
}

/**
 * Java callers also get a three-argument form in which lang is NOLANG.
 */
@JvmOverloads
fun getFileJSONArray(ctx: Context, directory: String?, fileName: String, lang: String = NOLANG) : JSONArray? {
    val buf = getFileBytes(ctx, directory, fileName, lang)
    var jsonobj: JSONArray? = null
    if (buf != null) {
        try {
            val instr = String(buf)
            jsonobj = JSONTokener(instr).nextValue() as JSONArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return jsonobj
}

fun putFileJSON(ctx: Context, fileName: String, jso: JSONObject) {
    putFileJSON(ctx, null, fileName, jso)
}

fun putFileJSON(ctx: Context, directory: String?, fileName: String, jso: JSONObject) {
    putFileJSON(ctx, directory, fileName, NOLANG, jso)
}

fun putFileJSON(ctx: Context, directory: String?, fileName: String, lang: String, jso: JSONObject) {
    // Kotlin's toByteArray and String(ByteArray) both use UTF-8, so text written here reads back
    // unchanged.
    val buf = jso.toString().toByteArray()
    putFileBytes(ctx, directory, fileName, lang, buf)
}

fun getFileString(ctx: Context, fileName: String) : String? {
    return getFileString(ctx, null, fileName, NOLANG)
}

fun getFileString(ctx: Context?, directory: String?, fileName: String)  : String? {
    return getFileString(ctx, directory, fileName, NOLANG)
}

fun getFileString(ctx: Context?, directory: String?, fileName: String, lang: String) : String? {
    val buf = getFileBytes(ctx, directory, fileName, lang)
    if (buf != null) {
        return String(buf)
    }
    return null
}

fun putFileString(ctx: Context, fileName: String, contents: String) {
    putFileString(ctx, null, fileName, NOLANG, contents)
}

fun putFileString(ctx: Context, directory: String, fileName: String, contents: String) {
    putFileString(ctx, directory, fileName, NOLANG, contents)
}

fun putFileString(ctx: Context, directory: String?, fileName: String, lang: String, contents: String) {
    val buf = contents.toByteArray()
    putFileBytes(ctx, directory, fileName, lang, buf)
}

fun getFileBytes(ctx: Context, fileName: String) : ByteArray? {
    return getFileBytes(ctx, null, fileName, NOLANG)
}

fun getFileBytes(ctx: Context?, directory: String?, fileName: String): ByteArray? {
    return getFileBytes(ctx, directory, fileName, NOLANG)
}


fun getFileBytes(ctx: Context?, directory: String?, fileName: String, lang: String): ByteArray? {
    // safety first
    if (ctx == null) return null

    // search for file in private storage
    var buf: ByteArray? = null
    val storagePath = buildFilePath(directory, fileName, lang)
    val storageFile = File(ctx.filesDir, storagePath)

    // One buffer and output stream serve whichever branch runs, with reads done in 4096-byte
    // chunks.
    var bos = ByteArrayOutputStream()
    var cbuf = ByteArray(4096)
    var n: Int
    // If the private file exists but reading it fails, the assets are not tried and the result
    // stays null.
    if (storageFile.exists()) {
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(storageFile)

            while (fis.read(cbuf).also { n = it } != -1) {
                bos.write(cbuf, 0, n)
            }
            buf = bos.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // clean up
            try {
                if (fis != null) {
                    fis.close()
                }
                bos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    } else {
        // get the built in assets ...
        var am = ctx.assets
        val basePath = buildBasePath(directory, lang)
        // AssetManager has no existence check, so the parent directory is listed first;
        // storagePath joins the same base path and file name for the open below.
        if (assetsExists(am, basePath, fileName)) {
            var inputStream: InputStream? = null
            try {
                inputStream = am.open(storagePath)
                while (inputStream!!.read(cbuf).also { n = it } != -1) {
                    bos.write(cbuf, 0, n)
                }
                buf = bos.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                    bos.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (!lang.equals(NOLANG, true)) {
            return getFileBytes(ctx, directory, fileName, NOLANG)
        }

    }
    if (buf == null) Log.e(TAG, "FILE: [${lang}/]${directory}/${fileName} not found.")
    return buf
}

fun putFileBytes(ctx: Context, fileName: String, contents: ByteArray) {
    putFileBytes(ctx, null, fileName, NOLANG, contents)
}

fun putFileBytes(ctx: Context, directory: String, fileName: String, contents: ByteArray) {
    putFileBytes(ctx, directory, fileName, NOLANG, contents)
}

/**
 * A null context only logs, and nothing is written.
 */
fun putFileBytes(ctx: Context?, directory: String?, fileName: String, lang: String, contents: ByteArray) {
    if (ctx != null) {
        val filePath = buildFilePath(directory, fileName, lang)
        val outFile = File(ctx.filesDir, filePath)
        val paths = File(ctx.filesDir , buildBasePath(directory, lang))
        var fos : FileOutputStream? = null
        try {
            // mkdirs creates the directory and language folders. createNewFile does nothing when
            // the file exists, and FileOutputStream then replaces its old contents.
            paths.mkdirs()
            outFile.createNewFile()
            fos = FileOutputStream(outFile)
            fos.write(contents)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }
    } else {
        Log.e(TAG, "NULL CONTEXT in putFileBytes")
    }
}

/**
 * Gives the same result as the top-level form with NOLANG; the receiver is not read.
 */
fun Context.buildFilePath(directory: String, fileName: String): String {
    val basePath = buildBasePath(directory, NOLANG)
    return if (basePath.isEmpty()) "${fileName}" else "${basePath}${File.separator}${fileName}"
}

/**
 * For example ("cfg", "a.json", "en") gives "cfg/en/a.json", and (null, "a.json", NOLANG) gives
 * "a.json".
 */
fun buildFilePath(directory : String?, fileName: String, lang: String): String {
    val basePath = buildBasePath(directory, lang)
    return if (basePath.isEmpty()) "${fileName}" else "${basePath}${File.separator}${fileName}"
}

fun buildBasePath(directory: String?, lang: String?): String {
    if (lang != null || directory != null) {
        // NOLANG matches in any case. For example, directory "cfg" with lang "nolang" gives "cfg",
        // with "en" gives "cfg/en", directory null with "en" gives "en", and with both null gives "".
        if (lang != null && !lang.equals(NOLANG, true)) {
            return if (directory != null) "${directory}${File.separator}${lang}" else lang
        } else {
            if (directory != null) return directory
        }
    }
    return ""
}


/**
 * AssetManager.list returns entry names of one directory, so a fileName holding slashes is split.
 * For example, dir "cfg" with "sub/a.json" lists "cfg/sub" and looks for "a.json"; an empty dir
 * lists just "sub".
 */
private fun assetsExists(am: AssetManager, dir: String, filename: String): Boolean {
    var fullDir = dir
    var file = filename

    val pathslash = filename.lastIndexOf("/")
    if (pathslash > -1) {
        fullDir = buildFilePath(dir, filename.substring(0, pathslash), NOLANG)
        file = filename.substring(pathslash+1)
    }
    var retval = false
    try {
        // An empty path lists the asset root; a listing error is printed and counts as not found.
        val aList = am.list(fullDir)
        if (aList != null) {
            retval = aList.contains(file)
        }

    } catch (e: IOException) {
        e.printStackTrace()
    }

    return retval
}
