/*
 * Shows the call order an app follows: configure with a context and environment first, then
 * identify the visitor and set an attribute, then track an event whose callback opens the survey
 * only when the state is READY.
 */
package com.teldaro.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.teldaro.SurveyState
import com.teldaro.core.TeldaRoClient

/**
 * The example app: what a user's app does with the library.
 */
class ExampleActivity : AppCompatActivity() {
    val teldaRo = TeldaRoClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        teldaRo.configure(this, "example-environment")
        teldaRo.setUserIdentifier("example-user")
        teldaRo.setVisitorAttribute("plan", "premium")
        teldaRo.track("checkout") { state ->
            println("example: visitor ${teldaRo.getVisitorIdentifierString()}, track(\"checkout\") answered $state")
            if (state == SurveyState.READY) teldaRo.presentSurvey(this)
        }
    }
}
