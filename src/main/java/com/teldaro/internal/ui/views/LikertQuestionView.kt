/*
 * Fills the inflated Likert layout each time questionDetails is set; the layout exists because
 * themeColor's initializer calls createQuestionView during construction.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.widget.TextView
import com.teldaro.R
import com.teldaro.internal.network.responses.Details

/**
 * Answers with a score from 1 to 5, between the start and end labels.
 */
internal class LikertQuestionView(context: Context) : QuestionBaseView(context) {
    override var questionDetails: Details? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.teldaro_likert_start).text = value?.labels?.start
            findViewById<TextView>(R.id.teldaro_likert_end).text = value?.labels?.end
            // The callback adds one to what it receives, so a received 0 answers 1 and a 4 answers
            // 5.
            addButtons(R.id.teldaro_likert_scores, (1..5).map { it.toString() }) { answer(it + 1) }
        }

    override var themeColor: String = createQuestionView()

    override fun getRootLayoutToInflate() = R.layout.teldaro_view_likert
}
