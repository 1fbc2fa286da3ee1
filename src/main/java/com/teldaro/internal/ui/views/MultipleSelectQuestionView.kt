/*
 * Puts one CheckBox per option into the options container whenever questionDetails is set. It
 * answers only when the submit button is pressed; setupViews wires that button during
 * construction.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.teldaro.R
import com.teldaro.internal.network.responses.Details

/**
 * Answers with a LinkedHashMap from each option's value to whether it is checked.
 */
internal class MultipleSelectQuestionView(context: Context) : QuestionBaseView(context) {
    override var questionDetails: Details? = null
        set(value) {
            field = value
            val container = findViewById<LinearLayout>(R.id.teldaro_select_options)
            // Clearing first keeps new details from adding boxes beside the old ones.
            container.removeAllViews()
            value?.options.orEmpty().forEach { option ->
                container.addView(CheckBox(context).apply {
                    text = option.text
                    // The tag carries the option's value, which becomes the map key.
                    tag = option.value
                })
            }
        }

    override var themeColor: String = createQuestionView()

    override fun getRootLayoutToInflate() = R.layout.teldaro_view_multiple_select

    override fun setupViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        findViewById<Button>(R.id.teldaro_select_submit).setOnClickListener {
            val container = findViewById<LinearLayout>(R.id.teldaro_select_options)
            val checkBoxes = (0 until container.childCount).map { container.getChildAt(it) as CheckBox }
            // Unchecked options stay in the map as false: with a, b and c where only a and c are
            // checked, the answer is {a=true, b=false, c=true}.
            answer(LinkedHashMap(checkBoxes.associate { it.tag as String to it.isChecked }))
        }
    }
}
