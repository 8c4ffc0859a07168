package com.norsaria.aman_android.utils.compressor

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import id.zelory.compressor.Compressor
import java.io.File

/**
 * Compresses the image at path to at most 800x800, JPEG quality 75, on the thread that runs it;
 * the listener hears the result on the main thread.
 */
class ImageCompressTask(
    private val context: Context,
    private val path: String,
    private val listener: IImageCompressTaskListener
) : Runnable {

    override fun run() {
        val handler = Handler(Looper.getMainLooper())
        try {
            val file = Compressor(context)
                .setMaxWidth(800)
                .setMaxHeight(800)
                .setQuality(75)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .compressToFile(File(path))
            handler.post { listener.onComplete(listOf(file)) }
        } catch (e: Throwable) {
            handler.post { listener.onError(e) }
        }
    }
}
