/*
 * Reads language-specific content files (version, config, manifest, menus, contacts, alerts,
 * templates, onboarding groups) and turns them into model objects; it also builds the version
 * picker rows, resolves image asset paths and unpacks a downloaded archive. Every read goes
 * through getFileJSON or getFileString, which pass ccHost and api_lang_code to the shared asset
 * helpers, so the language code picks the folder for every file. JSON-object getters fall back to
 * an empty JSONObject when a file is missing, while Gson-based getters return null. Unzipping runs
 * in two passes over the same archive. The first pass, through ZipFile, creates directories and
 * empty files. The second, through ZipInputStream, writes the bytes. Both passes check each entry
 * name with resolveEntryFile, which rejects names that resolve outside the output directory.
 */
package com.velvetro.ccframework.ccapi

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView

import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.putFileBytes
import com.velvetro.acframework.asset.getBitmap
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataAppConfig
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataLanguage
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataManifest
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataVer
import com.velvetro.ccframework.ccapi.model.data.VersionRow
import com.velvetro.ccframework.ccapi.model.view.CCAPIAlert
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewTemplate
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriageOption
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import org.json.JSONObject

/**
 * api_lang_code is put into every read, write, image and unzip path, so one instance serves
 * exactly one language.
 */
class CCAPIContentProvider(val api_lang_code:String, private val ccHost: CCHostActivity) {

    /**
     * Used only for filesDir when building the archive input and output paths.
     */
    private val ctx: Context = ccHost.applicationContext

    fun getApiVer(): CCAPIDataVer {
        // A missing or unreadable ver.json still yields a CCAPIDataVer, built from an empty
        // JSONObject.
        val jsonObj = getFileJSON("cc","ver.json")
        return CCAPIDataVer(jsonObj ?: JSONObject())
    }

    fun getApiAppConfig(): CCAPIDataAppConfig {
        val jsonObj = getFileJSON("cc","appConfig.json")
        return CCAPIDataAppConfig(jsonObj ?: JSONObject())
    }

    fun getApiManifest(): CCAPIDataManifest {
        val jsonObj = getFileJSON("cc","manifest.json")
        return CCAPIDataManifest(jsonObj ?: JSONObject())
    }

    fun getApiTriageOptions(): List<SCETriageOption> {
        val content = getFileString("cc","triageOptions.json")
        // The TypeToken keeps the element type, because List<SCETriageOption>::class alone would
        // lose it to erasure.
        val listType = object : TypeToken<List<SCETriageOption>>() {}.type
        return Gson().fromJson<List<SCETriageOption>>(content,listType)
    }

