package com.selbevia.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.selbevia.utils.cropResizeRotateAndSaveImage
import java.io.File

class LocalPlateImageDataSource(private val context: Context) {

    companion object {
        private val TAG: String? = LocalPlateImageDataSource::class.simpleName
    }

    /**
     * Keeps at most one image per plate: once the new one is written, every other file in the
     * plate's directory is deleted. If it cannot be written, the old files stay and null is
     * returned.
     */
    fun saveImage(plateUUID: String, imageUri: Uri): Uri? {
        val directory = getPlateDirectory(plateUUID)

        // create new file
        val currentTimeMillis = System.currentTimeMillis()
        // A timestamped name gives each save a new path, so a Uri held for an earlier image never
        // points at the new one.
        val targetFile = File(directory, "$currentTimeMillis.png")
        if (cropResizeRotateAndSaveImage(context, imageUri, targetFile, 200f))
            Log.i(TAG, "Saved image to $targetFile")
        else {
            Log.e(TAG, "Failed to save image")
            return null
        }

        // delete old files
        directory.listFiles()?.filter { it != targetFile }?.forEach { file ->
            Log.i(TAG, "Deleting file ${file.name}")
            file.delete()
        }
        return Uri.fromFile(targetFile)
    }

    fun deleteImages(plateUUID: String) {
        val directory = getPlateDirectory(plateUUID)
        directory.listFiles()?.forEach { file ->
            Log.i(TAG, "Deleting file ${file.name}")
        }
        // Removes the plate directory and its contents; a later save recreates it through
        // getPlateDirectory.
        directory.deleteRecursively()
    }

    /**
     * Creates the directory on first use, so callers can write into it right away.
     */
    private fun getPlateDirectory(plateUUID: String): File {
        val directory: File = File(context.filesDir, "PlateImages/$plateUUID")
        if (!directory.exists())
            directory.mkdirs()
        return directory
    }

}
