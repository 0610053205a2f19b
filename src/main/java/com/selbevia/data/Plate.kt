/*
 * Serializable plate record with a name, weight, random id and optional image. Comparison ignores
 * the id, and the blank, zero-weight default plate serves as the empty reference.
 */
package com.selbevia.data

import android.net.Uri
import com.selbevia.utils.UUIDSerializer
import com.selbevia.utils.UriSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Plate (
    val name: String,
    val weight: Float,
    @Serializable(UUIDSerializer::class) val id: UUID = UUID.randomUUID(),
    @Serializable(UriSerializer::class) val imageUri: Uri? = null,
) {
    /**
     * The id is skipped, so two plates with different random ids still match when these fields
     * agree.
     */
    fun isSimilarTo(other: Plate) = name == other.name && weight == other.weight && imageUri == other.imageUri
    fun isDefault() = isSimilarTo(default())
    fun isValid() = name.isNotBlank() && name.length <= MAX_LENGTH && imageUri != null

    companion object {
        const val MAX_LENGTH = 20

        fun default() = Plate("", 0F)
    }
}
