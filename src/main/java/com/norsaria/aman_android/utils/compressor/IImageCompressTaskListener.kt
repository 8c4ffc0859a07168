/*
 * Receives the compressed files or the error from ImageCompressTask, on the main thread.
 */
package com.norsaria.aman_android.utils.compressor

import java.io.File

interface IImageCompressTaskListener {
    fun onComplete(compressed: List<File>)
    fun onError(error: Throwable)
}