    /**
     * Builds at most four rows in the fixed order Published, Preview, QA, Edit, adding each only
     * when its id is above 0. For example, pub_ver 12, qa_ver 15, a ver.json status of VER_QA and
     * version 2.3.1 give the rows "Published 12" and "QA 15 2.3.1"; only the second is selected.
     */
    fun getApiVersionRows(): ArrayList<CCRowData> {
        val jsonObj = getFileJSON("cc","app.json")
        val appData = CCAPIDataApp(jsonObj ?: JSONObject())
        val lang_obj = appData.findLanguage(api_lang_code)

        val ver_flag = ccHost.getVerFlag()
        val apiVer = getApiVer()
        val currentVerStatus = apiVer.status
        // A mismatch between the host flag and ver.json is only logged. Selection below follows
        // the ver.json status, not the host flag.
        if (ver_flag != currentVerStatus) Log.e(TAG,"getApiVersionRows():: ver_flag ($ver_flag) != currentVerStatus(${currentVerStatus})")

        val versionRows = ArrayList<CCRowData>()
        // Elvis binds tighter than the comparison, so this reads (pub_ver ?: 0) > 0. If no
        // language entry is found, all four checks fail and the list is empty.
        if ( lang_obj?.pub_ver ?: 0 > 0) {
            val version = CCAPIDataVer()
            version.id = lang_obj?.pub_ver ?: 0
            version.status = CCAPIDataLanguage.VER_PUB
            val verRow = VersionRow("Published ${version.id}",version)
            if (currentVerStatus == CCAPIDataLanguage.VER_PUB) {
                verRow.isSelected = true
                verRow.displayName += " ${apiVer.major}.${apiVer.minor}.${apiVer.rev}"
            }
            // The label is taken after the version suffix is appended, so the selected row shows
            // major.minor.rev.
            val rowData = CCRowData(verRow.displayName)
            rowData.setObject(verRow)
            versionRows.add(rowData)
        }
        if (lang_obj?.prev_ver ?: 0 > 0) {
            val version = CCAPIDataVer()
            version.id = lang_obj?.prev_ver ?: 0
            version.status = CCAPIDataLanguage.VER_PREV
            val verRow = VersionRow("Preview ${version.id}",version)
            if (currentVerStatus == CCAPIDataLanguage.VER_PREV) {
                verRow.isSelected = true
                verRow.displayName += " ${apiVer.major}.${apiVer.minor}.${apiVer.rev}"
            }
            val rowData = CCRowData(verRow.displayName)
            rowData.setObject(verRow)
            versionRows.add(rowData)
        }
        if (lang_obj?.qa_ver ?: 0 > 0) {
            val version = CCAPIDataVer()
            version.id = lang_obj?.qa_ver ?: 0
            version.status = CCAPIDataLanguage.VER_QA
            val verRow = VersionRow("QA ${version.id}",version)
            if (currentVerStatus == CCAPIDataLanguage.VER_QA) {
                verRow.isSelected = true
                verRow.displayName += " ${apiVer.major}.${apiVer.minor}.${apiVer.rev}"
            }
            val rowData = CCRowData(verRow.displayName)
            rowData.setObject(verRow)
            versionRows.add(rowData)
        }
        if (lang_obj?.edit_ver ?: 0 > 0) {
            val version = CCAPIDataVer()
            version.id = lang_obj?.edit_ver ?: 0
            version.status = CCAPIDataLanguage.VER_EDIT
            val verRow = VersionRow("Edit ${version.id}",version)
            if (currentVerStatus == CCAPIDataLanguage.VER_EDIT) {
                verRow.isSelected = true
                verRow.displayName += " ${apiVer.major}.${apiVer.minor}.${apiVer.rev}"
            }
            val rowData = CCRowData(verRow.displayName)
            rowData.setObject(verRow)
            versionRows.add(rowData)
        }

        return versionRows
    }

    /**
     * Re-reads app.json and ver.json on every call and returns the first row marked selected. It
     * returns null when no row's status matches the current one.
     */
    fun getSelectedApiVersionRow(): VersionRow? {
        val versionRows = getApiVersionRows()
        for (i in 0 until versionRows.size) {
            // Rows with a null object are skipped. An object of any other type would fail the cast
            // with a ClassCastException.
            val versionRow = versionRows[i].getObject() as VersionRow? ?: continue
            if (!versionRow.isSelected) continue
            return versionRow
        }
        return null
    }

    fun getApiMenu(id: Int?): CCAPIMenu? {
        // A null id returns null without touching storage.
        return if (id != null) getApiMenu(id.toString()) else null
    }

    fun getApiMenu(id: String?): CCAPIMenu? {
        // Reads menu/<id>.json from the language folder and maps it straight to CCAPIMenu with
        // Gson.
        val content = getFileString("cc","menu/${id}.json")
        return Gson().fromJson(content,CCAPIMenu::class.java)
    }

