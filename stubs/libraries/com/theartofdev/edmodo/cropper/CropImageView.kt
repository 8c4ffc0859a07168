// Stands in for the theartofdev image cropper library's CropImageView, which cannot be had here;
// only its Guidelines option is used.
package com.theartofdev.edmodo.cropper

object CropImageView {
    enum class Guidelines { ON }
}
