/*
 * Downloads a zip archive from a URL in the background, unpacks it under the app's files
 * directory, and then reports a status string through a callback. The caller passes the URL and
 * the status string as the two execute parameters. doInBackground streams the archive and counts
 * each written file in the shared count field. onPostExecute passes the status to the registered
 * IIdxTaskFinished, or "0" if the task failed or wrote no file. The callback fires only if
 * setFinishedItem was called before the task finishes.
 */
package com.velvetro.ccframework.symptomchecker.scapi

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.ccframework.BuildConfig

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class SCIndexAsyncTask(ctx: Context, cc_api_lang_code: String) : AsyncTask<String, Int, Long>() {
  internal var finishedItem: IIdxTaskFinished? = null
  val mOutputPath = String.format("%s%s%s", ctx.filesDir, File.separator, buildBasePath("sc", cc_api_lang_code))
  internal var count = 0
  internal var seconds = "1"
  internal var _location = ""

  interface IIdxTaskFinished {
    fun allDone(msg: String)
  }

  fun setFinishedItem(taskFinished: IIdxTaskFinished) {
    finishedItem = taskFinished
  }

  override fun doInBackground(vararg params: String): Long? {
    var count: Long = 0
		try
		{
      // With fewer than two parameters nothing is fetched, so count stays 0 and the callback
      // receives "0".
      if (params.size >= 2) {
        val url = URL(params[0])
        seconds = params[1]
        val conn = url.openConnection() as HttpURLConnection
        val inputStream = BufferedInputStream(conn.getInputStream())
        if (!BuildConfig.BUILD_TYPE.equals("pub_prod")) Log.i("SCIndexAsyncTask", "doInBackground(): url=" + url.toString() + " avail=" + inputStream.available())
        val zis = ZipInputStream(inputStream)
        var ze: ZipEntry?
        var size: Int
        val buffer = ByteArray(1024)
        _dirChecker(this.mOutputPath)
        while (zis.getNextEntry().also { ze = it } != null) {
          Log.i("SCIndexAsyncTask", "doInBackground(): Unzipping " + ze!!.name)
          if (ze!!.isDirectory) {
            _dirChecker(String.format("%s%s%s", this.mOutputPath, File.separator, ze!!.name))
            continue
          }
          // The trailing separator in the check below stops a sibling directory, whose name merely
          // begins with the output directory's name, from passing.
          val outPath = String.format("%s%s%s", this.mOutputPath, File.separator, ze!!.name)
          // skip entries that would be written outside the output directory
          if (!File(outPath).canonicalPath.startsWith(File(this.mOutputPath).canonicalPath + File.separator)) {
            continue
          }
          val outStream = FileOutputStream(outPath)
          Log.i("IndexAsynctask", "doInBackground(): Saving As " + ze!!.name)
          // Copies the current entry in 1024-byte chunks until read returns -1 at the end of that
          // entry.
          size = zis.read(buffer)
          while (size  !=  -1) {
            outStream.write(buffer, 0, size)
            size = zis.read(buffer)
          }
          zis.closeEntry()
          outStream.close()
          this.count++
        }
        zis.close()
        inputStream.close()
      }

		}
		catch (ex: Exception)
		{
      Log.e("SCIndexAsyncTask", "doInBackground(): " + ex.message)
      ex.printStackTrace()
      // A URL, network or I/O error reports "0" to the callback, even if some files were already
      // written.
      seconds = "0"
		}
    return count
  }

  private fun _dirChecker(dir: String) {
    val f = File(this._location + dir)
    if (!f.isDirectory) {
      f.mkdirs()
    }
  }

  override fun onPostExecute(result: Long?) {
    if (this.finishedItem != null) {
      if (this.count == 0) {
        seconds = "0"
      }
      finishedItem?.allDone(seconds)
    }
  }
}
