// Stands in for the esafirm image picker library (package com.esafirm.imagepicker), which
// cannot be had here: the system's own picker chooses one image.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePicker private constructor(private val activity: Activity) {

    // The library's own screen settings: the system picker has none of these, so they are
    // taken and ignored. It always picks one image and no video.
    fun language(language: String?) = this
    fun theme(theme: Int) = this
    fun returnMode(returnMode: ReturnMode) = this
    fun folderMode(folderMode: Boolean) = this
    fun includeVideo(includeVideo: Boolean) = this
    fun toolbarArrowColor(color: Int) = this
    fun toolbarFolderTitle(title: String) = this
    fun toolbarImageTitle(title: String) = this
    fun toolbarDoneButtonText(text: String) = this
    fun single() = this
    fun origin(images: ArrayList<Image>) = this
    fun limit(count: Int) = this
    fun showCamera(show: Boolean) = this
    fun imageDirectory(directory: String) = this

    fun start(requestCode: Int) {
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode)
    }

    companion object {
        private var context: Context? = null

        fun create(activity: Activity): ImagePicker {
            context = activity.applicationContext
            return ImagePicker(activity)
        }

        /** The picked image, as a file: a content Uri is copied into the cache folder first. */
        fun getImages(data: Intent?): List<Image>? {
            val uri = data?.data ?: return null
            if (uri.scheme == "file") return arrayListOf(Image(uri.path!!))
            val file = File(context!!.cacheDir, "picked_${System.currentTimeMillis()}")
            context!!.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            return arrayListOf(Image(file.path))
        }
    }
}
