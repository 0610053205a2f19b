package com.selbevia.data.repository

import android.net.Uri

/**
 * Plate images are keyed by plate UUID; saving returns the Uri of the stored copy, or null when
 * the image could not be processed.
 */
interface PlateImageRepository {
    suspend fun savePlateImage(plateUUID: String, imageUri: Uri): Uri?
    suspend fun deletePlateImage(plateUUID: String)
}
