/*
 * Robolectric tests run MainActivity through its real start-up, then call its WebViewClient,
 * WebChromeClient, refresh listener and key handler directly, checking view visibility, loaded
 * URLs, started intents and permission requests. JUnit builds a new test class instance for each
 * test, so the fields below belong to one fresh activity per test. The shadow ConnectivityManager
 * starts with a connected network, and tests switch it off with setActiveNetworkInfo(null) to
 * reach the offline branches. Timed behaviour is driven with idle, which moves the main looper
 * clock forward by a given number of milliseconds.
 */
package com.lorvilia.mobikul.hybridapplication

import android.Manifest.permission
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvilia.mobikul.hybridapplicationwp.R
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * The URL the tests expect the activity to load on start and after refresh; links under it are
 * expected to stay inside the web view.
 */
private const val HOME = "http://shop.example/wp-hybrid-app/shop/"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so its web view
     * settings and first permission request exist before any test body runs.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val activity = launch()
    private val webView = activity.web_view
    /**
     * Tests call this client's callbacks themselves instead of loading real pages.
     */
    private val client = shadowOf(webView).webViewClient
    private val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))

    /**
     * Runs every main-looper task due within the next millis; the one-second default covers the
     * delayed loads checked below.
     */
    private fun idle(millis: Long = 1000) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * A dynamic proxy stands in for the request: getUrl returns the parsed url, isForMainFrame
     * returns mainFrame, and every other method answers false.
     */
    private fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else method.name == "isForMainFrame" && mainFrame
    } as WebResourceRequest

    /** Runs [action] with the web view shown, then checks that it shows the no-internet view instead. */
    private fun assertShowsNoInternet(action: () -> Unit) {
        // Visibility is reset first, so the assertions can only pass if the action itself swapped
        // the two views.
        webView.visibility = VISIBLE
        activity.no_internet_view.visibility = GONE
        action()
        assertEquals(GONE, webView.visibility)
        assertEquals(VISIBLE, activity.no_internet_view.visibility)
    }

    /**
     * The default reads nextStartedActivity, which removes that intent from the queue, so
     * successive calls check started intents in order.
     */
    private fun assertStarted(action: String, data: String, intent: Intent = shadowOf(activity).nextStartedActivity) {
        assertEquals(action, intent.action)
        assertEquals(data, intent.dataString)
    }

    @Test
    fun startShowsSplashThenLoadsHomePageWhenOnline() {
        // Before the looper runs, only the splash and progress bar show.
        assertEquals(VISIBLE, activity.splash_iv.visibility)
        assertEquals(VISIBLE, activity.progressBar.visibility)
        assertEquals(GONE, webView.visibility)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // After camera is granted, a second launch asks for location but not camera, so only
        // missing permissions are requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA)
        val requested = shadowOf(launch()).lastRequestedPermission.requestedPermissions
        assertTrue(permission.ACCESS_FINE_LOCATION in requested && permission.CAMERA !in requested)
        // The home page loads exactly one second after start: nothing at 900 ms, HOME at 1000 ms.
        idle(900)
        assertEquals(null, shadowOf(webView).lastLoadedUrl)
        idle(100)
        assertEquals(VISIBLE, webView.visibility)
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun startShowsNoInternetViewWhenOffline() {
        // Going offline before idling makes the delayed start-up load find no network.
        network.setActiveNetworkInfo(null)
        assertShowsNoInternet { idle() }
        assertEquals(GONE, activity.splash_iv.visibility)
        assertEquals(GONE, activity.progressBar.visibility)
        assertEquals(null, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageProgressShowsThenHidesProgressBarAndSplash() {
        activity.progressBar.visibility = GONE
        client.onPageStarted(webView, HOME, null)
        assertEquals(VISIBLE, activity.progressBar.visibility)
        webView.scrollTo(0, 50)
        activity.container_ll.scrollTo(0, 50)
        activity.swipeRefresh.isRefreshing = true
        client.onPageFinished(webView, HOME)
        assertEquals(0, webView.scrollY)
        assertEquals(0, activity.container_ll.scrollY)
        assertEquals(GONE, activity.splash_iv.visibility)
        assertEquals(GONE, activity.progressBar.visibility)
        assertFalse(activity.swipeRefresh.isRefreshing)
    }

    @Test
    fun loadErrorsShowNoInternetViewWithTheirDescription() {
        val defaultMessage = activity.no_internet_msg.text.toString()
        // A blank description keeps the layout's default message; a real one replaces it.
        assertShowsNoInternet { client.onReceivedError(webView, -2, " ", HOME) }
        assertEquals(defaultMessage, activity.no_internet_msg.text.toString())
        assertShowsNoInternet { client.onReceivedError(webView, -2, "Host lookup failed", HOME) }
        assertEquals("Host lookup failed", activity.no_internet_msg.text.toString())
        val error = object : WebResourceError() {
            override fun getErrorCode() = -8
            override fun getDescription() = "net::ERR_TIMED_OUT"
        }
        assertShowsNoInternet { client.onReceivedError(webView, request(HOME), error) }
        assertEquals("net::ERR_TIMED_OUT", activity.no_internet_msg.text.toString())
        // A main-frame HTTP error shows the no-internet view even with a null response.
        assertShowsNoInternet { client.onReceivedHttpError(webView, request(HOME), null) }
        // The web view is shown again so the two sub-resource errors below are seen to leave it
        // alone.
        webView.visibility = VISIBLE
        client.onReceivedError(webView, request(HOME + "ad.js", false), error)
        client.onReceivedHttpError(webView, request(HOME + "logo.png", false), null)
        assertEquals(VISIBLE, webView.visibility)
    }

    @Test
    fun sslErrorDialogProceedsOrCancels() {
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        // Positive is clicked on the first pass and negative on the second, each on a fresh
        // dialog; idle(0) runs work the click posts.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, HOME))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(R.style.AlertDialogTheme, (dialog.context as ContextThemeWrapper).themeResId)
            assertEquals(activity.getString(R.string.want_to_proceed), shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            idle(0)
        }
        assertEquals(listOf("proceed", "cancel"), answers)
    }

    @Test
    fun linksOpenDialerMailOrBrowserAndLoadShopPagesInApp() {
        // Both shouldOverrideUrlLoading overloads must give the same answers and side effects.
        val forms = listOf<(String) -> Boolean>(
            { client.shouldOverrideUrlLoading(webView, it) },
            { client.shouldOverrideUrlLoading(webView, request(it)) })
        for (open in forms) {
            assertTrue(open("tel:+15550100"))
            assertStarted(Intent.ACTION_DIAL, "tel:+15550100")
            assertTrue(open("mailto:shop@shop.example"))
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertStarted(Intent.ACTION_SENDTO, "mailto:shop@shop.example", chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!)
            assertTrue(open("https://other.example/page"))
            assertStarted(Intent.ACTION_VIEW, "https://other.example/page")
            // Shop links are loaded into the web view yet still report true.
            assertTrue(open(HOME + "cart/"))
            assertEquals(HOME + "cart/", shadowOf(webView).lastLoadedUrl)
        }
        // From here startActivity throws when nothing resolves the intent; tel and market links
        // are still expected to return true without an exception escaping.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for (open in forms) assertTrue(open("tel:+15550100") && open("market://details?id=shop"))
        network.setActiveNetworkInfo(null)
        // Offline, a shop link is not handled and the no-internet view appears instead.
        for (open in forms) assertShowsNoInternet { assertFalse(open(HOME + "checkout/")) }
    }

    @Test
    fun pullToRefreshReloadsCurrentOrHomePageAfterOneSecond() {
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read.
        val refresh = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.swipeRefresh, "mListener")
        // Idling first lets the start-up load of HOME happen, so the next change is due to the
        // refresh.
        idle()
        // Pushing an entry makes cart the current URL; the refresh reloads it one second later,
        // not at 900 ms.
        shadowOf(webView).pushEntryToHistory(HOME + "cart/")
        refresh.onRefresh()
        idle(900)
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        idle(100)
        assertEquals(HOME + "cart/", shadowOf(webView).lastLoadedUrl)
        // With a null current URL the refresh falls back to HOME.
        shadowOf(webView).pushEntryToHistory(null)
        refresh.onRefresh()
        idle()
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        network.setActiveNetworkInfo(null)
        // Offline refresh must also stop the spinner it found running.
        activity.swipeRefresh.isRefreshing = true
        assertShowsNoInternet { refresh.onRefresh(); idle() }
        assertFalse(activity.swipeRefresh.isRefreshing)
    }

    @Test
    fun pullIsEnabledOnlyWhileWebViewIsAtItsTop() {
        // the next frame after a scroll tells the tree's scroll listeners
        val scroll = { y: Int -> webView.scrollTo(0, y); ReflectionHelpers.callInstanceMethod<Unit>(webView.viewTreeObserver, "dispatchOnScrollChanged") }
        // Any scroll away from the top turns pulling off; returning to 0 turns it back on.
        scroll(100)
        assertFalse(activity.swipeRefresh.isEnabled)
        scroll(0)
        assertTrue(activity.swipeRefresh.isEnabled)
    }

    @Test
    fun backKeyGoesBackInWebViewWhenItCan() {
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Two history entries make canGoBack true for the first press only; after one goBack the
        // count stays at 1.
        shadowOf(webView).pushEntryToHistory(HOME)
        shadowOf(webView).pushEntryToHistory(HOME + "cart/")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun geolocationIsGrantedToShopPagesOnly() {
        val granted = mutableListOf<Pair<String, Boolean>>()
        for (origin in listOf("http://shop.example/", "https://other.example/"))
            // The callback records each origin with its allow flag, so the list proves which
            // origin was granted.
            shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissions.Callback { answered, allow, _ -> granted += answered to allow })
        assertEquals(listOf("http://shop.example/" to true, "https://other.example/" to false), granted)
    }

    @Test
    fun pagesReachTheBridgeAsMobikulWooHybrid() {
        // The bridge is registered under the name pages use from JavaScript.
        assertTrue(shadowOf(webView).getJavascriptInterface("MobikulWooHybrid") is MobikulWooBridge)
    }

    @Test
    fun isNetworkConnectedOnlyWithAConnectedActiveNetwork() {
        assertTrue(activity.isNetworkConnected())
        // An info that is marked available but is in the DISCONNECTED state still counts as
        // offline, as does having no active network.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(activity.isNetworkConnected())
        network.setActiveNetworkInfo(null)
        assertFalse(activity.isNetworkConnected())
    }
}
