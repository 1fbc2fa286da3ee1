/*
 * Shows eleven score buttons labelled 0 to 10 each time questionDetails is set; the callback
 * passes what it receives through unchanged, unlike the Likert view's plus one.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import com.teldaro.R
import com.teldaro.internal.network.responses.Details

/**
 * Answers with a score from 0 to 10.
 */
internal class NpsQuestionView(context: Context) : QuestionBaseView(context) {
    override var questionDetails: Details? = null
        set(value) {
            field = value
            addButtons(R.id.teldaro_nps_scores, (0..10).map { it.toString() }) { answer(it) }
        }

    override var themeColor: String = createQuestionView()

    override fun getRootLayoutToInflate() = R.layout.teldaro_view_nps
}
