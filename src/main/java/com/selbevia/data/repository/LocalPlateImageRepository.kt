/*
 * Passes plate image saves and deletes straight to LocalPlateImageDataSource, returning its
 * nullable save result unchanged.
 */
package com.selbevia.data.repository

import android.net.Uri

class LocalPlateImageRepository(private val localDataSource: LocalPlateImageDataSource) : PlateImageRepository {
    override suspend fun savePlateImage(plateUUID: String, imageUri: Uri): Uri? {
        return localDataSource.saveImage(plateUUID, imageUri)
    }

    override suspend fun deletePlateImage(plateUUID: String) {
        localDataSource.deleteImages(plateUUID)
    }

}
