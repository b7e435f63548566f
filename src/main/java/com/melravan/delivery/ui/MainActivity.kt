/*
 * Hosts the delivery screen: it holds a web view, a native fragment container, a native
 * order-alert dialog and the push-token registration logic. onCreate wires the views and starts
 * push bootstrap. onResume refreshes the push token, registers the order-alert broadcast receiver
 * and shows any pending alert rebuilt from PreferenceStore, falling back to a resume dialog while
 * audio is still playing. Alert audio is started and stopped through PlaybackController and
 * DeliveryOrderAlertService, and the playing state is mirrored into the "sms_token" preference.
 * The companion object holds state shared across instances (the live activity, the dialogs, the
 * API client) and static helpers for URL checks, initial URL resolution and device registration.
 */
package com.melravan.delivery.ui

import com.google.android.material.snackbar.Snackbar
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentContainerView
import api.ApiService
import app.webbridge.WebAppBridge
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.firebase.FirebaseApp
import com.melravan.delivery.R
import com.melravan.delivery.Service.DeliveryOrderAlertService
import com.melravan.delivery.Service.FirebaseMessageService
import prefs.PreferenceStore
import common.UploadCallback
import host.HostContext
import insets.InsetsListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import app.main.listeners.DialogCancelListener
import app.main.listeners.DialogDismissClickListener
import app.main.listeners.InAppUpdateListener
import app.main.listeners.MainActivityClickListener
import app.main.listeners.MainActivityDialogClickListener
import app.main.listeners.MainActivityDismissListener
import app.main.listeners.MainActivityTask
import app.main.listeners.PushRegistrationCallback
import network.ServiceLocator
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import orders.OrderAlert
import playback.PlaybackController
import alert.AlertPayloads
import push.AppLauncher
import receivers.OrderAlertReceiver
import tasks.UiTask
import web.UrlCodec

/**
 * Implements HostContext so this activity can be passed where a host is expected, as the listener,
 * receiver and task constructors below do with `this`.
 */
class MainActivity : AppCompatActivity(), HostContext {
    @JvmField
    val handler = Handler(Looper.myLooper()!!)
    /**
     * Registered only while receiverRegistered is true, that is from a successful registration in
     * onResume until onPause or onDestroy unregisters it.
     */
    val orderAlertReceiver = OrderAlertReceiver(2, this)

    @JvmField
    var webView: WebView? = null
    @JvmField
    var progressBar: ProgressBar? = null
    // URL reçue par onNewIntent alors que le WebView n'existait pas encore.
    @JvmField
    var pendingUrl: String? = null
    @JvmField
    var swipeRefresh: CustomSwipeToRefresh? = null
    @JvmField
    var appUpdateManager: AppUpdateManager? = null
    @JvmField
    var logoView: ImageView? = null
    /**
     * True between onResume and onPause; showOrderAlertIfPending refuses to show anything while it
     * is false.
     */
    var resumed = false
    /**
     * Key of the last alert dialog shown; a repeat of the same key while that dialog is still
     * showing only recovers audio instead of rebuilding the dialog.
     */
    @JvmField
    var lastAlertKey: String? = null
    /**
     * unregisterReceiver throws for a receiver that is not registered, so both registration and
     * unregistration check this flag first.
     */
    var receiverRegistered = false

