/*
 * SurveyPresenter calls submitAnswer once for each response as it arrives, and submitHistory once
 * for each stored response in a single round.
 */
package com.teldaro.internal.network

import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory

/**
 * Where the presenter sends what was answered.
 */
internal interface SurveyHost {
    fun submitAnswer(index: Int, surveyAnswer: SurveyAnswer)

    fun submitHistory(surveyHistory: SurveyHistory)
}
