// Stands in for the theartofdev image cropper library (package com.theartofdev.edmodo.cropper),
// which cannot be had here: the system picker chooses the image and reading the result crops
// its centre square into the cache folder.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    private var context: Context? = null

    fun activity() = ActivityBuilder()

    /** Crops the picked image; null when nothing was picked. */
    fun getActivityResult(data: Intent?): ActivityResult? {
        val source = data?.data ?: return null
        return try {
            val image = context!!.contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it) }
            val side = minOf(image.width, image.height)
            val square = Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side)
            val file = File(context!!.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ActivityResult(Uri.fromFile(file), null)
        } catch (e: Exception) {
            ActivityResult(source, e)
        }
    }

    class ActivityBuilder {
        // Callers ask for 2:2 with guidelines on: the crop is always square, and there is no
        // crop screen to draw guidelines on.
        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = this
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun start(activity: Activity) {
            context = activity.applicationContext
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /** [uri] is the cropped file, or the picked image when the crop failed with [error]. */
    class ActivityResult(val uri: Uri, val error: Exception?)
}
