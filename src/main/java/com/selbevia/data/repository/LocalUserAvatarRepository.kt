/*
 * Gets a bitmap for the username from UserAvatarUtils and has LocalUserAvatarDataSource store it.
 * If no bitmap comes back, it returns null and writes nothing. Deletion passes straight through.
 */
package com.selbevia.data.repository

import android.graphics.Bitmap
import android.net.Uri
import com.selbevia.utils.UserAvatarUtils

class LocalUserAvatarRepository(private val localDataSource: LocalUserAvatarDataSource) : UserAvatarRepository {
    override suspend fun fetchAndSaveUserImage(username: String): Uri? {
        val bitmap: Bitmap = UserAvatarUtils.processUserAvatar(username) ?: return null
        return localDataSource.saveUserAvatar(username, bitmap)
    }

    override suspend fun deleteUserAvatar(username: String) {
        localDataSource.deleteUserAvatar(username)
    }
}
