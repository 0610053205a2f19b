/*
 * Robolectric UI tests of the home screen. Each one starts from the state that freshInstall builds
 * around the MainActivity compose rule, and waits for the seeded person Michael before acting.
 * Tests drive the screen through text and content-description nodes. They then check both the
 * rendered portions and the view model's uiState, and some also read stored preferences under keys
 * such as plates_v2 and users. The restart tests close the activity scenario and launch a new
 * MainActivity to show that persisted values come back.
 */
package com.selbevia

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshInstall(compose)

    /**
     * Michael is one of the two people a fresh install seeds, so seeing his name means the home
     * screen has its data.
     */
    @Before
    fun loaded() = compose.waitForText("Michael")

    /**
     * Combines hasText with the placed matcher, so the counts below include only nodes that match
     * both.
     */
    private fun portions(text: String) = compose.onAllNodes(hasText(text) and placed)

    @Test
    fun firstStartSeedsDefaultsAndShowsPortions() {
        compose.onNodeWithText("2500 g").assertExists()
        compose.onNodeWithText("Plate 1").assertExists()
        // (2500 − 250) × 50 / 100 / 2 = 562.5, which is shown as 562 g for each of the two people.
        portions("562 g").assertCountEquals(2)
        portions("50 %").assertCountEquals(2)
        portions("4").assertCountEquals(1)
        // The seeded defaults are three plates of 250, 500 and 750 g with the first one active,
        // and two people sharing equally over two meals.
        val state = compose.viewModel.uiState.value
        assertEquals(listOf(250f, 500f, 750f), state.plateList.map { it.weight })
        assertEquals(listOf("Plate 1", "Plate 2", "Plate 3"), state.plateList.map { it.name })
        assertEquals(listOf("Rachel", "Michael"), state.userList.map { it.first.name })
        assertEquals(state.plateList[0], state.activePlate)
        assertEquals(2, state.mealCount)
        assertEquals(RatioMode.EQUALLY, state.ratioMode)
    }

    @Test
    fun totalWeightDialogTakesDigitsAndUpdatesPortions() {
        compose.onNodeWithText("2500 g").performClick()
        // An empty field disables OK. Typing 12a50 keeps its digits as 1250, but Cancel drops the
        // change, so the total still reads 2500 g.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("OK").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("12a50")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("2500 g").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("12a50")
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("1250 g")
        // (1250 - 250) * 50 / 100 / 2
        portions("250 g").assertCountEquals(2)
        assertEquals(1250f, compose.viewModel.uiState.value.totalWeight)
    }

    @Test
    fun mealCountDialogSetsPortions() {
        compose.onNode(hasText("Meals") and placed).performClick()
        // Zero meals can't be confirmed.
        compose.onNode(hasSetTextAction()).performTextReplacement("0")
        compose.onNodeWithText("OK").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("3")
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("6")
        // (2500 - 250) * 50 / 100 / 3
        portions("375 g").assertCountEquals(2)
    }

    @Test
    fun swipingTheCarouselChangesTheActivePlate() {
        // The new active plate is whichever one the swipe lands on, so the expected portion is
        // worked out from its weight. (2500 − weight) × 50 / 100 / 2 equals (2500 − weight) / 4,
        // which gives 500 g for a 500 g plate.
        compose.onNodeWithText("Plate 1").performTouchInput { swipeLeft() }
        compose.waitUntil { compose.viewModel.uiState.value.activePlate?.name != "Plate 1" }
        val weight = compose.viewModel.uiState.value.activePlate!!.weight
        compose.waitForText("${((2500 - weight) / 4).toInt()} g")

        compose.viewModel.uiState.value.plateList.forEach { compose.viewModel.removePlate(it) }
        // With no plate left nothing is taken off: 2500 * 50 / 100 / 2, also after a restart.
        compose.waitForText("625 g")
        compose.onNodeWithText("Add your first plate").performClick()
        compose.waitForText("No plate yet", substring = true)
        // The empty list must be stored as [] before the restart for the reload to begin with no
        // plate.
        compose.waitUntil { savedPreferences()[stringPreferencesKey("plates_v2")] == "[]" }
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("625 g") }
    }

    @Test
    fun menuOpensBothManagersAndBackReturnsHome() {
        // Equally appears only in the people manager and Total weight only on home, so each wait
        // confirms which screen is showing.
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Manage people").performClick()
        compose.waitForText("Equally")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Total weight")
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Manage plates").performClick()
        compose.waitForText("Plate 1\n250 g")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Total weight")
    }

    @Test
    fun stateSurvivesARestart() {
        val vm = compose.viewModel
        // Sets four values that all differ from the seeded ones, so the comparison after the
        // restart can tell restored state from defaults.
        vm.setTotalWeight(1000f)
        vm.setMealCount(3)
        vm.setActivePlate(vm.uiState.value.plateList[2])
        vm.changeRatioMode(RatioMode.PARTS)
        val saved = vm.uiState.value
        // The writes are done once the users' reset parts, saved last, are stored.
        compose.waitUntil(10_000) {
            savedPreferences()[stringSetPreferencesKey("users")]!!
                .all { "\"desiredRatio\":1" in it }
        }
        compose.activityRule.scenario.close()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("1000 g")
            // The whole uiState of the new activity must equal the saved one, not just the shown
            // total.
            scenario.onActivity { assertEquals(saved, it.viewModel().uiState.value) }
        }
    }

    @Test
    fun sharesFollowEachRatioMode() {
        val vm = compose.viewModel
        fun shares() = vm.uiState.value.userList.map { it.first.effectiveRatio to it.second }
        val rachel = { vm.uiState.value.userList[0].first }
        // Parts of 3 for Rachel against Michael's 1 give 75 and 25 %. In AMOUNT mode Rachel's 30
        // leaves Michael the other 70.
        vm.changeRatioMode(RatioMode.PARTS)
        vm.editUser(rachel().copy(desiredRatio = 3))
        // (2500 - 250) * share / 100 / 2
        assertEquals(listOf(75 to 843.75f, 25 to 281.25f), shares())
        vm.changeRatioMode(RatioMode.AMOUNT)
        vm.editUser(rachel().copy(desiredRatio = 30))
        assertEquals(listOf(30 to 337.5f, 70 to 787.5f), shares())
        // An amount over 100 leaves Michael a share of 0 rather than a negative one.
        vm.editUser(rachel().copy(desiredRatio = 120))
        assertEquals(0, shares()[1].first)
    }
}
