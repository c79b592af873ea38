/*
 * Converts between lowercase flash mode strings and the camera library's Flash values in both
 * directions.
 */
package com.velrinor.camera

import io.fotoapparat.parameter.Flash

/**
 * Matching is exact and case-sensitive, so unknown strings give null.
 */
fun String.toFlash(): Flash? {
    return when (this) {
        "on" -> Flash.On
        "off" -> Flash.Off
        "auto" -> Flash.Auto
        "torch" -> Flash.Torch
        "red-eye" -> Flash.AutoRedEye
        else -> null
    }
}

fun Flash.toCode(): String {
    return when(this) {
        Flash.On -> "on"
        Flash.Off -> "off"
        Flash.Auto -> "auto"
        Flash.Torch -> "torch"
        Flash.AutoRedEye -> "red-eye"
    }
}
