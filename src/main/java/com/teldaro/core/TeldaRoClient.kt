/*
 * Runs a survey SDK client: it sets up network and storage settings, fetches a server config,
 * keeps a visitor identity and token, forwards attributes and events, and shows a survey dialog.
 * Calls that touch the network or stored data are queued through launchInScope onto one worker
 * thread and serialized by a mutex, so when configure is called first its setup finishes before
 * later queued blocks read `configured` or `config`. UI presentation instead runs on the main
 * dispatcher through runIfNotDisabled, which does nothing once disabledInfo is set. The fields
 * config, survey, configured, disabledInfo and identity are shared by both paths; a loaded survey
 * stays pending until the dialog reports didFinish.
 */
package com.teldaro.core

import android.content.Context
import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.teldaro.R
import com.teldaro.SurveyState
import com.teldaro.TeldaRoInterface
import com.teldaro.core.metrics.Metric
import com.teldaro.core.metrics.recorder.MetricsRecorder
import com.teldaro.core.retry.RetryPolicy
import com.teldaro.core.retry.time.toDelay
import com.teldaro.internal.network.ApiResult
import com.teldaro.internal.network.NetworkClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.User
import com.teldaro.internal.network.responses.Config
import com.teldaro.internal.network.responses.Details
import com.teldaro.internal.network.responses.DisabledReason
import com.teldaro.internal.network.responses.Labels
import com.teldaro.internal.network.responses.Option
import com.teldaro.internal.network.responses.QuestionType
import com.teldaro.internal.network.responses.Question
import com.teldaro.internal.network.responses.Survey
import com.teldaro.internal.ui.FragmentCallback
import com.teldaro.internal.ui.SurveyDialogFragment
import java.util.Arrays
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Acts both as the public client and as the dialog's callback, so the dialog can clear the pending
 * survey through didFinish.
 */
class TeldaRoClient : TeldaRoInterface, FragmentCallback {

    /**
     * Server config from fetchConfig; while null, every length check falls back to
     * defaultMaxLength and the dialog falls back to the primary color.
     */
    private var config: Config? = null
    /**
     * The single pending survey, set by sendEvent, presentSurveyWithId or presentDebugSurvey and
     * cleared by didFinish; while it is non-null, sendEvent and presentSurveyWithId never replace
     * it.
     */
    private var survey: Survey? = null

    /**
     * Becomes true at the end of configure's block, even when storage failed to open;
     * setUserIdentifier, putAttribute and track drop their work while it is false.
     */
    private var configured: Boolean = false

    /**
     * Non-null means presentation calls are skipped; fetchConfig can set it back to null after a
     * good config.
     */
    private var disabledInfo: DisabledInfo? = null
    /**
     * In-memory copy of token, visitor UUID and user, kept equal to what storeIdentity last
     * persisted.
     */
    private var identity: LocalData = LocalData(null, null, null)

    /**
     * Limit used for any length check whose config value is missing.
     */
    private val defaultMaxLength: Int = 255
    /**
     * Delays 1, 5, 15 and 30 converted by toDelay; this class only ever resets the policy.
     */
    private val retryDelays: RetryPolicy = RetryPolicy(listOf(1, 5, 15, 30).map { it.toDelay() })

    /**
     * The one thread on which every launchInScope block runs.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadContext("TeldaRoContext")
    private val scope = CoroutineScope(dispatcher)
    /**
     * Held for the whole of each queued block, so blocks never overlap even across their
     * suspension points.
     */
    private val mutex = Mutex()

    /**
     * Clearing the survey here is what lets the next track or presentSurveyWithId load a new one.
     */
    override fun didFinish() {
        survey = null
    }

    override fun configure(context: Context, environment: String) {
        // Only the application context is captured into the queued block, not the passed context.
        val appContext = context.applicationContext
        launchInScope({
            // Because blocks are serialized, a second configure queued behind the first sees
            // configured already true and does nothing.
            if (!isConfigured()) {
                SdkSettings.setEnvironment(environment)
                SdkSettings.init(appContext)
                SdkSettings.loadNetwork(appContext)
                SdkSettings.loadStorage(appContext)

                // open yields an exception on failure and null on success: a failure disables the
                // client with the storage reason, otherwise the stored token is restored before
                // the config is fetched.
                LocalDataStore.open(appContext)?.let { exception ->
                    setDisabledInfo(
                        DisabledInfo(
                            disabled = DisabledReason.storage,
                            error = exception,
                            cause = "Storage Exception",
                            callSite = "configure"
                        )
                    )
                } ?: run {
                    restoreStoredToken()
                    fetchConfig()
                }

                // Set in both branches, so later calls still run their configured-gated work after
                // a storage failure.
                setConfigured(true)
            }
        })
    }

