// Stands in for the esafirm image picker library's Image, which cannot be had here.
package com.esafirm.imagepicker.model

class Image(val path: String)
