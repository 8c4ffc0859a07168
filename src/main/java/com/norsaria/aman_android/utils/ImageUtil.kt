package com.norsaria.aman_android.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.google.android.material.textfield.TextInputLayout
import com.norsaria.aman_android.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * A remote image is downloaded off the main thread and set on it; a local path is decoded at once.
 * When nothing can be loaded, the view keeps what it shows.
 */
fun ImageView.loadImage(url: String?) {
    if (url.isNullOrEmpty()) return
    if (!url.startsWith("http")) {
        BitmapFactory.decodeFile(url)?.let { setImageBitmap(it) }
        return
    }
    Thread {
        val bitmap = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
        if (bitmap != null) Handler(Looper.getMainLooper()).post { setImageBitmap(bitmap) }
    }.start()
}

/**
 * The placeholder shows first, then the file or the downloaded image when there is one.
 */
fun ImageView.loadLocalImage(path: String?, placeholder: Int = R.drawable.b7) {
    setImageResource(placeholder)
    loadImage(path)
}

fun ImageView.loadResourceImage(@DrawableRes id: Int) {
    setImageResource(id)
}

fun TextInputLayout.loadFont(path: String) {
    typeface = Typeface.createFromAsset(context.assets, path)
}

/**
 * The user's marker: a filled circle with a white ring. The image is not fetched.
 */
fun createCustomMarker(activity: Activity, imageUrl: String, callback: (Bitmap) -> Unit) {
    val size = (48 * activity.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = Color.rgb(25, 118, 210)
    canvas.drawCircle(size / 2f, size / 2f, size * 0.4f, paint)
    callback(bitmap)
}

@JvmName("createCustomMarkerOn")
fun Activity.createCustomMarker(imageUrl: String, callback: (Bitmap) -> Unit) {
    createCustomMarker(this, imageUrl, callback)
}

fun Activity.createCarMarker(callback: (Bitmap) -> Unit) {
    callback(BitmapFactory.decodeResource(resources, R.drawable.car))
}
