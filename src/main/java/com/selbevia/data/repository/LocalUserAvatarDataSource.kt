/*
 * Keeps one PNG avatar per username at filesDir/UserAvatars/<username>.png. Saving overwrites any
 * earlier file of that name, and deleting removes just that file. Both paths come from
 * getAvatarFile, which creates the directory first.
 */
package com.selbevia.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class LocalUserAvatarDataSource(private val context: Context) {

    companion object {
        private val TAG: String? = LocalUserAvatarDataSource::class.simpleName
    }

    fun saveUserAvatar(username: String, bitmap: Bitmap) : Uri {
        val file: File = getAvatarFile(username)
        Log.i(TAG, "Saving file ${file.name}")
        // use closes the stream once compress returns or throws, so the file handle is not left
        // open.
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
        }
        return Uri.fromFile(file)
    }

    fun deleteUserAvatar(username: String) {
        val file: File = getAvatarFile(username)
        Log.i(TAG, "Deleting file ${file.name}")
        file.delete()
    }

    private fun getAvatarFile(username: String): File {
        val directory: File = File(context.filesDir, "UserAvatars")
        if (!directory.exists())
            directory.mkdirs()
        return File(directory, "$username.png")
    }

}
