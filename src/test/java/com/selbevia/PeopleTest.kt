/*
 * Robolectric UI tests of the people manager, run with native graphics so that avatar bitmaps can
 * be decoded and compared pixel by pixel. A local RoboHashStub server serves avatar images to
 * every test in the class. Each test first opens the manager from the home menu. The tests cover
 * name checks in the add dialog, adding, renaming and deleting people, and the parts and amount
 * modes with the discard dialog. They also cover avatar files under filesDir/UserAvatars,
 * including a download that fails.
 */
package com.selbevia

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import robohash.RoboHashStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeopleTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshInstall(compose)

    companion object {
        // Shared by every test in the class. It is started once before the first test and stopped
        // with no delay after the last, so a test that adds a context has to remove it again.
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeClass
        fun startRoboHash() {
            server = RoboHashStub.start()
        }

        @JvmStatic
        @AfterClass
        fun stopRoboHash() = server.stop(0)
    }

    /**
     * Each test starts inside the people manager. Michael and then Equally signal that home and
     * then the manager have loaded.
     */
    @Before
    fun openUserManager() {
        compose.waitForText("Michael")
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Manage people").performClick()
        compose.waitForText("Equally")
    }

    /**
     * Reads the view model, not the screen, and gives null once no user has that name, which the
     * deletion waits rely on.
     */
    private fun user(name: String) = compose.viewModel.uiState.value.userList.map { it.first }.firstOrNull { it.name == name }

    /**
     * The avatar file is named after the person, so a rename or a delete has to move or remove it.
     */
    private fun avatar(name: String) = File(compose.activity.filesDir, "UserAvatars/$name.png")

    private fun addUser(name: String) {
        compose.onNodeWithContentDescription("Add person").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.onNodeWithText("Confirm").performClick()
    }

    private fun goHome() {
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Total weight")
    }

    @Test
    fun addDialogRefusesEmptyLongAndTakenNames() {
        compose.onNodeWithContentDescription("Add person").performClick()
        val name = compose.onNode(hasSetTextAction())
        // Each pair is a typed name and the error it must show. 21 letters is one over the 20
        // allowed, and Rachel is already taken.
        for ((typed, error) in listOf("" to "The name must not be empty", "A".repeat(21) to "At most 20 characters", "Rachel" to "Another person has this name")) {
            name.performTextReplacement(typed)
            compose.onNodeWithText(error).assertExists()
            compose.onNodeWithText("Confirm").assertIsNotEnabled()
        }
    }

    @Test
    fun usersAreAddedEditedAndDeleted() {
        // A leading space is accepted; such a name has no initial to show.
        addUser(" Anna")
        compose.waitForText(" Anna")
        // 100 / 3 people, rounded down
        assertEquals(listOf(33, 33, 33), compose.viewModel.uiState.value.userList.map { it.first.effectiveRatio })
        compose.onNodeWithText("Rachel").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete person?").assertExists()
        // The row action and the dialog's button both read Delete, so onLast picks the dialog's
        // confirm button.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.waitUntil { user("Rachel") == null }

        compose.onNodeWithText("Michael").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Edit person").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Mike")
        compose.onNodeWithText("Confirm").performClick()
        goHome()
        compose.waitForText("Mike")
        compose.onNodeWithText(" Anna").assertExists()
        // After Rachel is removed, the two people left, Mike and Anna, split equally.
        compose.onAllNodes(hasText("50 %")).assertCountEquals(2)
    }

    @Test
    fun partsAndAmountModesSetTheShares() {
        compose.onNodeWithText("Equally").performClick()
        compose.onNodeWithText("Parts").performClick()
        // Adding one part to the first person gives 2 against 1. That is 2/3 and 1/3, shown as 66
        // and 33 % with the fractions dropped.
        compose.onAllNodesWithContentDescription("Add")[0].performClick()
        compose.waitForText("2 parts")
        compose.onNodeWithText("66 %").assertExists()
        compose.onNodeWithText("33 %").assertExists()

        compose.onNodeWithText("Parts").performClick()
        compose.onNodeWithText("Amount").performClick()
        // 3x0 is read as 30 for the first person, Rachel, and Michael's effective share becomes
        // the other 70.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("3x0")
        compose.waitUntil { user("Michael")?.effectiveRatio == 70 }
        assertEquals(30, user("Rachel")?.desiredRatio)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("50")
        compose.waitUntil { user("Michael")?.desiredRatio == 50 }

        // Back through the dispatcher and back through the Back icon both open the discard dialog.
        // After Exit, home is back to EQUALLY with 50 % each.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Exit without saving?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Exit").performClick()
        compose.waitForText("Total weight")
        assertEquals(RatioMode.EQUALLY, compose.viewModel.uiState.value.ratioMode)
        compose.onAllNodes(hasText("50 %")).assertCountEquals(2)
    }

    @Test
    fun infoButtonExplainsTheModes() {
        compose.onNodeWithContentDescription("Ratio modes").performClick()
        compose.onNodeWithText("Equally: ", substring = true).assertExists()
        compose.onNodeWithText("Confirm").performClick()
    }

    @Test
    fun avatarIsFetchedRenamedAndDeleted() {
        addUser("Anna")
        // The avatar arrives asynchronously, so the test waits up to 10 s for the image URI to
        // point at Anna's file.
        compose.waitUntil(10_000) { user("Anna")?.imageUri == Uri.fromFile(avatar("Anna")) }
        val stored = BitmapFactory.decodeFile(avatar("Anna").path)
        val figure = RoboHashStub.draw("Anna").let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(figure.width, stored.width)
        // The figure's head is drawn as it is; its transparent corner shows the tinted background.
        assertEquals(figure.getPixel(150, 100), stored.getPixel(150, 100))
        // Alpha 0 in the figure against 50 in the stored file is the tint drawn beneath it.
        assertEquals(0, Color.alpha(figure.getPixel(0, 0)))
        assertEquals(50, Color.alpha(stored.getPixel(0, 0)))

        val vm = compose.viewModel
        // Renaming through the view model moves the avatar to Bea.png and removes Anna.png.
        // Removing the user then deletes Bea.png.
        vm.editUser(user("Anna")!!.copy(name = "Bea"))
        compose.waitUntil(10_000) { user("Bea")?.imageUri == Uri.fromFile(avatar("Bea")) }
        assertFalse(avatar("Anna").exists())
        vm.removeUser(user("Bea")!!)
        compose.waitUntil { !avatar("Bea").exists() }
    }

    @Test
    fun failedDownloadLeavesTheUserWithoutImage() {
        // Rachel's own avatar must already be stored, so that her download doesn't hit the failing
        // path set below.
        compose.waitUntil(10_000) { user("Rachel")?.imageUri != null }
        val asked = CountDownLatch(1)
        // Answers 404 with no body and releases the latch, so the test knows the request was made.
        server.createContext("/missing") {
            it.sendResponseHeaders(404, -1)
            it.close()
            asked.countDown()
        }
        // Downloads are routed to the 404 context by appending /missing to the
        // selbevia.robohash.url property. The finally block restores the property and removes the
        // context, because later tests share the server.
        val address = System.getProperty("selbevia.robohash.url")
        System.setProperty("selbevia.robohash.url", "$address/missing")
        try {
            addUser("Anna")
            assertTrue(asked.await(10, TimeUnit.SECONDS))
            // The latch only shows that the request arrived. The short sleep and idling the main
            // looper let the failure reach the view model before the asserts run.
            Thread.sleep(200)
            ShadowLooper.idleMainLooper()
            assertNull(user("Anna")!!.imageUri)
            assertFalse(avatar("Anna").exists())

            // A rename drops the old avatar, so the user is left without one.
            compose.viewModel.editUser(user("Rachel")!!.copy(name = "Rita"))
            compose.waitUntil(10_000) { user("Rita")?.imageUri == null }
            assertFalse(avatar("Rachel").exists())
        } finally {
            System.setProperty("selbevia.robohash.url", address)
            server.removeContext("/missing")
        }
    }
}
