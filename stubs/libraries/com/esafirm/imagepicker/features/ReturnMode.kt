// Stands in for the esafirm image picker library's ReturnMode, which cannot be had here.
package com.esafirm.imagepicker.features

enum class ReturnMode { NONE }