    override fun getVisitorIdentifierString(): String? {
        return SdkSettings.getVisitorIdentifierString()
    }

    override fun getVisitorIdentifier(): Int? {
        return SdkSettings.getVisitorIdentifier()
    }

    /**
     * After clearing, identity.user is null, so refreshIdentity authorizes a visitor with no user
     * identifier.
     */
    override fun logout() {
        launchInScope({
            clearIdentity()
            refreshIdentity()
        })
    }

    override fun presentDebugSurvey(fragmentActivity: FragmentActivity) {
        // The sample survey replaces any pending one; presentSurvey then launches its own main
        // coroutine, which runs after this one.
        runIfNotDisabled {
            survey = createSampleSurvey()
            presentSurvey(fragmentActivity)
        }
    }

    /**
     * Returns without showing anything when no survey or token exists, the survey belongs to
     * another visitor, the dialog is already shown, or the activity is not resumed; in each case
     * the survey stays pending.
     */
    override fun presentSurvey(fragmentActivity: FragmentActivity) {
        runIfNotDisabled {
            survey?.let { loadedSurvey ->
                SdkSettings.getToken()?.let { token ->
                    // Only surveys for the current visitor or for visitor "0" are shown
                    if (loadedSurvey.visitorId != getVisitorIdentifierString() && loadedSurvey.visitorId != "0") {
                        return@runIfNotDisabled
                    } else if (fragmentActivity.supportFragmentManager
                            .findFragmentByTag("TeldaRoSurveyDialog") is SurveyDialogFragment
                    ) {
                        return@runIfNotDisabled
                    }

                    // A missing color gives an empty string, which parseColor rejects, so the
                    // fallback color is used.
                    val cssColor = config?.color ?: ""

                    // parseColor only validates; the original string, not the parsed int, is what
                    // the dialog receives.
                    val accentColor = try {
                        Color.parseColor(cssColor)
                        cssColor
                    } catch (ex: Exception) {
                        NetworkClient().logThrowable(ex)

                        // The failure is logged before falling back to the app's primary color
                        // resource.
                        fragmentActivity.resources.getString(R.color.teldaro_colorPrimary)
                    }

                    // Below RESUMED nothing is shown, and the survey remains for a later call.
                    if (fragmentActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        val surveyDialog =
                            SurveyDialogFragment.newInstance(
                                loadedSurvey,
                                accentColor,
                                token,
                            )
                        surveyDialog.setCallback(this)
                        // showNow adds the fragment at once, so a repeated call finds the tag
                        // above and returns.
                        surveyDialog.showNow(
                            fragmentActivity.supportFragmentManager,
                            "TeldaRoSurveyDialog",
                        )
                    }
                }
            }
        }
    }

