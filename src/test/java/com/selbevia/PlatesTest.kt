/*
 * Robolectric UI tests of the plate manager and the plate edit screen, run with native graphics so
 * that saved pictures can be decoded. Each test opens the manager from the home menu. Helpers read
 * the stored plate list straight from the plates_v2 preference, and answer started activities
 * through Robolectric's activity shadow. The tests cover drag reordering, deletion together with
 * its PlateImages folder, and weight edits, including those to the active plate. They also cover
 * gallery and camera pictures copied under filesDir/PlateImages, and the edit screen's field
 * checks and exit dialog.
 */
package com.selbevia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.stringPreferencesKey
import com.selbevia.data.Plate
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlatesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshInstall(compose)

    @Before
    fun openPlateManager() {
        compose.waitForText("Michael")
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Manage plates").performClick()
        // Plate 1\n250 g is the first seeded plate's row, with its name and weight on two lines.
        compose.waitForText("Plate 1\n250 g")
    }

    private fun plates() = compose.viewModel.uiState.value.plateList

    /**
     * Decodes the stored plates_v2 JSON, so tests can check what was written and not just the list
     * in memory.
     */
    private fun savedPlates(): List<Plate> {
        val json = savedPreferences()[stringPreferencesKey("plates_v2")]!!
        return Json.decodeFromString(json)
    }

    /**
     * Hands RESULT_OK and the given data back for a started intent. This completes the TakePicture
     * or GetContent launcher in EditPlateScreen.
     */
    private fun answer(intent: Intent, data: Intent?) =
        shadowOf(compose.activity).receiveResult(intent, Activity.RESULT_OK, data)

    private fun fillAndSave(name: String, weight: String) {
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement(name)
        compose.onNode(hasSetTextAction() and hasText("Weight (g)")).performTextReplacement(weight)
        compose.onNodeWithText("Done").performClick()
        // The expected row text drops non-digits as the weight field does, so typing 6x00 is
        // awaited as 600 g.
        compose.waitForText("$name\n${weight.filter(Char::isDigit)} g")
    }

    @Test
    fun managerExplainsReordersAndDeletes() {
        compose.onNodeWithContentDescription("info").performClick()
        compose.onNodeWithText("Long-press", substring = true).assertExists()
        compose.onNodeWithText("Close").performClick()

        // Holds for 1 s to start the drag, then moves down 20 × height/8, about two and a half
        // rows, before letting go.
        compose.onNodeWithText("Plate 1\n250 g").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(20) { moveBy(Offset(0f, height / 8f)) }
            up()
        }
        compose.waitUntil { plates()[0].name != "Plate 1" }
        // Waits until the stored order also matches the new one.
        compose.waitUntil { savedPlates() == plates() }

        val doomed = plates()[0]
        // Gives the doomed plate an image folder, so the test can see that deleting the plate
        // removes PlateImages/<id>.
        val images = File(compose.activity.filesDir, "PlateImages/${doomed.id}").apply { mkdirs() }
        File(images, "1.png").writeText("")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Delete plate?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil { !images.exists() }
        assertEquals(2, plates().size)
        compose.waitUntil { doomed !in savedPlates() }
    }

    @Test
    fun editingAPlateChangesItsWeight() {
        compose.onNodeWithText("Plate 2\n500 g").performClick()
        compose.onNodeWithText("Edit plate").assertExists()
        fillAndSave("Plate 2", "6x00")
        compose.waitUntil { savedPlates()[1].weight == 600f }

        // The active plate takes its new weight too, and keeps it over a restart.
        compose.onNodeWithText("Plate 1\n250 g").performClick()
        fillAndSave("Plate 1", "500")
        // The active plate is stored separately under active_plate, so its JSON must carry the new
        // weight as well.
        compose.waitUntil { savedPreferences()[stringPreferencesKey("active_plate")]!!.contains("\"weight\":500") }
        compose.onNodeWithContentDescription("Back").performClick()
        // (2500 - 500) * 50 / 100 / 2
        compose.waitForText("500 g")
        assertEquals(500f, compose.viewModel.uiState.value.activePlate!!.weight)
    }

    @Test
    fun newPlateTakesItsPictureFromTheGallery() {
        compose.onNodeWithContentDescription("Add Plate").performClick()
        compose.onNodeWithText("Add plate").assertExists()
        compose.onNodeWithText("Gallery").performClick()
        // The picked file is returned as the intent's data, which GetContent hands back as the
        // chosen URI.
        val picked = rotatedJpeg(File(compose.activity.cacheDir, "picked.jpg"))
        answer(shadowOf(compose.activity).nextStartedActivityForResult.intent, Intent().setData(Uri.fromFile(picked)))
        fillAndSave("Bowl", "320")

        // After saving, the image URI points into PlateImages/<id> under filesDir rather than at
        // the picked cache file.
        compose.waitUntil { plates().last().imageUri?.path?.contains("PlateImages") == true }
        val plate = plates().last()
        assertUprightSquare(File(plate.imageUri!!.path!!))
        assertEquals(File(compose.activity.filesDir, "PlateImages/${plate.id}"), File(plate.imageUri!!.path!!).parentFile)
        compose.waitUntil { savedPlates().last() == plate }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Bowl")
    }

    @Test
    fun newPlateTakesItsPictureFromTheCamera() {
        compose.onNodeWithContentDescription("Add Plate").performClick()
        compose.onNodeWithText("Camera").performClick()
        // The capture intent carries, as EXTRA_OUTPUT, the FileProvider URI that EditPlateScreen
        // created. The test writes the photo through it and answers with no data, since
        // TakePicture only reports success.
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = rotatedJpeg(File(compose.activity.filesDir, "photo.jpg"))
        compose.activity.contentResolver.openOutputStream(output)!!.use { it.write(photo.readBytes()) }
        answer(intent, null)
        fillAndSave("Pan", "900")

        compose.waitUntil { plates().last().imageUri?.path?.contains("PlateImages") == true }
        assertUprightSquare(File(plates().last().imageUri!!.path!!))
    }

    @Test
    fun editScreenChecksItsFieldsAndAsksBeforeDroppingChanges() {
        compose.onNodeWithContentDescription("Add Plate").performClick()
        // A new plate shows the empty-name error before anything is typed.
        compose.onNodeWithText("The name must not be empty").assertExists()
        val name = compose.onNode(hasSetTextAction() and hasText("Name"))
        name.performTextReplacement("A".repeat(21))
        compose.onNodeWithText("At most 20 characters").assertExists()
        // Typing a1b2 leaves 12 in the field.
        compose.onNode(hasSetTextAction() and hasText("Weight (g)")).performTextReplacement("a1b2")
        compose.onNode(hasText("12")).assertExists()
        name.performTextReplacement("Bowl")
        // A plate needs a picture too.
        compose.onNodeWithText("Done").assertIsNotEnabled()

        // The draft has changes, so Go back asks first. Cancel stays on the add screen, and Exit
        // returns to the list.
        compose.onNodeWithContentDescription("Go back").performClick()
        compose.onNodeWithText("Are you sure?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Add plate").assertExists()
        compose.onNodeWithContentDescription("Go back").performClick()
        compose.onNodeWithText("Exit").performClick()
        compose.waitForText("Plate 1\n250 g")

        // An unchanged existing plate can be saved, and Go back leaves without the dialog because
        // the draft still matches the original.
        compose.onAllNodesWithContentDescription("Edit")[2].performClick()
        compose.onNodeWithText("Plate 3").assertExists()
        compose.onNodeWithText("Done").assertIsEnabled()
        compose.onNodeWithContentDescription("Go back").performClick()
        compose.waitForText("Plate 3\n750 g")
    }
}
