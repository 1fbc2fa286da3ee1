/*
 * Presents a survey in a bottom sheet, showing one question at a time in a SurveyView and passing
 * each answer to a SurveyPresenter. The survey, theme colour and token travel in the fragment
 * arguments filled by newInstance, and the presenter is built and started in onViewCreated from
 * those arguments plus any state written by onSaveInstanceState. When the view reports an answer,
 * resolveIndex records it, converts it for RoutingResolver and returns the next question index, or
 * null when there is none. The fragment passes itself to the presenter as its host, and its submit
 * methods post data through NetworkClient on the IO dispatcher.
 */
package com.teldaro.internal.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.Lifecycle

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.teldaro.R
import com.teldaro.internal.network.NetworkClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.SurveyHost
import com.teldaro.internal.network.SurveyPresenter
import com.teldaro.internal.network.routing.RoutingResolver
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import com.teldaro.internal.network.responses.Option
import com.teldaro.internal.network.responses.QuestionType
import com.teldaro.internal.network.responses.Survey
import com.teldaro.internal.ui.views.SurveyPageListener
import com.teldaro.internal.ui.views.SurveyView

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SurveyDialogFragment : BottomSheetDialogFragment(), SurveyPageListener, SurveyHost {

    private var callback: FragmentCallback? = null

    /**
     * Index of the question on screen, saved under questionIndexToDisplay. It is set to -1 when
     * routing finds no next question.
     */
    private var questionIndex = 0

    /**
     * Stays null when the arguments hold no survey, and every use goes through a safe call, so
     * presenter-dependent steps then do nothing.
     */
    private var presenter: SurveyPresenter? = null

    fun setCallback(callback: FragmentCallback?) {
        this.callback = callback
    }

    private fun finishSurvey() {
        // The presenter is released before the callback hears didFinish; both cancel and
        // setSelectedIndex end the survey through here.
        presenter?.release()
        callback?.didFinish()
    }

    override fun getTheme() = R.style.teldaro_bottom_sheet_dialog_theme

    override fun onCancel(dialog: DialogInterface) {
        finishSurvey()
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            setDismissWithAnimation(false)
            // Installs a show listener that opens the sheet fully expanded instead of at its peek
            // height.
            DialogConfigurer.configureDialog(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater
            .cloneInContext(ContextThemeWrapper(activity, R.style.teldaro_theme))
            .inflate(R.layout.teldaro_fragment_survey, container, false)
    }

    override fun onDestroyView() {
        // Drops the view's link back to this fragment once the view is torn down.
        view?.findViewById<SurveyView?>(R.id.survey_view)?.surveyCallback = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copied into an ArrayList because putParcelableArrayList takes that type. Without a
        // presenter the saved values fall back to false, -1 and an empty list, which match the
        // defaults read in onViewCreated.
        val responsesCopy = ArrayList(presenter?.responses ?: emptyList())
        outState.putBoolean("sendSurveySeen", presenter?.sendSurveySeen ?: false)
        outState.putBoolean("surveyCompleted", presenter?.isSurveyCompleted ?: false)
        outState.putBoolean("answersSubmitted", presenter?.areAnswersSubmitted ?: false)
        outState.putInt("lastQuestionSeen", presenter?.lastQuestionSeen ?: -1)
        outState.putInt("questionIndexToDisplay", questionIndex)
        outState.putParcelableArrayList("responses", responsesCopy)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keys here must match those written in onSaveInstanceState. On first creation the
        // saved bundle is null, so every flag starts false, lastQuestionSeen starts at -1 and
        // responses start empty.
        arguments?.getParcelable<Survey>("survey")?.let {
            val presenter = SurveyPresenter(
                it,
                this,
                savedInstanceState?.getBoolean("sendSurveySeen")
                    ?: false,
                savedInstanceState?.getBoolean("surveyCompleted")
                    ?: false,
                savedInstanceState?.getBoolean("answersSubmitted")
                    ?: false,
                savedInstanceState?.getInt("lastQuestionSeen")
                    ?: -1,
                savedInstanceState?.getParcelableArrayList<SurveyHistory>("responses")
                    ?.toList()
                    ?: emptyList()
            )
            presenter.start()
            this.presenter = presenter
        }
        // The callback is set before showQuestion so that answers from the first page already
        // reach this fragment.
        view.findViewById<SurveyView?>(R.id.survey_view)?.surveyCallback = this
        view.findViewById<SurveyView?>(R.id.survey_view)
            ?.setThemeColor(arguments?.getString("themeColor")
                ?: resources.getString(R.color.teldaro_colorPrimary))
        val questions = arguments?.getParcelable<Survey>("survey")?.questions ?: emptyList()
        val endCard = arguments?.getParcelable<Survey>("survey")?.endCard
        // Restores the saved position, or 0 on first show.
        questionIndex = savedInstanceState?.getInt("questionIndexToDisplay") ?: 0
        view.findViewById<SurveyView?>(R.id.survey_view)
            ?.showQuestion(questionIndex, questions, endCard)
    }

    override fun setSelectedIndex(index: Int?) {
        // The survey only ends while the activity is at least RESUMED; otherwise the call is
        // ignored, and so is the index.
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            finishSurvey()
            if (dialog?.isShowing == true) dismissAllowingStateLoss()
        }
    }

    override fun setPage(page: Int) {
        presenter?.onPageChanged(page)
    }

    /**
     * The answer is recorded before routing. Example: with five questions the last index is 4, so
     * a route to 3 returns 3, while a route to 5 or -1 calls onInvalidIndex and returns null.
     */
    override fun resolveIndex(index: Int, response: Any, millis: Long): Int? {
        presenter?.onResponse(index, response, millis)
        // A null route from the resolver is treated like an unknown question.
        val nextIndex = findNextQuestionIndex(index, response) ?: -1
        questionIndex = nextIndex
        val maxIndex = arguments?.getParcelable<Survey>("survey")?.questions?.lastIndex ?: -1
        return if (maxIndex >= nextIndex && nextIndex > -1) {
            nextIndex
        } else {
            presenter?.onInvalidIndex()
            null
        }
    }

    // Converts the answer into the form the routing rules expect and returns the routed index, or -1
    // when the question is unknown.
    private fun findNextQuestionIndex(index: Int, response: Any): Int? {
        val questions = arguments?.getParcelable<Survey>("survey")?.questions
        if (questions != null && index in questions.indices) {
            var answer: Any = response
            when (questions[index].type) {
                // A single choice is reduced to its chosen text and a multi-select to its checked
                // labels; other types are routed with the raw response.
                QuestionType.multiplechoice -> answer = singleChoiceAnswer(answer)
                QuestionType.multipleselect -> answer = selectedLabels(
                    answer as? LinkedHashMap<*, *>,
                    questions[index].details.options
                )
                else -> {
                }
            }
            val routingOptions = questions[index].details.routingOptions
            return RoutingResolver.resolveRoute(index, routingOptions, answer)
        }
        return -1
    }

    // A single choice arrives as a map; its first value is the chosen text.
    private fun singleChoiceAnswer(response: Any): Any {
        // Example: a map holding "Yes" as its first value yields "Yes". A non-map, or a map whose
        // first value is not a String, is returned unchanged.
        if (response is Map<*, *> && response.values.first() is String) {
            return response.values.first() as String
        }
        return response
    }

    // Labels of the options that are checked in the given map.
    private fun selectedLabels(map: LinkedHashMap<*, *>?, options: List<Option>?): List<String> {
        // Order follows the options list, not the map. Example: with options of value "1" and "2"
        // and a map of "1" to true and "2" to false, only the text of the first option is
        // returned. Only a value of exactly true counts, and a null options list gives an empty
        // list.
        return options?.mapNotNull { option ->
            if (map?.get(option.value) == true) option.text else null
        } ?: emptyList()
    }

    override fun submitAnswer(index: Int, surveyAnswer: SurveyAnswer) {
        // Failures inside the IO coroutine are reported through logThrowable instead of being
        // rethrown. The scope is not tied to the fragment lifecycle.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            NetworkClient().logThrowable(throwable)
        }
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
            // Nothing is sent when the arguments hold no survey.
            arguments?.getParcelable<Survey>("survey")?.let {
                val token = arguments?.getString("token") ?: ""
                NetworkClient().submitSurveyAnswer(it.id, surveyAnswer, token, SdkSettings.instance.appKey())
            }
        }
    }

    override fun submitHistory(surveyHistory: SurveyHistory) {
        // Same pattern as submitAnswer: errors go to logThrowable, and the scope is independent of
        // the fragment.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            NetworkClient().logThrowable(throwable)
        }
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
            arguments?.getParcelable<Survey>("survey")?.let {
                val token = arguments?.getString("token") ?: ""
                NetworkClient().submitSurveyHistory(it.id, surveyHistory, token, SdkSettings.instance.appKey())
            }
        }
    }

    companion object {

        /**
         * Fills the argument keys that the rest of the fragment reads; without them no presenter
         * is built and the question list is empty.
         */
        fun newInstance(survey: Survey, themeColor: String, token: String): SurveyDialogFragment {
            val fragment = SurveyDialogFragment()
            val arguments = Bundle()
            arguments.putParcelable("survey", survey)
            arguments.putString("themeColor", themeColor)
            arguments.putString("token", token)
            fragment.arguments = arguments
            return fragment
        }
    }

    private object DialogConfigurer {

        // Opens the bottom sheet fully expanded once the dialog is shown.
        fun configureDialog(dialog: Dialog) {
            // Replaces any show listener already set on the dialog.
            dialog.setOnShowListener(BottomSheetExpander(dialog))
        }

        private class BottomSheetExpander(private val dialog: Dialog) : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {
                (dialog.window?.findViewById<View?>(R.id.design_bottom_sheet) as? FrameLayout)?.let {
                    BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }
}