    override fun presentSurveyWithId(surveyId: String, callback: ((SurveyState) -> Unit)?) {
        launchInScope({
            // A non-numeric id becomes 0 and a missing token an empty string, e.g. "abc" fetches
            // survey 0; an EmptyResult fires no callback at all.
            when (val result = NetworkClient().fetchSurvey(SdkSettings.getToken() ?: "", surveyId.toIntOrNull() ?: 0)) {
                is ApiResult.Success -> {
                    result.value.let { surveyData ->
                        val questions = surveyData.questions

                        // An inactive survey or one without questions counts as no survey.
                        if (questions.isNotEmpty() && surveyData.isActive) {
                            LocalDataStore.saveLocale(surveyData.language ?: "en")

                            // If a survey is already pending, this branch fires no callback
                            // either.
                            if (survey == null) {
                                // visitorId is stamped with the current visitor, so
                                // presentSurvey's visitor check passes for it.
                                survey = Survey(
                                    id = surveyData.id,
                                    visitorId = getVisitorIdentifierString(),
                                    language = surveyData.language,
                                    questions = surveyData.questions,
                                    version = surveyData.version,
                                    isTest = surveyData.isTest,
                                    formType = surveyData.formType,
                                    oneAnswerOnly = surveyData.oneAnswerOnly,
                                )

                                // Callbacks are always invoked on the main thread, never on the
                                // worker thread.
                                withContext(Dispatchers.Main) {
                                    callback?.invoke(SurveyState.READY)
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                callback?.invoke(SurveyState.NO_SURVEY)
                            }
                        }
                    }
                }
                is ApiResult.NetworkError -> {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(SurveyState.NO_SURVEY)
                    }
                }
                is ApiResult.HttpError -> {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(SurveyState.NO_SURVEY)
                    }
                }
                is ApiResult.EmptyResult -> {}
            }
        })
    }

    override fun setEmailAddress(emailAddress: String) {
        // The email must fit emailMaxLength and then, as a string attribute, attributeMaxLength
        // too; with limits 100 and 50, a 60-character email is silently dropped.
        if (emailAddress.length <= (config?.emailMaxLength ?: defaultMaxLength)) {
            setVisitorAttribute("!email", emailAddress)
        }
    }

    override fun setLocale(locale: String) {
        // Queued, so the locale is saved only after any pending blocks, such as configure, finish.
        launchInScope({
            LocalDataStore.saveLocale(locale)
        })
    }

    override fun setUserIdentifier(identifier: String) {
        // The limit is read at call time, so before the config arrives the default of 255 applies.
        if (identifier.length <= (config?.userIdentifierMaxLength ?: defaultMaxLength)) {
            launchInScope({
                // If configure never completed, the identifier is dropped without any error.
                if (getConfigured()) {
                    // Setting the same user again makes no request.
                    if (identifier != identity.user) {
                        // A first-time visitor or a switch between two users goes through
                        // authorize, with refresh only when a user was set; an anonymous visitor
                        // becoming "a" uses authorizeOnce, while "a" to "b" calls
                        // fetchVisitorIdentifier("b", true).
                        if (SdkSettings.getVisitorIdentifierString().isEmpty() || identity.user != null) {
                            fetchVisitorIdentifier(identifier, identity.user != null)
                        } else {
                            when (val result = NetworkClient().authorizeOnce(User(identifier))) {
                                is ApiResult.Success -> {
                                    result.value.let { data ->
                                        storeIdentity(
                                            visitorUUID = data.visitorUUID,
                                            token = data.token,
                                            user = data.userIdentifier
                                        )
                                    }
                                }
                                is ApiResult.NetworkError -> {
                                    // Either error kind disables the client through
                                    // setDisabledInfo.
                                    reportNetworkError(result, "setUserIdentifier")
                                }
                                is ApiResult.HttpError -> {
                                    reportHttpError(result, "setUserIdentifier")
                                }
                                is ApiResult.EmptyResult -> {}
                            }
                        }
                    }
                }
            })
        }
    }

    override fun setVisitorAttribute(key: String, value: Boolean) {
        // Boolean and Int values skip the value length check; only the key is checked.
        putAttribute(key, value)
    }

    override fun setVisitorAttribute(key: String, value: Int) {
        putAttribute(key, value)
    }

    override fun setVisitorAttribute(key: String, value: String) {
        // Over-long string values are dropped silently.
        if (value.length <= (config?.attributeMaxLength ?: defaultMaxLength)) {
            putAttribute(key, value)
        }
    }

    override fun track(event: String, callback: ((SurveyState) -> Unit)?) {
        // The metric starts on the caller's thread before the block is queued, so its span
        // includes time spent waiting for earlier blocks.
        MetricsRecorder.record(Metric.SEND_EVENT_TO_SURVEY_READY)

        launchInScope({
            // With no config the limit is 255; an event of only spaces trims to empty, so both
            // cases report NO_SURVEY without any request.
            if (
                (event.length > (config?.eventMaxLength ?: defaultMaxLength)) ||
                event.trim().isEmpty()
            ) {
                withContext(Dispatchers.Main) {
                    callback?.invoke(SurveyState.NO_SURVEY)
                }
            } else if (getConfigured()) {
                sendEvent(event, callback)
            }
        }, {
            // Runs only if the block completes; an exception swallowed by the handler skips it.
            MetricsRecorder.finish(Metric.SEND_EVENT_TO_SURVEY_READY)
        })
    }

    private fun clearIdentity() {
        // Wipes network settings, persisted data and the in-memory identity together, so later
        // identity calls start anonymous.
        SdkSettings.clear()
        LocalDataStore.clearLocalData()
        identity = LocalData(null, null, null)
    }

    private fun createExceptionHandler(): CoroutineExceptionHandler {
        // Every exception in a launched block is ignored, so failed work ends silently.
        return CoroutineExceptionHandler { _, _ -> }
    }

    private fun createSampleSurvey(): Survey {
        // visitorId "0" lets presentSurvey accept it for any visitor; every question shares id 2
        // and only sort differs, and formType is a fresh random UUID on each call.
        return Survey(
            id = 2,
            visitorId = "0",
            language = "en",
            questions = listOf(
                Question(
                    id = 2,
                    sort = 0,
                    type = QuestionType.likert,
                    details = Details(
                        "How many?",
                        null,
                        Labels(
                            start = "A few",
                            end = "A lot",
                        ),
                        null,
                        null,
                    ),
                ),
                Question(
                    id = 2,
                    sort = 1,
                    type = QuestionType.multiplechoice,
                    details = Details(
                        "Which ones?",
                        null,
                        null,
                        listOf(
                            Option(id = 0, text = "Red", value = "red"),
                            Option(id = 1, text = "Green", value = "green"),
                            Option(id = 2, text = "Blue", value = "blue"),
                        ),
                        null,
                    ),
                ),
                Question(
                    id = 2,
                    sort = 2,
                    type = QuestionType.multipleselect,
                    details = Details(
                        "Which ones?",
                        null,
                        null,
                        listOf(
                            Option(id = 0, text = "Red", value = "red"),
                            Option(id = 1, text = "Green", value = "green"),
                            Option(id = 2, text = "Blue", value = "blue"),
                        ),
                        null,
                    )
                ),
                Question(
                    id = 2,
                    sort = 3,
                    type = QuestionType.open,
                    details = Details(
                        "Why?",
                        null,
                        null,
                        null,
                        null,
                    ),
                )
            ),
            version = 0,
            isTest = 123,
            formType = UUID.randomUUID().toString(),
        )
    }

    /**
     * Public and private getters read the same flag.
     */
    fun isConfigured(): Boolean {
        return configured
    }

    private fun getConfigured(): Boolean {
        return configured
    }

    fun getDisabledInfo(): DisabledInfo? {
        return disabledInfo
    }

    fun getDefaultMaxLength(): Int {
        return defaultMaxLength
    }

    fun getRetryDelays(): RetryPolicy {
        return retryDelays
    }

    fun setConfigured(value: Boolean) {
        configured = value
    }

    /**
     * Setting null clears the state without recording; any non-null value is recorded with its
     * stack trace joined into one string.
     */
    fun setDisabledInfo(value: DisabledInfo?) {
        disabledInfo = value

        disabledInfo?.let {
            NetworkClient().recordError(
                "kill switch triggered",
                Arrays.toString(it.error.stackTrace),
                it.cause,
                it.callSite
            )
        }
    }

    private fun storeIdentity(visitorUUID: String?, token: String?, user: String?) {
        // The network settings get the token first, then it is persisted, then the in-memory copy
        // is replaced.
        SdkSettings.setToken(visitorUUID, token)

        val locallyStored = LocalData(token, visitorUUID, user)
        LocalDataStore.saveLocalData(locallyStored)
        identity = locallyStored
    }

    private fun putAttribute(key: String, value: Any) {
        // The key limit is checked at call time; the send itself waits in the queue and is dropped
        // if the client is not configured by then.
        if (key.length <= (config?.attributeKeyMaxLength ?: defaultMaxLength)) {
            launchInScope({
                if (getConfigured()) {
                    NetworkClient().sendVisitorAttribute(key, value)
                }
            })
        }
    }

    private fun runIfNotDisabled(block: () -> Unit) {
        // disabledInfo is read on the caller's thread at call time, not when the block later runs
        // on the main thread.
        if (disabledInfo == null) {
            // Each call creates a new, uncancelled main scope, so the block is not tied to any
            // lifecycle.
            CoroutineScope(Dispatchers.Main).launch(createExceptionHandler()) {
                block()
            }
        }
    }

    /**
     * Runs each block on the single worker thread, one at a time in launch order under the mutex,
     * so configure's work finishes before later calls read `configured` or `config`. If `block`
     * throws, the exception handler swallows it and `onFinished` is skipped.
     */
    private fun launchInScope(block: suspend () -> Unit, onFinished: (() -> Unit)? = null) {
        // Launch order on the single thread, plus the mutex, keeps blocks in the order they were
        // queued.
        scope.launch(createExceptionHandler()) {
            // Blocks run one after another
            mutex.withLock {
                block()
            }
            onFinished?.invoke()
        }
    }

    private fun reportHttpError(error: ApiResult.HttpError, callSite: String) {
        // For code 403 with error text "x" this gives "http error: 403 x"; with no response body
        // it ends in "null".
        val resultMessage = "http error: ${error.code} ${error.response?.error}"

        setDisabledInfo(
            DisabledInfo(
                disabled = DisabledReason.local,
                error = Throwable(resultMessage),
                cause = resultMessage,
                callSite = callSite
            )
        )
    }

    private fun reportNetworkError(error: ApiResult.NetworkError, callSite: String) {
        // Connectivity failures keep the underlying exception as the recorded error.
        setDisabledInfo(
            DisabledInfo(
                disabled = DisabledReason.connectivity,
                error = error.cause,
                cause = "IOError",
                callSite = callSite
            )
        )
    }

    internal suspend fun fetchConfig() {
        when (val result = NetworkClient().fetchConfig()) {
            is ApiResult.Success -> {
                // The config is stored even when it carries a disable reason, so its limits still
                // apply.
                config = result.value

                // A config without a disable reason clears any earlier disabled state, which
                // re-enables presentation after a previous failure.
                result.value?.disabledReason?.let {
                    setDisabledInfo(
                        DisabledInfo(
                            disabled = it,
                            error = Throwable("server returned config disable"),
                            cause = "server returned config disable",
                            callSite = "trackImpl"
                        )
                    )
                } ?: setDisabledInfo(null)

                // Identity is refreshed only when the client ended up enabled.
                if (disabledInfo == null) {
                    refreshIdentity()
                }
            }
            is ApiResult.NetworkError -> {
                reportNetworkError(result, "fetchConfig")
            }
            is ApiResult.HttpError -> {
                reportHttpError(result, "fetchConfig")
            }
            is ApiResult.EmptyResult -> {}
        }

        // Whatever the cause, a disabled state after this call resets the retry policy.
        if (disabledInfo != null) {
            retryDelays.reset()
        }
    }

    internal suspend fun fetchVisitorIdentifier(username: String?, withRefresh: Boolean) {
        // The refresh flag is passed straight to authorize with the given user, which may be null.
        when (val result = NetworkClient().authorize(User(username), withRefresh)) {
            is ApiResult.Success -> {
                result.value.let { data ->
                    val visitorUUID = data.visitorUUID ?: identity.visitorUUID

                    storeIdentity(
                        visitorUUID = visitorUUID,
                        token = data.token,
                        user = data.userIdentifier,
                    )
                }
            }
            is ApiResult.NetworkError -> {
                reportNetworkError(result, "fetchVisitorIdentifier")
            }
            is ApiResult.HttpError -> {
                reportHttpError(result, "fetchVisitorIdentifier")
            }
            is ApiResult.EmptyResult -> {}
        }

        if (disabledInfo != null) {
            retryDelays.reset()
        }
    }

    internal suspend fun refreshIdentity() {
        // Re-authorizes the current user, or an anonymous visitor when none is set, without the
        // refresh flag.
        fetchVisitorIdentifier(identity.user, false)
    }

    /**
     * Only the network settings get the stored token here; the in-memory identity stays empty
     * until storeIdentity runs.
     */
    private fun restoreStoredToken() {
        // Hands a stored token back to the network settings
        LocalDataStore.loadLocalData()?.let { localData ->
            localData.token?.let { token ->
                SdkSettings.setToken(localData.visitorUUID, token)
            }
        }
    }

    internal suspend fun sendEvent(event: String, callback: ((SurveyState) -> Unit)?) {
        // The second argument is true exactly when no callback was given.
        when (val result = NetworkClient().sendEvent(Event(event), callback == null)) {
            is ApiResult.Success -> {
                // A pending survey is never replaced, and in that case no callback fires.
                if (survey != null) {
                    return
                }

                val resultSurvey = result.value

                // An inactive survey or one without questions reports NO_SURVEY; a missing
                // language saves "en".
                if (resultSurvey.questions.isNotEmpty() && resultSurvey.isActive) {
                    LocalDataStore.saveLocale(resultSurvey.language ?: "en")

                    // Only a survey addressed to the current visitor is kept; unlike
                    // presentSurvey, visitor "0" is not accepted here.
                    if (resultSurvey.visitorId == getVisitorIdentifierString()) {
                        survey = resultSurvey

                        withContext(Dispatchers.Main) {
                            callback?.invoke(SurveyState.READY)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback?.invoke(SurveyState.NO_SURVEY)
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        callback?.invoke(SurveyState.NO_SURVEY)
                    }
                }
            }
            is ApiResult.NetworkError -> {
                withContext(Dispatchers.Main) {
                    callback?.invoke(SurveyState.NO_SURVEY)
                }
            }
            is ApiResult.HttpError -> {
                withContext(Dispatchers.Main) {
                    callback?.invoke(SurveyState.NO_SURVEY)
                }
            }
            is ApiResult.EmptyResult -> {}
        }
    }

    data class DisabledInfo(
        val disabled: DisabledReason,
        val error: Throwable,
        val cause: String,
        val callSite: String
    )
}
