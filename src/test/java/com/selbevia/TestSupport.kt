package com.selbevia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The process-wide DataStore behind SelbeviaApp's private delegate. */
@Suppress("UNCHECKED_CAST")
fun appDataStore() = Class.forName("com.selbevia.SelbeviaAppKt")
    .getDeclaredMethod("getDataStore", Context::class.java).apply { isAccessible = true }
    .invoke(null, ApplicationProvider.getApplicationContext<Context>()) as DataStore<Preferences>

/** What the app has saved so far, once the main thread has run the writes it queued. */
fun savedPreferences(): Preferences {
    // Writes queued on Robolectric's paused main looper run only once it is idled, so reading
    // before this can miss them.
    ShadowLooper.idleMainLooper()
    return runBlocking { appDataStore().data.first() }
}

/**
 * Robolectric keeps static state, and with it the DataStore, from one test to the next: emptying
 * it before MainActivity starts makes each test a fresh install.
 */
fun freshInstall(compose: MainRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            // The rule is outer, so this runs before the compose rule launches MainActivity.
            runBlocking { appDataStore().edit { it.clear() } }
            base.evaluate()
        }
    }
}).around(compose)

/** Nodes that are laid out on screen (PortionHeader also composes copies it only measures). */
val placed = SemanticsMatcher("is placed") { it.layoutInfo.isPlaced }

/**
 * Only placed nodes count, so copies that are only measured can't end the wait early.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring) and placed).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Scoped to the activity, so this gives the same instance the screens use.
 */
fun ComponentActivity.viewModel() = ViewModelProvider(this)[SelbeviaViewModel::class.java]

val MainRule.viewModel get() = activity.viewModel()

/** A 300 x 200 JPEG, red on the left and blue on the right, tagged to be shown turned by 90°. */
fun rotatedJpeg(file: File): File {
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.RED)
        // Blue covers only x 150 to 300, the right half; the left half stays red.
        clipRect(150, 0, 300, 200)
        drawColor(Color.BLUE)
    }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // The tag is written after compress, which writes none. ROTATE_90 turns the picture clockwise,
    // so its left side, the red half, ends up on top.
    ExifInterface(file).apply {
        setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        saveAttributes()
    }
    return file
}

/** Upright, the picture of rotatedJpeg is red on top and blue below. */
fun assertUprightSquare(file: File) {
    val bitmap = BitmapFactory.decodeFile(file.path)
    // The side equals the 200f size passed in.
    assertEquals(200 to 200, bitmap.width to bitmap.height)
    val top = bitmap.getPixel(20, 20)
    val bottom = bitmap.getPixel(20, 180)
    // Turned upright the picture is 200 x 300. Cropped to the middle 200 x 200, the colour
    // boundary sits at y 100, so y 20 and y 180 are 80 px clear of it. The loose limits allow for
    // JPEG loss.
    assertTrue(Color.red(top) > 200 && Color.blue(top) < 60)
    assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60)
}
