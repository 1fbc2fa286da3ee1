/*
 * UI tests of the survey dialog on a Robolectric activity. They answer a debug survey to its end
 * and route a tracked survey to its end card and link. They also check QuestionView's handling of
 * question types, a link no app can open, the cases where no dialog may appear, and
 * RoutingResolver's choice of the next index. Taps find a view by its exact text in the dialog
 * window and then run the main looper.
 */
package com.teldaro

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.teldaro.core.TeldaRoClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.responses.Details
import com.teldaro.internal.network.responses.Properties
import com.teldaro.internal.network.responses.Question
import com.teldaro.internal.network.responses.QuestionType
import com.teldaro.internal.network.responses.RoutingOption
import com.teldaro.internal.network.routing.RoutingResolver
import com.teldaro.internal.ui.views.LikertQuestionView
import com.teldaro.internal.ui.views.QuestionView
import com.teldaro.internal.ui.views.TextUrlPromptView
import com.teldaro.internal.ui.views.TimedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurveyDialogTest : ServerTest() {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Looked up by fragment tag; null when no dialog is attached.
     */
    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("TeldaRoSurveyDialog") as DialogFragment?

    private fun root() = dialog()!!.dialog!!.window!!.decorView

    private fun open(client: TeldaRoClient, present: (TeldaRoClient) -> Unit) {
        present(client)
        await { dialog()?.dialog?.isShowing == true }
    }

    private fun label() = root().findViewById<TextView>(R.id.teldaro_question_label).text.toString()

    /**
     * The reified T keeps a Button and a CheckBox with the same text apart. findViewsWithText
     * matches any text that contains the string, ignoring case, so single() also filters for
     * exactly equal text.
     */
    private inline fun <reified T : TextView> tap(text: String) {
        val found = ArrayList<View>()
        root().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<T>().single { it.text == text }.performClick()
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun theDebugSurveyIsAnsweredToTheEndAndReleased() {
        val client = configured()
        open(client) { it.presentDebugSurvey(activity) }
        val sheet = root().findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
        // The bottom sheet is expected to open fully expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).state)
        assertEquals("How many?", label())
        tap<Button>("4")
        assertEquals("Which ones?", label())
        tap<Button>("Green")
        tap<CheckBox>("Red")
        tap<CheckBox>("Blue")
        tap<Button>("Submit")
        assertEquals("Why?", label())
        root().findViewById<EditText>(R.id.teldaro_open_text).setText("because")
        tap<Button>("Submit")
        await { dialog() == null }

        // Waits for four history posts to survey 2 before reading the answers.
        await { server.received("POST surveys/2/history").size == 4 }
        // The checked boxes are expected to arrive as one answer, lowercase and joined by commas.
        assertEquals(listOf("4", "Green", "red,blue", "because"), server.received("POST answers").map { it.body!!["answer"] })
        // A released debug survey is expected to leave the checkout survey still READY.
        assertEquals(SurveyState.READY, client.trackState("checkout"))
    }

    @Test
    fun aTrackedSurveyRoutesToItsEndCard() {
        val client = configured()
        assertEquals(SurveyState.READY, client.trackState("checkout"))
        open(client) { it.presentSurvey(activity) }
        assertEquals("How likely are you to recommend us?", label())
        tap<Button>("10")
        tap<Button>("Music")
        assertEquals("Which formats?", label())
        tap<CheckBox>("Vinyl")
        tap<Button>("Submit")
        assertEquals("Thank you!", label())
        tap<Button>("Open")
        // Open is expected to start exactly one activity, for the link; the second read finds
        // none.
        assertEquals("https://example.com/new", shadowOf(activity).nextStartedActivity.data.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        await { dialog() == null }
        await { server.received("POST answers").size == 3 }
        // The server stops offering a survey marked oneAnswerOnly once this visitor has posted an
        // answer to it.
        assertEquals(SurveyState.NO_SURVEY, client.trackState("checkout"))
    }

    @Test
    fun aQuestionViewShowsOnlyItsCurrentSupportedQuestion() {
        val view = QuestionView(ContextThemeWrapper(activity, R.style.teldaro_theme))
        val container = view.findViewById<FrameLayout>(R.id.teldaro_question_content_container)
        view.question = Question(1, 0, QuestionType.open, Details("Why?", null, null, null, null))
        // A new question replaces the open view with a likert one instead of adding a second view;
        // an other-type question leaves the container empty.
        view.question = Question(2, 1, QuestionType.likert, Details("How much?", null, null, null, null))
        assertEquals(listOf(LikertQuestionView::class.java), (0 until container.childCount).map { container.getChildAt(it).javaClass })
        view.question = Question(3, 2, QuestionType.other, Details("?", null, null, null, null))
        assertEquals(0, container.childCount)
    }

    @Test
    fun aLinkWithNoAppToOpenItStillMovesOn() {
        shadowOf(activity.application).checkActivities(true)
        val prompt = TextUrlPromptView(ContextThemeWrapper(activity, R.style.teldaro_theme))
        prompt.questionDetails = Details("Thanks", Properties(url = "unknown://link"), null, null, null)
        var reported = false
        prompt.questionCallback = object : TimedCallback {
            override fun onTimeUpdate(response: Any, seenAt: Long) { reported = true }
        }
        prompt.findViewById<Button>(R.id.teldaro_text_url_prompt_button).performClick()
        assertTrue(reported)
    }

    @Test
    fun presentSurveyShowsNothingForAnotherVisitorOrWhileDisabled() {
        val client = configured()
        assertEquals(SurveyState.READY, client.trackState("signup"))
        SdkSettings.setToken("another-visitor", SdkSettings.getToken())
        // With the stored visitor replaced, presentSurvey is expected to show nothing, even after
        // sync and an idle looper.
        client.presentSurvey(activity)
        client.sync()
        shadowOf(activity.mainLooper).idle()
        assertNull(dialog())

        // A client configured while the server disables it is expected to show not even the debug
        // survey.
        server.config["disabledReason"] = "server"
        configured().presentDebugSurvey(activity)
        shadowOf(activity.mainLooper).idle()
        assertNull(dialog())
    }

    @Test
    fun routingFollowsTheFirstMatchingOptionElseTheNextQuestion() {
        val routes = listOf(RoutingOption("Music", 3), RoutingOption("vinyl", -1))
        // resolveRoute takes the current index, the options and the answer. A matching option
        // gives its target: 3, or -1 for vinyl inside a list answer. With no match or no options
        // it gives the current index plus one, so 1 gives 2 and 0 gives 1.
        assertEquals(3, RoutingResolver.resolveRoute(1, routes, "Music"))
        assertEquals(-1, RoutingResolver.resolveRoute(3, routes, listOf("stream", "vinyl")))
        assertEquals(2, RoutingResolver.resolveRoute(1, routes, "Books"))
        assertEquals(1, RoutingResolver.resolveRoute(0, null, 7))
    }
}