    fun getApiContact(id: Int): CCAPIContact? {
        return getApiContact(id.toString())
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getApiContact(id: String?): CCAPIContact? {
        // A null id or an absent file short-circuits to null before Gson is called.
        if (id == null) {
            return null
        }
        var obj: CCAPIContact? = null
        val content = getFileString("cc","contact/${id}.json")
        if (content != null) {
            obj = Gson().fromJson(content,CCAPIContact::class.java)
        }
        return obj
    }

    fun getApiContactViewTemplate(id: Int): CCAPIContactViewTemplate? {
        return getApiContactViewTemplate(id.toString())
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getApiContactViewTemplate(id: String?): CCAPIContactViewTemplate? {
        if (id == null) {
            return null
        }
        var obj: CCAPIContactViewTemplate? = null
        val content = getFileString("cc","contactView/${id}.json")
        if (content != null) {
            obj = Gson().fromJson(content,CCAPIContactViewTemplate::class.java)
            // Logs the parsed template re-serialised to JSON, not the raw file text.
            Log.i("TEMPLATE","${Gson().toJson(obj)}")
        }
        return obj
    }

    fun getApiContactViewModel(contactId: Int, templateId: Int): CCAPIContactViewModel? {
        return getApiContactViewModel(contactId.toString(), templateId.toString())
    }

    fun getApiContactViewModel(contactId: String, templateId: String): CCAPIContactViewModel? {
        val contact = getApiContact(contactId)
        val template = getApiContactViewTemplate(templateId)
        // Both parts must load. If either the contact or the template is missing, the result is
        // null.
        return if (contact != null && template != null) {
            CCAPIContactViewModel(contact, template)
        } else null
    }

    fun getApiAlert(id: Int): CCAPIAlert? {
        return getApiAlert(id.toString())
    }

    fun getApiAlert(id: String): CCAPIAlert? {
        var alert: CCAPIAlert?
        try {
            val content = getFileString("cc","alert/${id}.json")
            Log.i(TAG, "getApiAlert: Alert = $content")
            // The alert needs ccHost at construction, and fromJSON fills in its fields afterwards.
            alert = CCAPIAlert(ccHost)
            alert.fromJSON(JSONObject(content))
        } catch (e: Exception) {
            alert = null
            e.printStackTrace()
        }
        return alert
    }

    fun getApiMustacheTemplate(id: Int): CCAPIMustacheTemplate? {
        return getApiMustacheTemplate(id.toString())
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getApiMustacheTemplate(id: String): CCAPIMustacheTemplate? {
        var obj: CCAPIMustacheTemplate?
        val content = getFileString("cc","mustache/${id}.json")
        // There is no null check here: a missing file gives a null content string, and Gson
        // returns null for that.
        obj = Gson().fromJson(content,CCAPIMustacheTemplate::class.java)
        Log.i("TEMPLATE","${Gson().toJson(obj)}")
        return obj
    }

    fun getApiAppOnboarding(id: Int?): CCAPIDataOnboardGroup? {
        // A null id is read as group 0, that is onboardGroup/0.json.
        return getApiAppOnboarding((id ?: 0).toString())
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getApiAppOnboarding(id: String): CCAPIDataOnboardGroup? {
        var obj: CCAPIDataOnboardGroup?
        val content = getFileString("cc","onboardGroup/${id}.json")
        obj = Gson().fromJson(content,CCAPIDataOnboardGroup::class.java)
        Log.i("ONBOARD","${Gson().toJson(obj)}")
        return obj
    }

    fun putApiFileBytes(directory: String, fileName: String, contents: ByteArray) {
        // Stores the bytes under the given directory for the current language, the same place the
        // getters read from.
        putFileBytes(ccHost, directory, fileName, api_lang_code, contents)
    }

    fun setApiDrawable(fileName: Int, iv: ImageView): Boolean {
        return setApiDrawable(fileName.toString(), iv)
    }

    fun setApiDrawable(fileName: String, iv: ImageView): Boolean {
        // Image paths follow cc/<lang>/img/<name>; for language "en" and image 42 this gives
        // cc/en/img/42.
        val assetPath = "cc/${api_lang_code}/img/${fileName}"
        return setDrawable(ccHost, assetPath, iv)
    }

    fun setRoundedApiDrawable(fileName: Int, iv: ImageView): Boolean {
        return setRoundedApiDrawable(fileName.toString(), iv)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setRoundedApiDrawable(fileName: String, iv: ImageView): Boolean {
        val assetPath = "cc/${api_lang_code}/img/${fileName}"
        // Uses the same path as setApiDrawable; the only difference is the false passed to
        // setDrawable.
        return setDrawable(ccHost, assetPath, iv, false)
    }

    fun getApiBitmap(fileName: String): Bitmap? {
        val assetPath = "cc/${api_lang_code}/img/${fileName}"
        return getBitmap(ccHost, assetPath)
    }

    @Throws(IOException::class)
    fun unzipApiFile(inputDirectory: String, inputFilename: String, outputDirectory: String) {
        unzipFile(inputDirectory, inputFilename, outputDirectory, api_lang_code)
    }

    private fun getFileJSON(directory: String, fileName: String): JSONObject? {
        return com.velvetro.acframework.asset.getFileJSON(ccHost, directory, fileName, api_lang_code)
    }

    private fun getFileString(directory: String, fileName: String): String? {
        return com.velvetro.acframework.asset.getFileString(ccHost, directory, fileName, api_lang_code)
    }

    @Throws(IOException::class)
    private fun unzipFile(inputPath: String, inputFilename: String, outputPath: String, lang: String) {
        // Both paths sit under the app's filesDir, with the language folded in by the path
        // builders.
        val mInputPath = ctx.filesDir.toString() + File.separator + buildFilePath(inputPath, inputFilename, lang)
        val mOutputPath = ctx.filesDir.toString() + File.separator + buildBasePath(outputPath, lang)

        Log.e(TAG, "unzipApiFile()::mInputPath=${mInputPath}")
        Log.e(TAG, "unzipApiFile()::mOutputPath=${mOutputPath}")
        // If the archive cannot be opened, the first pass is skipped. The second pass then fails
        // on FileInputStream, and that error is logged and rethrown.
        var zipFile = getZipFile(ctx, inputPath, inputFilename, lang)
        if (zipFile != null) {
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()

                // Creating every directory and an empty file first means that parent folders exist
                // before the second pass writes content.
                unzipEntry(zipFile,entry,mOutputPath)
            }
            zipFile.close()
        }

        // Makes sure the output base exists even for an archive with no entries.
        dirChecker(mOutputPath,"")

        // The second pass fills in the file contents. Any failure from here on, including an entry
        // outside the output directory, is logged, stops the remaining entries and is rethrown.
        try {
            var fin = FileInputStream(mInputPath)
            val zin = ZipInputStream(fin)
            var ze: ZipEntry? = null
            ze = zin.nextEntry
            while (ze != null) {
                Log.v("Decompress", "Unzipping " + ze.name + " to location " + mOutputPath)
                // Resolved before the directory check, so an escaping name throws for directory
                // entries too.
                val entryOutputFile = resolveEntryFile(mOutputPath, ze.name)
                if (ze.isDirectory) {
                    dirChecker(mOutputPath,ze.name)
                } else {
                    Log.e(TAG, "unzipApiFile()::FileOutputStream path=${mOutputPath + File.separator + ze.name}")
                    // Opening the stream truncates the empty placeholder left by the first pass.
                    val fout = FileOutputStream(entryOutputFile)
                    val buffer = ByteArray(8192)
                    var len = 0
                    len = zin.read(buffer)
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while (len != -1) {
                        fout.write(buffer, 0, len)
                        len = zin.read(buffer)
                    }
                    fout.close()
                    zin.closeEntry()
                }
                // getNextEntry closes any entry still open, which covers directory entries that
                // skip closeEntry.
                ze = zin.nextEntry
            }
            zin.close()

        } catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
            throw e
        }
    }

    private fun dirChecker(location: String, dir: String) {
        val f = File(location + "/" + dir)
        // mkdirs also creates missing parents, and its result is ignored. With an empty dir the
        // path ends in "/", which still names the location itself.
        if (!f.isDirectory) {
            f.mkdirs()
        }
    }

    companion object {
        private const val TAG = "CCAPIContentProvider"
        /**
         * Returns null only when opening throws IOException, such as for a missing file or one
         * that is not an archive.
         */
        private fun getZipFile(ctx: Context, path: String, filename: String, lang: String): ZipFile? {
            var zipFile: ZipFile? = null
            val inputPath = buildFilePath(path, filename, lang)
            val inputZipFile = File(ctx.filesDir, inputPath)
            try {
                zipFile = ZipFile(inputZipFile)
            } catch (e: IOException) {
                return null
            }
            return zipFile
        }

        // Creates the directory, or an empty output file, for the entry
        @Throws(IOException::class)
        private fun unzipEntry(zipfile: ZipFile, entry: ZipEntry, outputDir: String) {
            // Throws before anything is created if the entry name escapes the output directory.
            val outputFile = resolveEntryFile(outputDir, entry.name)
            if (entry.isDirectory) {
                createDir(outputFile)
                return
            }
            if (!outputFile.parentFile.exists()) {
                createDir(outputFile.parentFile)
            }
            // The entry stream is opened and closed without copying anything. This pass leaves a
            // zero-length file, and the bytes come from the second pass.
            val inputStream = BufferedInputStream(zipfile.getInputStream(entry))
            val outputStream: BufferedOutputStream

            try {
                outputStream = BufferedOutputStream(FileOutputStream(outputFile))
            } catch (e: Throwable) {
                inputStream.close()
                throw e
            }
            outputStream.flush()
            outputStream.close()
            inputStream.close()
        }

        @Throws(IOException::class)
        private fun resolveEntryFile(outputDir: String, entryName: String): File {
            val base = File(outputDir).canonicalFile
            val target = File(base, entryName).canonicalFile
            if (target != base && !target.path.startsWith(base.path + File.separator)) {
                throw IOException("Zip entry outside output directory: $entryName")
            }
            return target
        }

        private fun createDir(dir: File) {
            if (dir.exists()) {
                return
            }
            if (!dir.mkdirs()) {
                // This is a RuntimeException, not an IOException. Raised in the first pass, which
                // sits outside the logging try, it leaves unzipFile without being logged.
                throw RuntimeException("Cannot create dir $dir")
            }
        }
    }
}
