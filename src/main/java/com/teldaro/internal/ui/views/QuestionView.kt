/*
 * Shows one survey question: setting question fills the title label, shows or hides the caption,
 * builds a child view for the question type and swaps it into the content container. The child
 * gets its theme color, details, callback and a seen-at time once, at assignment. Later changes to
 * themeColor or questionCallback are not passed on, so set them before question.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.teldaro.R
import com.teldaro.core.util.time.DurationUtils
import com.teldaro.internal.network.responses.Question
import com.teldaro.internal.network.responses.QuestionType

internal class QuestionView(context: Context) : BaseView(context) {

    public var questionCallback: TimedCallback? = null

    public var question: Question? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.teldaro_question_label).text =
                value?.details?.title

            // When there is no caption, or no details or properties to hold one, the caption view
            // is cleared and hidden so the previous question's caption does not stay on screen.
            value?.details?.properties?.caption?.let {
                findViewById<TextView>(R.id.teldaro_question_caption_text).apply {
                    text = it
                    visibility = View.VISIBLE
                }
            } ?: run {
                findViewById<TextView>(R.id.teldaro_question_caption_text).apply {
                    text = null
                    visibility = View.GONE
                }
            }

            // A null question falls back to other, which builds no child view, so the container
            // ends up empty.
            val type = value?.type ?: QuestionType.other
            val questionView = buildQuestionView(type)
            questionView?.apply {
                themeColor = this@QuestionView.themeColor
                questionDetails = value?.details
                questionCallback = this@QuestionView.questionCallback
                // seenAt marks when this question was shown. TextUrlPromptView passes it to the
                // callback when its button is clicked.
                seenAt = DurationUtils.now()
            }
            findViewById<FrameLayout>(R.id.teldaro_question_content_container).apply {
                // Clearing first leaves only the current question's view in the container, even
                // when no child view was built.
                removeAllViews()
                questionView?.let { addView(it) }
            }

            updateLayout()
        }

    public var themeColor: String = createQuestionView()

    override fun getRootLayoutToInflate(): Int {
        return R.layout.teldaro_view_question
    }

    // Unsupported question types have no view.
    private fun buildQuestionView(type: QuestionType): QuestionBaseView? {
        return when (type) {
            QuestionType.open -> OpenQuestionView(context)
            QuestionType.likert -> LikertQuestionView(context)
            QuestionType.multiplechoice -> MultipleChoiceQuestionView(context)
            QuestionType.multipleselect -> MultipleSelectQuestionView(context)
            QuestionType.nps -> NpsQuestionView(context)
            QuestionType.texturlprompt -> TextUrlPromptView(context)
            QuestionType.other -> null
        }
    }
}
