/*
 * Checks two app rules under Robolectric. First, plates saved under the old string-set key move
 * once to a single JSON string under plates_v2. Second, the image helper turns an EXIF-rotated
 * photo into an upright square PNG. The migration test writes straight into a DataStore, then
 * reads it back through UserPreferencesRepository. The image test builds its input with
 * rotatedJpeg and checks the output with assertUprightSquare.
 */
package com.selbevia

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.selbevia.data.Plate
import com.selbevia.data.repository.UserPreferencesRepository
import com.selbevia.utils.cropResizeRotateAndSaveImage
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun legacyPlatesMigrateOnceToPlatesV2() = runBlocking {
        // A store the test owns, so it can seed exactly what the repository reads first.
        val store = PreferenceDataStoreFactory.create { File(context.filesDir, "legacy.preferences_pb") }
        val old = listOf(Plate("Bowl", 300f, imageUri = Uri.parse("file:///bowl.png")))
        store.edit { it[stringSetPreferencesKey("plates")] = old.map { plate -> Json.encodeToString(plate) }.toSet() }
        val repository = UserPreferencesRepository(store)

        assertEquals(old, repository.fetchInitialPreferences().plates)
        val saved = store.data.first()
        // The old key is cleared on the first fetch, so the migration cannot run again.
        assertNull(saved[stringSetPreferencesKey("plates")])
        assertEquals(Json.encodeToString(old), saved[stringPreferencesKey("plates_v2")])

        // Saving after migration must round-trip through plates_v2 alone.
        val newer = old + Plate("Pan", 900f)
        repository.savePlates(newer)
        assertEquals(newer, repository.fetchInitialPreferences().plates)
    }

    /**
     * Native graphics mode draws real pixels, which the colour checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cropResizeRotateTurnsPictureUprightAsSquarePng() {
        val picture = rotatedJpeg(File(context.cacheDir, "photo.jpg"))
        val target = File(context.filesDir, "plate.png")
        // The 300 x 200 photo turned by 90° and cropped to 200f should come out 200 x 200.
        assertTrue(cropResizeRotateAndSaveImage(context, Uri.fromFile(picture), target, 200f))
        assertUprightSquare(target)
        // An unreadable source returns false instead of throwing.
        assertFalse(cropResizeRotateAndSaveImage(context, Uri.fromFile(File("/missing.jpg")), target, 200f))
    }
}