    /**
     * Starts with the fragment container hidden and the progress bar visible, then bootstraps push
     * before any web content loads. A Firebase setup failure is logged and swallowed so the screen
     * still opens, and further push bootstrap runs on a separate named thread instead of the UI
     * thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A static reference used by dismissOrderAlert. It is cleared in onDestroy.
        instance = this
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.main)?.let { ViewCompat.setOnApplyWindowInsetsListener(it, InsetsListener(13)) }
        // Constructed with the activity before the API client and any static PreferenceStore read;
        // the instance itself is not kept.
        PreferenceStore(this)
        apiService = ServiceLocator.getInstance().createApi()
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Stored in the companion object, so it is shared with any other instance of this activity
        // and read by onBackPressed.
        fragmentContainer = findViewById(R.id.fragment_container)
        progressBar = findViewById(R.id.progressBar)
        logoView = findViewById(R.id.logoImageView)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        fragmentContainer?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        swipeRefresh?.setOnRefreshListener(InAppUpdateListener(this@MainActivity))
        try {
            AppLauncher(applicationContext)
            AppLauncher.refreshToken(applicationContext, "main-activity-before-webview-load")
        } catch (ex: Throwable) {
            Log.e("MainActivity", "Firebase bootstrap skipped", ex)
        }
        // Started after the synchronous token refresh above; the task receives this activity, so
        // it runs with a reference to it.
        Thread(MainActivityTask(this, 0), "delivery-push-bootstrap").start()
    }

    /**
     * The order matters: resumed is set first because showOrderAlertIfPending returns false
     * without it, and the receiver is registered before the pending-alert check. Push refresh and
     * registration failures are logged and do not stop the rest of the resume work.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        try {
            AppLauncher.refreshToken(applicationContext, "main-activity-on-resume")
            // registerPushToken skips the network request when the stored registration key already
            // matches, so calling it on every resume does not resend the same registration.
            registerPushToken(applicationContext, "main-activity-on-resume")
        } catch (ex: Throwable) {
            Log.w("MainActivity", "Push resume refresh skipped", ex)
        }
        if (!receiverRegistered) {
            try {
                val filter = IntentFilter().apply {
                    addAction("com.melravan.delivery.action.SHOW_ORDER_ALERT")
                    addAction("com.melravan.delivery.action.CLEAR_ORDER_ALERT")
                }
                // From API 33, runtime receivers take an export flag: this one is not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(orderAlertReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(orderAlertReceiver, filter)
                }
                // Set only after registration succeeds, so a failure leaves the flag false and the
                // next onResume tries again.
                receiverRegistered = true
                Log.d("MainActivity", "delivery order alert receiver registered")
            } catch (ex: Throwable) {
                Log.w("MainActivity", "Unable to register delivery order alert receiver", ex)
            }
        }
        // showOrderAlertIfPending runs first on every resume. The resume dialog is considered only
        // when no order alert was shown, audio is still playing and no earlier resume dialog is
        // visible. resumeDialog lives in the companion object, so this check also sees one created
        // by another instance until onDestroy clears it.
        if (!showOrderAlertIfPending("resume") && PlaybackController.isPlaying() && resumeDialog?.isShowing != true) {
            resumeDialog = AlertDialog.Builder(this).run {
                setTitle(R.string.app_name)
                setMessage(R.string.resume_dialog_message)
                setPositiveButton(R.string.resume_dialog_positive, MainActivityDialogClickListener(0, this@MainActivity))
                create()
            }
            resumeDialog?.setOnDismissListener(MainActivityDismissListener(this, 0))
            // Shown only while the activity is not finishing; any exception from show() is
            // swallowed so it cannot abort onResume.
            try { resumeDialog?.let { if (!it.isShowing && !isFinishing) it.show() } } catch (ignored: Throwable) {}
        }
        Log.d("MainActivity", "onResume: canonical resume completed")
        // appUpdateInfo is a Play Core task; only the success path gets a listener here, and a
        // failed lookup is not reported.
        appUpdateManager?.appUpdateInfo
            ?.addOnSuccessListener(InAppUpdateListener(this))
    }

    /**
     * Rebuilds the alert from the delivery_order_alert_* preferences and shows it as a native
     * dialog. Returns true when a dialog for the pending alert is on screen, whether new or
     * already visible. Returns false when the activity is not resumed, is finishing, nothing is
     * pending, or both order ids are blank. Audio is started whenever PlaybackController reports
     * it stopped, so showing the alert also restarts the ringing.
     */
    fun showOrderAlertIfPending(reason: String): Boolean {
        if (!resumed || isFinishing) return false
        val defaultMessage = "Une commande est prête à être livrée."
        var loaded: OrderAlert? = null
        // applicationContext is typed nullable here and checked; a null context yields no payload
        // and a false return.
        val appContext: Context? = applicationContext
        if (appContext != null) {
            PreferenceStore(appContext.applicationContext)
            if (PreferenceStore.getBoolean("delivery_order_alert_pending")) {
                val orderId = PreferenceStore.getString("delivery_order_alert_order_id")
                val uniqueOrderId = PreferenceStore.getString("delivery_order_alert_unique_order_id")
                // Either id is enough: with orderId blank and uniqueOrderId "U7" the alert still
                // loads, while with both blank the pending flag is ignored and the method returns
                // false.
                if (!isBlank(orderId) || !isBlank(uniqueOrderId)) {
                    // orDefault supplies the French default sentence when the stored message is
                    // missing; the other fields may stay null, and blank ones are skipped in the
                    // details text below.
                    val message = DeliveryOrderAlertService.orDefault(PreferenceStore.getString("delivery_order_alert_message"), defaultMessage)
                    val store = PreferenceStore.getString("delivery_order_alert_store")
                    val total = PreferenceStore.getString("delivery_order_alert_total")
                    val payment = PreferenceStore.getString("delivery_order_alert_payment")
                    val address = PreferenceStore.getString("delivery_order_alert_address")
                    val items = PreferenceStore.getString("delivery_order_alert_items")
                    val customer = PreferenceStore.getString("delivery_order_alert_customer")
                    val phone = PreferenceStore.getString("delivery_order_alert_phone")
                    val receivedAt = PreferenceStore.getString("delivery_order_alert_received_at")
                    loaded = OrderAlert(orderId, uniqueOrderId, message, store, total, payment, address, items, customer, phone, receivedAt)
                }
            }
        }
        // Without a loaded payload nothing is shown and onResume may fall back to its resume
        // dialog.
        val payload = loaded ?: return false

        // A blank key never matches lastAlertKey, so an alert without a usable key always rebuilds
        // the dialog.
        val key = payload.key()
        // The same alert is already on screen: keep that dialog, restart audio only if it stopped,
        // and report it as shown so onResume adds no resume dialog.
        if (!isBlank(key) && key == lastAlertKey) {
            val shownDialog = orderAlertDialog
            if (shownDialog != null && shownDialog.isShowing) {
                if (!PlaybackController.isPlaying()) {
                    startOrderAlertAudio(payload, "$reason-audio-recover")
                }
                return true
            }
        }

        // Reached for a new key or when the earlier dialog is gone. A failure inside
        // startOrderAlertAudio is logged there, so the dialog is still built without audio.
        if (!PlaybackController.isPlaying()) {
            startOrderAlertAudio(payload, "$reason-audio-start")
        }

        try {
            // Dismissing the older dialog before orderAlertDialog is replaced leaves only one
            // alert dialog from this path on screen; dismiss() also fires that old dialog's
            // dismiss listener.
            if (orderAlertDialog?.isShowing == true) orderAlertDialog?.dismiss()
        } catch (ignored: Throwable) {}

        // The dialog content is built in code: a white rounded card, a gradient header, a summary
        // line, scrollable details and three buttons. All sizes go through dp() so they scale with
        // screen density.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), Color.rgb(232, 232, 238))
            }
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.rgb(108, 74, 182), Color.rgb(2, 184, 117))
            ).apply { cornerRadius = dp(10).toFloat() }
        }
        header.addView(createTextView("Nouvelle livraison disponible", 20f, Color.WHITE, Typeface.BOLD))
        header.addView(createTextView("Une commande acceptée attend un livreur", 13f, Color.WHITE, Typeface.NORMAL).apply { alpha = 0.92f })
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Created with the total, but its text is replaced at once by the joined summary of total,
        // key and store separated by "  ›  ". With total "18,00", key "A1" and a blank store the
        // line reads "18,00  ›  A1". If all three are blank it falls back to key() as is, and
        // createTextView's dash is not reapplied.
        val totalPill = createTextView(payload.total, 14f, Color.rgb(108, 74, 182), Typeface.BOLD).apply {
            val rawDetails = buildString {
                appendPart(payload.total)
                appendPart(payload.key())
                appendPart(payload.store)
            }
            text = rawDetails.ifEmpty { payload.key() }
        }
        val pillParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14); bottomMargin = dp(6) }
        root.addView(totalPill, pillParams)

        val scroll = ScrollView(this)
        // Produces one "Label : value" line per non-blank field in this fixed order, then the free
        // message on its own line; key "A1" and total "18,00" alone give "Commande : A1\nTotal :
        // 18,00".
        val details = buildString {
            appendLabeled("Commande", payload.key())
            appendLabeled("Store", payload.store)
            appendLabeled("Total", payload.total)
            appendLabeled("Paiement", payload.payment)
            appendLabeled("Adresse", payload.address)
            appendLabeled("Client", payload.customer)
            appendLabeled("Téléphone", payload.phone)
            appendLabeled("Articles", payload.items)
            payload.message.takeIf { !isBlank(it) }?.let {
                if (isNotEmpty()) append('\n')
                append(it.trim())
            }
        }

        // details is empty only when every field and the message are blank, and the default
        // sentence is shown then.
        val body = createTextView(if (details.isNotEmpty()) details.trim() else defaultMessage, 14f, Color.rgb(58, 72, 82), Typeface.NORMAL).apply {
            setLineSpacing(dp(2).toFloat(), 1.0f)
        }
        scroll.addView(body)
        // The details area gets a fixed height, the smaller of 220dp and a third of the screen
        // height: at density 3 on a 1800 px tall screen that is min(660, 600) = 600 px. Setting
        // height overrides WRAP_CONTENT, so short details still take that full height and longer
        // ones scroll.
        val maxScrollHeight = Math.min(dp(220), resources.displayMetrics.heightPixels / 3)
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, dp(12))
            height = maxScrollHeight
        })

        // Both coloured buttons use MainActivityClickListener with different integer arguments,
        // while the white button uses DialogDismissClickListener.
        root.addView(createButton(Color.rgb(2, 184, 117), "VOIR LA COMMANDE", Color.WHITE).apply {
            setOnClickListener(MainActivityClickListener(this@MainActivity, 0))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply { bottomMargin = dp(4) })
        root.addView(createButton(Color.rgb(228, 55, 49), "ARRÊTER LA SONNERIE", Color.WHITE).apply {
            setOnClickListener(MainActivityClickListener(this@MainActivity, 1))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply { bottomMargin = dp(8) })
        root.addView(createButton(Color.WHITE, "FERMER", Color.rgb(108, 74, 182)).apply {
            setOnClickListener(DialogDismissClickListener())
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply { bottomMargin = dp(8) })

        // The new dialog replaces the companion-level orderAlertDialog, so dismissOrderAlert and
        // every instance reach this one through it.
        orderAlertDialog = AlertDialog.Builder(this).apply {
            setView(root)
        }.create()
        orderAlertDialog?.setOnDismissListener(MainActivityDismissListener(this, 1))
        orderAlertDialog?.setOnCancelListener(DialogCancelListener())
        orderAlertDialog?.show()
        // Recorded only after show(), so an exception while building the dialog leaves the
        // previous key in place.
        lastAlertKey = key
        Log.i("MainActivity", "delivery rich in-app order alert shown: key=$key, source=$reason, audioPlaying=${PlaybackController.isPlaying()}")
        return true
    }

    /**
     * Converts dp to pixels with Math.round: at density 2.75, dp(18) = round(49.5) = 50 px and
     * dp(1) = round(2.75) = 3 px.
     */
    fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    /**
     * Blank or null text is shown as an em dash so an empty field still fills its row; sizeSp goes
     * to textSize, which reads it as sp.
     */
    fun createTextView(text: String?, sizeSp: Float, color: Int, style: Int): TextView {
        return TextView(this).apply {
            this.text = if (isBlank(text)) "—" else text
            textSize = sizeSp
            setTextColor(color)
            setTypeface(Typeface.DEFAULT, style)
        }
    }

    /**
     * A coloured button's stroke matches its fill and so does not show, while a white button gets
     * a light grey outline that stays visible on the white card. All caps is turned off, so the
     * label shows exactly as given.
     */
    fun createButton(background: Int, text: String, textColor: Int): Button {
        return Button(this).apply {
            this.text = text
            setTextColor(textColor)
            isAllCaps = false
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            this.background = GradientDrawable().apply {
                setColor(background)
                cornerRadius = dp(8).toFloat()
                setStroke(dp(1), if (background == Color.WHITE) Color.rgb(226, 226, 232) else background)
            }
        }
    }

    /**
     * Skips blank values, trims the rest and puts the separator only between parts; the `!!` holds
     * because isBlank returned false.
     */
    private fun StringBuilder.appendPart(value: String?) {
        if (isBlank(value)) return
        if (isNotEmpty()) append("  ›  ")
        append(value!!.trim())
    }

    /**
     * A newline goes before every line except the first, so the built text has no leading or
     * trailing newline.
     */
    private fun StringBuilder.appendLabeled(label: String, value: String?) {
        if (isBlank(value)) return
        if (isNotEmpty()) append('\n')
        append(label)
        append(" : ")
        append(value!!.trim())
    }

    /**
     * Asks the alert service to stop, stops PlaybackController, notifies AlertPayloads, clears the
     * "sms_token" flag and dismisses the dialog, in that order. All steps share one try block, so
     * an exception in an early step skips the later ones, including the dismissal, and is only
     * logged.
     */
    fun stopOrderAlertAudio(source: String) {
        try {
            DeliveryOrderAlertService.requestStop(applicationContext, source)
            PlaybackController.stopPlayback()
            AlertPayloads.onAlertStopped(applicationContext, source)
            // Cleared unconditionally here, while startOrderAlertAudio sets it from isPlaying().
            PreferenceStore.putBoolean("sms_token", false)
            dismissOrderAlert(source)
            Log.d("MainActivity", "order alert audio stopped by user/app navigation, source=$source")
        } catch (ex: Throwable) {
            Log.w("MainActivity", "Unable to stop order alert audio, source=$source", ex)
        }
    }

    /**
     * Starts playback keyed by the alert key and publishes the current playback in
     * FirebaseMessageService.orderAlertPlayer, so that shared field refers to the same player. The
     * "sms_token" flag records whether playback actually started, read back from
     * PlaybackController.
     */
    fun startOrderAlertAudio(payload: OrderAlert, source: String) {
        try {
            val key = payload.key()
            PlaybackController.startPlayback(applicationContext, key, source)
            FirebaseMessageService.orderAlertPlayer = PlaybackController.currentPlayback()
            PreferenceStore.putBoolean("sms_token", PlaybackController.isPlaying())
            Log.i("MainActivity", "delivery rich in-app order alert audio autostart: key=$key, source=$source, playing=${PlaybackController.isPlaying()}")
        } catch (ex: Throwable) {
            Log.w("MainActivity", "Unable to start delivery rich alert audio, source=$source", ex)
        }
    }

    /**
     * Called from both onPause and onDestroy, and the flag turns the second call into a no-op. The
     * flag is cleared even if unregisterReceiver throws, so the next onResume registers again.
     */
    fun unregisterOrderAlertReceiver() {
        if (!receiverRegistered) return
        try { unregisterReceiver(orderAlertReceiver) } catch (ex: Throwable) { Log.w("MainActivity", "Unable to unregister delivery order alert receiver", ex) }
        receiverRegistered = false
    }

    /**
     * Once resumed is false, no alert dialog is shown until the next onResume, which reads the
     * pending alert from the preferences again.
     */
    override fun onPause() {
        super.onPause()
        resumed = false
        unregisterOrderAlertReceiver()
    }

    /**
     * State here is process-wide and outlives any single activity; instance points at the most
     * recently created activity and is cleared only by that same activity's onDestroy.
     */
    companion object {
        @JvmField var instance: MainActivity? = null

        @JvmField var firebaseApp: FirebaseApp? = null
        @JvmField var resumeDialog: AlertDialog? = null
        @JvmField var orderAlertDialog: AlertDialog? = null
        /**
         * Assigned by onCreate, so a later instance overwrites it; onBackPressed reads this shared
         * reference.
         */
        @JvmField var fragmentContainer: FragmentContainerView? = null
        /**
         * Created in onCreate, or lazily by the registration helpers when they run first;
         * uploadImage uses it with `!!`.
         */
        @JvmField var apiService: ApiService? = null
        @JvmField var pendingSync: Boolean = false

        /**
         * Hands a trimmed URL to whatever app handles ACTION_VIEW, in a new task. A blank URL does
         * nothing, and failures such as ActivityNotFoundException are logged, not thrown.
         */
        @JvmStatic
        fun openExternalNavigation(activity: MainActivity, url: String?) {
            try {
                if (!isBlank(url)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url!!.trim()))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    Log.d("MainActivity", "external_navigation_opened: $url")
                }
            } catch (ex: Throwable) {
                Log.w("MainActivity", "external_navigation_open_failed: $url", ex)
            }
        }

        // Transmet la source au thread UI de l'activité encore active.
        @JvmStatic
        fun dismissOrderAlert(source: String?) {
            // Returns quietly when no activity is alive; the dismissal itself runs as a UiTask on
            // that activity's UI thread.
            val activity = instance ?: return
            activity.runOnUiThread(UiTask(15, source))
        }

        @JvmStatic
        fun isBlank(value: String?): Boolean = value == null || value.trim().isEmpty()

        /**
         * When a delivery page is seen, it marks the session as resumable and stores the dashboard
         * address, not the URL passed in, as the last home URL. The confirmed flag is one of the
         * signals isSessionResumable accepts.
         */
        @JvmStatic
        fun recordResumeSurface(url: String?) {
            try {
                val baseUrl = "https://store.example"
                val dashboardUrl = "$baseUrl/delivery"
                val normalized = normalizeUrl(url)
                if (isDeliveryUrl(normalized)) {
                    PreferenceStore.putBoolean("delivery_resume_confirmed", true)
                    PreferenceStore.putString("delivery_last_home_url", dashboardUrl)
                    Log.d("MainActivity", "delivery_resume_surface_recorded: $normalized")
                }
            } catch (ex: Throwable) {
                Log.w("MainActivity", "delivery_resume_surface_record_failed", ex)
            }
        }

        @JvmStatic
        fun isSessionResumable(): Boolean {
            return try {
                PreferenceStore.getBoolean("logged_in") ||
                    PreferenceStore.getBoolean("delivery_resume_confirmed") ||
                    !isBlank(PreferenceStore.getString("auth_token")) ||
                    !isBlank(PreferenceStore.getString("UserId"))
            } catch (_: Throwable) {
                false
            }
        }

        @JvmStatic
        fun normalizeUrl(url: String?): String = url?.trim()?.lowercase().orEmpty()

        @JvmStatic
        fun isRegistrationUrl(url: String?): Boolean {
            val normalized = normalizeUrl(url)
            return normalized.contains("delivery-registration") ||
                normalized.contains("delivery_registration") ||
                normalized.contains("/auth/delivery")
        }

        @JvmStatic
        fun isDeliveryUrl(url: String?): Boolean {
            val normalized = normalizeUrl(url)
            // Registration pages are rejected first, because a path such as "/auth/delivery/step"
            // would otherwise match "/delivery/" below.
            if (normalized.isEmpty() || isRegistrationUrl(normalized)) return false
            // Accepts the dashboard root with or without a trailing slash, or any URL containing
            // one of the delivery fragments; "/delivery?tab=1" matches while "/deliveryman" does
            // not.
            return normalized == "https://store.example/delivery" ||
                normalized == "https://store.example/delivery/" ||
                normalized.contains("/delivery?") ||
                normalized.contains("/delivery#") ||
                normalized.contains("/delivery/") ||
                normalized.contains("/public/delivery") ||
                normalized.contains("delivery-dashboard") ||
                normalized.contains("delivery/dashboard")
        }

        @JvmStatic
        fun resolveInitialUrl(intent: Intent?, fallbackToHome: Boolean): String {
            var rawUrl: String? = null
            try {
                val extras = intent?.extras
                if (extras != null) {
                    Log.d("MainActivity", "resolveTrustedInitialUrl extras=${extras}")
                    if (extras.containsKey("URL")) rawUrl = extras.getString("URL")
                }
                // The intent data is read only when the extra is absent or blank.
                if (isBlank(rawUrl) && intent?.data != null) rawUrl = intent.dataString
            } catch (ex: Throwable) {
                Log.w("MainActivity", "Unable to resolve URL from intent", ex)
            }

            val defaultUrl = "https://store.example/delivery"
            if (isBlank(rawUrl)) {
                if (!fallbackToHome) return ""
                Log.d("MainActivity", "resolveTrustedInitialUrl default selected: $defaultUrl, resumeAuthority=${isSessionResumable()}")
                rawUrl = defaultUrl
            }

            val resolved = UrlCodec.toTrustedUrl(rawUrl)
            val finalUrl = if (isBlank(resolved)) defaultUrl else resolved!!
            if (isRegistrationUrl(finalUrl) && isSessionResumable()) {
                Log.w("MainActivity", "resolveTrustedInitialUrl corrected connected registration resume to delivery home")
                return defaultUrl
            }
            return finalUrl
        }

        @JvmStatic
        fun registerPushToken(context: Context?, source: String?) {
            try {
                val safeContext = context?.also { PreferenceStore(it) }
                val fcmToken = PreferenceStore.getString("fcm_token") ?: ""
                val storedToken = PreferenceStore.getString("auth_token") ?: ""
                val storedUserId = PreferenceStore.getString("UserId")
                if (isBlank(fcmToken)) {
                    Log.d("MainActivity", "registerPushTokenIfPossible skipped: missing FCM token, source=$source")
                    if (safeContext != null && source?.contains("missing-token-refresh") != true) {
                        AppLauncher.refreshToken(safeContext.applicationContext, "$source-missing-token-refresh")
                    }
                    return
                }
                if (isBlank(storedToken)) {
                    Log.d("MainActivity", "registerPushTokenIfPossible: no API auth token yet; registering guest context, source=$source")
                    registerGuestPushToken(safeContext, source)
                    return
                }

                val deviceModel = PreferenceStore.getDeviceModel(safeContext)
                val appVersion = PreferenceStore.getAppVersion(safeContext)
                // The deduplication key joins the user id, the app version and the last 12
                // characters of the token, for example "U|V|abcdefghijkl"; a missing user id
                // becomes the text "null". A new user, version or token makes it differ from the
                // stored push_registered_context and triggers a request.
                val registrationKey = "$storedUserId|$appVersion|${fcmToken.takeLast(12)}"
                if (registrationKey == PreferenceStore.getString("push_registered_context")) {
                    Log.d("MainActivity", "registerPushTokenIfPossible skipped: already registered for same user/token, source=$source")
                    return
                }
                if (apiService == null) {
                    apiService = ServiceLocator.getInstance().createApi()
                }
                // Adds the Bearer scheme unless it is already there, case-insensitively: "abc"
                // becomes "Bearer abc" and "bearer abc" is sent unchanged.
                val authHeader = if (storedToken.lowercase().startsWith("bearer ")) storedToken else "Bearer $storedToken"
                // The request is enqueued, so this returns before the server answers;
                // PushRegistrationCallback receives the source and the key computed above.
                apiService!!.registerDevice(
                    authHeader,
                    "android-store-webview",
                    deviceModel,
                    appVersion,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    "android-store-webview",
                    deviceModel,
                    appVersion,
                    false,
                    true,
                    true
                ).enqueue(PushRegistrationCallback(0, source, registrationKey))
            } catch (ex: Throwable) {
                Log.e("MainActivity", "registerPushTokenIfPossible crashed, source=$source", ex)
            }
        }

        @JvmStatic
        fun registerGuestPushToken(context: Context?, source: String?) {
            try {
                val safeContext = context?.also { PreferenceStore(it) }
                val fcmToken = PreferenceStore.getString("fcm_token") ?: ""
                if (isBlank(fcmToken)) {
                    Log.d("MainActivity", "registerGuestPushTokenIfPossible skipped: missing FCM token, source=$source")
                    if (safeContext != null && source?.contains("guest-missing-token-refresh") != true) {
                        AppLauncher.refreshToken(safeContext.applicationContext, "$source-guest-missing-token-refresh")
                    }
                    return
                }

                val deviceModel = PreferenceStore.getDeviceModel(safeContext)
                val appVersion = PreferenceStore.getAppVersion(safeContext)
                val registrationKey = "$appVersion|${fcmToken.takeLast(12)}"
                if (registrationKey == PreferenceStore.getString("push_guest_registered_context")) {
                    Log.d("MainActivity", "registerGuestPushTokenIfPossible skipped: already registered guest context, source=$source")
                    return
                }
                if (apiService == null) {
                    apiService = ServiceLocator.getInstance().createApi()
                }
                apiService!!.registerGuestDevice(
                    "android-store-webview",
                    deviceModel,
                    appVersion,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    "android-store-webview",
                    deviceModel,
                    appVersion,
                    false,
                    true,
                    true
                ).enqueue(PushRegistrationCallback(1, source, registrationKey))
            } catch (ex: Throwable) {
                Log.e("MainActivity", "registerGuestPushTokenIfPossible crashed, source=$source", ex)
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For request code 105 the result is an in-app update outcome, and cancelling shows a
        // toast and closes the activity. For request code 200, a successful result carries a
        // picked image to upload. super is called last for every request code.
        if (requestCode == 105) {
            Log.d("MainActivity", "onActivityResult: App REQUEST CODE")
            when (resultCode) {
                RESULT_OK -> { /* mise à jour réussie */ }
                RESULT_CANCELED -> {
                    Toast.makeText(this, "Kindly update this app", Toast.LENGTH_LONG).show()
                    finish()
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    Toast.makeText(this, "App download failed.", Toast.LENGTH_LONG).show()
                }
            }
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // The progress dialog is shown, then given its layout and made non-cancelable;
            // uploadImage passes it to UploadCallback, and the catch below dismisses it when
            // preparation fails.
            val loadingDialog = ProgressDialog(this).apply {
                show()
                setContentView(R.layout.progress_dialog_layout)
                setCancelable(false)
                window?.setBackgroundDrawableResource(android.R.color.transparent)
            }
            // The item id and the image URI under "path" come from the returned intent; a null URI
            // makes uploadImage throw IOException, which is handled below.
            val itemId = data!!.getStringExtra("ITEM_ID")
            val imageUri: Uri? = data.getParcelableExtra("path")
            try {
                uploadImage(imageUri, itemId, loadingDialog)
            } catch (ex: IOException) {
                Log.e("MainActivity", "Image upload preparation failed", ex)
                loadingDialog.dismiss()
                // The window's decor view anchors the Snackbar when no web view exists.
                Snackbar.make(webView ?: window.decorView, "Unable to read selected image", Snackbar.LENGTH_LONG).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Traite une image sélectionnée : la copie depuis l'URI fournie dans le cache puis la téléverse vers l'API.
     */
    @Throws(IOException::class)
    fun uploadImage(imageUri: Uri?, itemId: String?, loadingDialog: ProgressDialog) {
        if (imageUri == null) throw IOException("Image URI is null")
        // A timestamped name under cacheDir keeps successive uploads from overwriting one another.
        val imageFile: File = File(cacheDir, "upload_" + System.currentTimeMillis() + ".jpg")
        contentResolver.openInputStream(imageUri).use { inputStream ->
            FileOutputStream(imageFile).use { output ->
                if (inputStream == null) throw IOException("Unable to open image stream")
                // Copies in 8 KB chunks until read returns -1, writing only the bytes actually
                // read, so a final partial chunk is not padded.
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                    output.write(buffer, 0, bytesRead)
                }
            }
        }

        val imageBody: RequestBody = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
        val requestBody: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", "image.jpg", imageBody)
            .build()

        // The boundary is read from the built MultipartBody so the header matches the body's
        // separators. The auth token is passed exactly as stored, without the Bearer prefix that
        // registerPushToken adds.
        apiService!!.uploadItemImage(
            "multipart/form-data; boundary=" + requestBody.boundary,
            PreferenceStore.getString("auth_token"),
            itemId,
            requestBody
        ).enqueue(UploadCallback(this, 8, loadingDialog))
    }

    /**
     * setIntent makes later getIntent calls see this intent. Only an explicit URL is acted on,
     * because fallbackToHome is false. With a web view present, alert audio is stopped before
     * navigating; otherwise the URL waits in pendingUrl.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        val initialUrl = resolveInitialUrl(intent, false)
        if (isBlank(initialUrl)) {
            Log.d("MainActivity", "onNewIntent ignored: no trusted URL extra/data")
            return
        }
        Log.d("MainActivity", "onNewIntent loading trusted URL: $initialUrl")
        if (webView != null) {
            stopOrderAlertAudio("main-activity-new-intent")
            webView?.loadUrl(initialUrl)
        } else {
            pendingUrl = initialUrl
        }
    }

    /**
     * The receiver is unregistered again in case onPause did not run it. The static instance and
     * resumeDialog are cleared only when this activity is the current instance, so an older
     * activity's destruction leaves a newer one's references intact. removeAllViews runs on the
     * web view before destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterOrderAlertReceiver()
        if (instance === this) {
            instance = null
            // Its resume dialog went with its window.
            resumeDialog = null
        }
        reloadPending = false
        webView?.let {
            it.removeAllViews()
            it.destroy()
        }
    }

    /**
     * Back first closes a visible native container, returning to the web view with reloadPending
     * set and a reload. Failing that, it walks web history and finishes the activity at the first
     * page. Only when neither view is visible does the default behaviour run.
     */
    override fun onBackPressed() {
        val nativeContainer = fragmentContainer
        val currentWebView = webView
        if (nativeContainer != null && nativeContainer.visibility == View.VISIBLE) {
            fragmentContainer?.visibility = View.GONE
            webView?.visibility = View.VISIBLE
            reloadPending = true
            webView?.reload()
            return
        }
        if (currentWebView != null && currentWebView.visibility == View.VISIBLE) {
            if (currentWebView.canGoBack()) currentWebView.goBack() else finish()
            return
        }
        super.onBackPressed()
    }

    var pendingValueCallback: WebAppBridge? = null
    /**
     * Set when the web view is reloaded after leaving the native container, and cleared in
     * onDestroy.
     */
    var reloadPending: Boolean = false


    // Géolocalisation
    @JvmField
    var geolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * Stored together with geolocationCallback while a permission request is pending;
     * onRequestPermissionsResult answers and clears both.
     */
    @JvmField
    var geolocationOrigin: String? = null


    /**
     * For request 5031, geolocation is granted if any requested permission was granted, for
     * example coarse but not fine location. retain=false keeps the WebView from remembering the
     * decision. Both fields are cleared afterwards, even when the origin was null and no answer
     * could be given.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5031) {
            val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            geolocationOrigin?.let { geolocationCallback?.invoke(it, granted, false) }
            geolocationCallback = null
            geolocationOrigin = null
        }
    }
}
