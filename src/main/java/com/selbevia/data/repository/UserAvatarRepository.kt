/*
 * Suspend contract for storing and removing avatars keyed by username.
 */
package com.selbevia.data.repository

import android.net.Uri

interface UserAvatarRepository {

    suspend fun fetchAndSaveUserImage(username: String): Uri?

    suspend fun deleteUserAvatar(username: String)
}
