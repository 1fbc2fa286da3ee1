/*
 * The constructor takes every flag and the earlier responses, so a presenter rebuilt from saved
 * state carries on where it stopped. areAnswersSubmitted lets the history go out at most once,
 * whichever of start, onInvalidIndex or release reaches it first.
 */
package com.teldaro.internal.network

import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import com.teldaro.internal.network.responses.Survey

/**
 * Keeps a shown survey's answers: each answer goes to the host at once, and the history of all of
 * them once the survey is completed or closed.
 */
internal class SurveyPresenter(
        private val survey: Survey,
        private var host: SurveyHost?,
        var sendSurveySeen: Boolean,
        var isSurveyCompleted: Boolean,
        var areAnswersSubmitted: Boolean,
        var lastQuestionSeen: Int,
        responses: List<SurveyHistory>
) {
    val responses: MutableList<SurveyHistory> = responses.toMutableList()

    /**
     * A survey restored as completed sends the history it had not sent yet.
     */
    fun start() {
        if (isSurveyCompleted) submitHistory()
    }

    fun release() {
        submitHistory()
        // The host is dropped only after the history goes out; later answers are still stored but
        // are sent nowhere.
        host = null
    }

    fun onPageChanged(page: Int) {
        // Keeps the furthest page: seeing page 3 and then going back to 1 leaves 3.
        lastQuestionSeen = maxOf(lastQuestionSeen, page)
    }

    fun onResponse(index: Int, response: Any, millis: Long) {
        // An index with no question, such as the end card's one past the last, records nothing.
        val question = survey.questions.getOrNull(index) ?: return
        val answer = answerText(response)
        responses += SurveyHistory(index, question.id, answer, millis)
        host?.submitAnswer(index, SurveyAnswer(survey.id, question.id, answer, millis))
    }

    /**
     * Routing led past the last question: the survey is completed.
     */
    fun onInvalidIndex() {
        isSurveyCompleted = true
        submitHistory()
    }

    private fun submitHistory() {
        // With no responses the flag stays false, so a later call can still send.
        if (areAnswersSubmitted || responses.isEmpty()) return
        areAnswersSubmitted = true
        responses.forEach { host?.submitHistory(it) }
    }

    // A single choice's map gives its chosen text, a multiple select's the values checked true.
    private fun answerText(response: Any): String =
            if (response is Map<*, *>) {
                // Example: {a=true, b=false, c=true} gives "a,c", and a single choice {v1=Yes}
                // gives "Yes".
                response.filterValues { it != false }.map { (key, value) -> if (value == true) key else value }.joinToString(",")
            } else {
                response.toString()
            }
}
