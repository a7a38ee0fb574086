/*
 * Puts images into ImageViews from a resource id, the app's files dir or the assets, and also
 * returns them as bitmaps. Decoded bitmaps go into one shared LruCache keyed by file name, so a
 * second lookup of the same name skips decoding. setDrawable picks the source from the name,
 * setDrawableFromCache and getBitmap share the cache-then-files-then-assets lookup, and the cache
 * is created lazily by whichever of the two runs first.
 */
package com.velvetro.acframework.asset

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Null until the first cache lookup. LruCache here has no sizeOf override, so each bitmap counts
 * as one and the limit is a count of bitmaps: a memoryClass of 128 allows 64 of them.
 */
private var memCache: LruCache<String, Bitmap>? = null
private const val TAG = "ACImageUtil"
/**
 * sets the image of iv from a resource id, or from a .png/.jpg file in the files dir or the assets.
 * returns true if the image is found, false if it isn't.
 */
@JvmOverloads
fun setDrawable(ctx: Context?, fileName:String?, iv: ImageView, adjustViewBounds: Boolean = true) : Boolean {
        // An empty or null name fails without touching ctx or iv.
        if(fileName == null || fileName.isEmpty()) return false

        // Only these two extensions go straight to the file lookup; any other name is first tried
        // as a resource id.
        if(fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
                return setDrawableFromCache(ctx, fileName, iv, adjustViewBounds)
        } else {
                try {
                        // "2131230800" is used as a resource id. This path does not apply
                        // adjustViewBounds.
                        return setDrawable(ctx, Integer.parseInt(fileName), iv)
                } catch (e: NumberFormatException) {
                        // A name that is not a number gets ".png" appended, so "logo" is looked up
                        // as "logo.png", and "logo.gif" as "logo.gif.png".
                        return setDrawableFromCache(ctx, "$fileName.png", iv, adjustViewBounds)
                }
        }

}

@JvmName("setDrawableOf")
fun Context.setDrawable(fileName: String?, iv: ImageView) : Boolean = setDrawable(this, fileName, iv)

/**
 * Returns false when ctx is null, the id is not found, or iv is null.
 */
private fun setDrawable(ctx: Context?, id: Int, iv: ImageView?) : Boolean {
        if (ctx == null) {
                return false
        }

        val drawable = try { ResourcesCompat.getDrawable(ctx.resources, id, null) } catch (e: Resources.NotFoundException) { null }
        if (drawable != null && iv != null) {
                iv.setImageDrawable(drawable)
                return true
        }
        return false
}

private fun setDrawableFromCache(ctx: Context?, fileName:String?, iv: ImageView?, adjustViewBounds: Boolean) : Boolean {
        //early bail, log so it is known why this is failing eg. the data might not be right
        if(ctx == null || fileName == null || iv == null) {
                Log.e(TAG, "setDrawableFromCache: ctx, filename or imageview was null")
                return false
        }
        // Creating the cache needs a Context for the memory class, so it waits until the first
        // call that has one.
        if(memCache == null) {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                memCache = LruCache((am.memoryClass / 2 ))
        }

        // The key is the exact file name, so "a.png" and a resource id are cached separately.
        var bitmap: Bitmap? = memCache?.get(fileName)
        if(bitmap != null) {
                iv.adjustViewBounds = adjustViewBounds
                iv.setImageBitmap(bitmap)
                return true
        }
        try {
                //first see if it is a downloaded image in the files dir
                val decoded = try {
                        // Files dir first: any exception here, such as a missing file, falls
                        // through to the assets.
                        FileInputStream(File(ctx.filesDir, fileName)).use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                        //else get it from the assets
                        val assets = ctx.resources.assets
                        // If the asset is also missing, the outer catch turns it into a false
                        // return.
                        assets.open(fileName).use { BitmapFactory.decodeStream(BufferedInputStream(it)) }
                }

                System.gc()

                // decodeStream gives null for data it cannot decode; that result is not cached, so
                // the next call tries again.
                if(decoded != null) {
                        memCache?.put(fileName, decoded)
                        iv.adjustViewBounds = adjustViewBounds
                        iv.setImageBitmap(decoded)
                        return true
                }
        } catch (anyException: Exception) {
        }

        return false
}

/**
 * Same lookup as setDrawableFromCache, but it returns the bitmap and does not need an ImageView.
 * It shares the cache, so an image shown once is not decoded again.
 */
fun getBitmap(ctx:Context?, fileName:String?) :Bitmap? {

        if(ctx == null || fileName == null) {
                Log.e(TAG, "getBitmap: ctx, or filename was null")
                return null
        }

        if(memCache == null) {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                memCache = LruCache((am.memoryClass / 2 ))
        }

        val bitmap: Bitmap? = memCache?.get(fileName)
        if(bitmap != null) return bitmap

        try {
                val decoded = try {
                        FileInputStream(File(ctx.filesDir, fileName)).use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                        val assets = ctx.resources.assets
                        assets.open(fileName).use { BitmapFactory.decodeStream(BufferedInputStream(it)) }
                }

                System.gc()
                if (decoded != null) {
                        memCache?.put(fileName, decoded)
                        return decoded
                }
        } catch (anyException: Exception) {
                anyException.printStackTrace()
        }
        // Reached when both sources fail or the data cannot be decoded.
        return null
}
