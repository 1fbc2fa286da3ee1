/*
 * Needs nothing from the question's details: the submit listener wired in setupViews answers with
 * the EditText's current text, which may be empty.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import com.teldaro.R
import com.teldaro.internal.network.responses.Details

/**
 * Answers with the text written.
 */
internal class OpenQuestionView(context: Context) : QuestionBaseView(context) {
    /**
     * A plain property with no setter, since this view shows nothing from the details.
     */
    override var questionDetails: Details? = null

    override var themeColor: String = createQuestionView()

    override fun getRootLayoutToInflate() = R.layout.teldaro_view_open

    override fun setupViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        findViewById<Button>(R.id.teldaro_open_submit).setOnClickListener {
            answer(findViewById<EditText>(R.id.teldaro_open_text).text.toString())
        }
    }
}
