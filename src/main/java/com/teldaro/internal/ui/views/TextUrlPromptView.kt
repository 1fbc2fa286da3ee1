/*
 * Shows a line of text and a button that opens a URL from the question details with an ACTION_VIEW
 * intent. Each click then reports the question's seen-at time through the callback. The details
 * set the button label, which defaults to "Go", and the text. The theme color tints the button.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.teldaro.R
import com.teldaro.internal.network.NetworkClient
import com.teldaro.internal.network.responses.Details

internal class TextUrlPromptView(context: Context) : QuestionBaseView(context) {
    override var questionDetails: Details? = null
        set(value) {
            field = value

            findViewById<MaterialButton>(R.id.teldaro_text_url_prompt_button).text =
                value?.properties?.buttonText ?: "Go"
            findViewById<TextView>(R.id.teldaro_text_url_prompt_text_view).text =
                value?.properties?.text
        }

    override var themeColor: String = createQuestionView()
        set(value) {
            field = value

            // If Color.parseColor rejects the string, it throws. The error is logged, the button
            // keeps its current tint, and the layout is still updated.
            try {
                findViewById<MaterialButton>(R.id.teldaro_text_url_prompt_button)
                    .backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor(value))
            } catch (e: Exception) {
                NetworkClient().logThrowable(e)
            }

            updateLayout()
        }

    override fun getRootLayoutToInflate(): Int {
        return R.layout.teldaro_view_text_url_prompt
    }

    override fun setupViews(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        findViewById<TextView>(R.id.teldaro_text_url_prompt_text_view).text =
            questionDetails?.properties?.text
        findViewById<MaterialButton>(R.id.teldaro_text_url_prompt_button)
            .setOnClickListener {
                // The button is disabled before anything else, so later taps neither open the URL
                // nor report the time again.
                it.isEnabled = false

                onButtonClicked()

                // The time is reported even when no URL is set or the activity fails to start. The
                // first argument is always an empty string.
                questionCallback?.onTimeUpdate("", seenAt)
            }
    }

    private fun onButtonClicked() {
        // With no URL in the properties, nothing is opened, but the click handler still reports
        // the time.
        val url = questionDetails?.properties?.url ?: return

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // No app for the URL, or a context that is not an activity, makes the start throw; the
        // error is logged and the time is still reported.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            NetworkClient().logThrowable(e)
        }
    }
}
