package com.selbevia.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Reads the image at imageUri, turns it upright from its EXIF orientation, crops it to a centred
 * square, scales that to size pixels and writes it as PNG to targetFile. False when a step fails.
 */
fun cropResizeRotateAndSaveImage(context: Context, imageUri: Uri, targetFile: File, size: Float): Boolean {
    return try {
        val resolver = context.contentResolver
        val bitmap = resolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) } ?: return false
        // Decoding uses up the first stream, so EXIF is read from a second one. A null stream
        // leaves orientation null, which means no rotation.
        val orientation = resolver.openInputStream(imageUri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val side = minOf(bitmap.width, bitmap.height)
        val matrix = Matrix().apply {
            postRotate(degrees)
            // Rotation keeps the square's side, so one scale fits. A 4000×3000 photo with size 300
            // keeps a 3000 px square from x = 500, scaled by 0.1 to 300×300.
            postScale(size / side, size / side)
        }
        val square = Bitmap.createBitmap(
            bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side, matrix, true
        )
        // The result of compress is what the function returns; PNG ignores the quality of 100.
        FileOutputStream(targetFile).use { square.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Exception) {
        Log.e("ImageUtils", "Failed to crop, resize and rotate $imageUri", e)
        false
    }
}
