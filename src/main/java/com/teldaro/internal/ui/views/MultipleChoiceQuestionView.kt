/*
 * Adds one button per option each time questionDetails is set, into the layout that
 * createQuestionView inflates while themeColor is initialized.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import com.teldaro.R
import com.teldaro.internal.network.responses.Details

/**
 * Answers with a map from the chosen option's value to its text.
 */
internal class MultipleChoiceQuestionView(context: Context) : QuestionBaseView(context) {
    override var questionDetails: Details? = null
        set(value) {
            field = value
            val options = value?.options.orEmpty()
            addButtons(R.id.teldaro_choice_options, options.map { it.text }) {
                // Example: value "v1" with text "Yes" answers {v1=Yes}, which SurveyPresenter
                // reduces to "Yes".
                answer(linkedMapOf(options[it].value to options[it].text))
            }
        }

    override var themeColor: String = createQuestionView()

    override fun getRootLayoutToInflate() = R.layout.teldaro_view_multiple_choice
}
