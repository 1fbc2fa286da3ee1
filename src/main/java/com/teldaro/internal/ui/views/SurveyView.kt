/*
 * Keeps the survey's questions and optional end card, shows the one at the current index in a new
 * QuestionView and acts as that view's callback. An answer goes to surveyCallback.resolveIndex
 * with the elapsed milliseconds. The returned index is shown next; otherwise the end card is
 * shown, and otherwise the listener is told to close. The color only reaches views created after
 * setThemeColor.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.teldaro.core.util.time.DurationUtils
import com.teldaro.internal.network.responses.Question

/**
 * Shows one question at a time and, after the last, the end card where the survey has one.
 */
internal class SurveyView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), TimedCallback {
    var surveyCallback: SurveyPageListener? = null

    private var color: String? = null
    private var questions: List<Question> = emptyList()
    private var endCard: Question? = null
    private var index = 0

    fun setThemeColor(color: String) {
        this.color = color
    }

    /**
     * An index just past the questions shows the end card.
     */
    fun showQuestion(index: Int, questions: List<Question>, endCard: Question?) {
        this.index = index
        this.questions = questions
        this.endCard = endCard
        removeAllViews()
        // An index past the questions with no end card, or past the end card, leaves the view
        // empty and skips setPage.
        val question = questions.getOrNull(index) ?: endCard?.takeIf { index == questions.size } ?: return
        addView(QuestionView(context).also { view ->
            color?.let { view.themeColor = it }
            view.questionCallback = this
            view.question = question
        })
        surveyCallback?.setPage(index)
    }

    override fun onTimeUpdate(response: Any, seenAt: Long) {
        val listener = surveyCallback ?: return
        val onQuestion = index < questions.size
        // An answer on the end card is never resolved; next stays null.
        val next = if (onQuestion) listener.resolveIndex(index, response, DurationUtils.now() - seenAt) else null
        when {
            next != null -> showQuestion(next, questions, endCard)
            // With 3 questions and an end card, a null after index 2 shows index 3, the end card.
            // Answering that card takes the else branch and closes.
            onQuestion && endCard != null -> showQuestion(questions.size, questions, endCard)
            else -> listener.setSelectedIndex(null)
        }
    }
}
