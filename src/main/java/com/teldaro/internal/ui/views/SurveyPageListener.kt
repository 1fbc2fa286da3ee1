/*
 * Calls SurveyView makes to its owner: the page it shows, the next index after an answer, and the
 * close.
 */
package com.teldaro.internal.ui.views

/**
 * What the survey view tells its dialog.
 */
internal interface SurveyPageListener {
    /**
     * The survey is done: the dialog closes.
     */
    fun setSelectedIndex(index: Int?)

    /**
     * Gets every index shown, including the end card's, which equals the questions' count.
     */
    fun setPage(page: Int)

    /**
     * Takes the answer to the question at index and the milliseconds it took; gives the next
     * question's index, or null when the survey has no more questions.
     */
    fun resolveIndex(index: Int, response: Any, millis: Long): Int?
}
