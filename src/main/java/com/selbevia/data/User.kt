/*
 * Serializable user record with a name, two integer ratios, a random id and an optional image.
 * Both ratios default to -1, and the default user has an empty name.
 */
package com.selbevia.data

import android.net.Uri
import com.selbevia.utils.UUIDSerializer
import com.selbevia.utils.UriSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class User (
    val name: String,
    val effectiveRatio: Int = -1,
    val desiredRatio: Int = -1,
    @Serializable(with = UUIDSerializer::class) val id: UUID = UUID.randomUUID(),
    @Serializable(with = UriSerializer::class) val imageUri: Uri? = null
) {
    companion object {
        const val MAX_LENGTH = 20

        fun default() = User("")
    }
}
