/*
 * Wraps a web shop in one WebView screen. onCreate shows a splash and spinner, requests
 * permissions, installs the page client, the Chrome client and a script bridge, and after a
 * one-second timer either loads the start page or shows the offline view. AppWebViewClient then
 * drives what is visible: it hides the loading indicators when a page finishes and swaps the
 * WebView for the offline view on main-frame errors. Links are split by the host of HOME_PAGE_URL,
 * so same-host links load inside the WebView and dial, mail and other-host links leave through
 * intents.
 */
package com.lorvilia.mobikul.hybridapplication

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorvilia.mobikul.hybridapplicationwp.R

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // Created in onCreate before the refresh listener can fire; built on the main thread, so the
    // delayed reload it posts runs on the UI thread, where the views may be touched.
    private lateinit var mHandler: Handler
    // Reassigned on every pull-to-refresh; only the latest runnable is kept here, while runnables
    // posted earlier still run.
    private lateinit var mRunnable: Runnable

    // Inner, so its callbacks can reach the activity's views and startActivity; after an online
    // load it is where the splash, progress bar and refresh spinner are cleared.
    private inner class AppWebViewClient : WebViewClient() {

        /**
         * Continue button of the certificate dialog; proceed lets the load that is paused on this
         * error go on.
         */
        private inner class SslProceedListener(private val handler: SslErrorHandler) : android.content.DialogInterface.OnClickListener {
            override fun onClick(dialog: android.content.DialogInterface, which: Int) {
                handler.proceed()
            }
        }

        /**
         * Cancel button of the certificate dialog; cancel aborts the load waiting on this error.
         */
        private inner class SslCancelListener(private val handler: SslErrorHandler) : android.content.DialogInterface.OnClickListener {
            override fun onClick(dialog: android.content.DialogInterface, which: Int) {
                handler.cancel()
            }
        }

        /**
         * Resets both the page and the outer container to the top. The splash is made visible only
         * in onCreate, so after the first load only the progress bar and refresh spinner change
         * here.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.scrollTo(0, 0)
            container_ll.scrollTo(0, 0)
            if (splash_iv.visibility == View.VISIBLE) {
                splash_iv.visibility = View.GONE
            }
            if (progressBar.visibility == View.VISIBLE) {
                progressBar.visibility = View.GONE
            }
            swipeRefresh.isRefreshing = false
        }

        /**
         * Shown at every page start, including reloads from pull-to-refresh, and hidden again in
         * onPageFinished.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
        }

        /**
         * Older error callback with a code and description; it shows the offline view, and a blank
         * description keeps whatever text no_internet_msg already holds.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            println(" ----------------- 2 ")
            web_view.visibility = View.GONE
            view?.visibility = View.GONE
            no_internet_view.visibility = View.VISIBLE
            if (description != null && description.trim() != "")
                no_internet_msg.text = description
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Subresource failures, such as a missing image, leave the page visible; a null
            // request gives null, not false, so it falls through and is handled like a main-frame
            // error.
            if (request?.isForMainFrame == false) return
            web_view.visibility = View.GONE
            view?.visibility = View.GONE
            no_internet_view.visibility = View.VISIBLE
            val description = error?.description
            if (description != null && description.trim() != "")
                no_internet_msg.text = description
        }


        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Same main-frame filter as onReceivedError; an HTTP error status on the page itself
            // replaces it with the offline view but leaves the message text unchanged.
            if (request?.isForMainFrame == false) return
            web_view.visibility = View.GONE
            view?.visibility = View.GONE
            no_internet_view.visibility = View.VISIBLE
        }

        /**
         * One dialog is built for each reported error, and the load waits until a button calls
         * proceed or cancel on this handler.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            val builder = android.app.AlertDialog.Builder(this@MainActivity, R.style.AlertDialogTheme)
            builder.setMessage(this@MainActivity.getString(R.string.want_to_proceed))
            builder.setPositiveButton(this@MainActivity.getString(R.string.dialog_continue), SslProceedListener(handler))
            builder.setNegativeButton(this@MainActivity.getString(R.string.dialog_cancel), SslCancelListener(handler))
            builder.create().show()
        }

        /**
         * Request variant used from API 24. Checks run in order: dial, mail, foreign host, then
         * same-host load. Returning true tells the WebView this method has handled the navigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Case-insensitive, so TEL: and tel: both open the dialer with the number filled in;
            // ACTION_DIAL does not place the call.
            if (request.url.toString().startsWith("tel:", true)) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(request.url.toString())
                // A missing dialer app is only logged, and the link still counts as handled.
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { e.printStackTrace() }
                return true
            }
            if (request.url.toString().startsWith("mailto:", true)) {
                val email = Intent(Intent.ACTION_SENDTO, Uri.parse(request.url.toString()))
                // The chooser lets the user pick which mail app receives the SENDTO intent.
                startActivity(Intent.createChooser(email, "Send Mail Using"))
                return true
            }
            // Only hosts are compared, so an http link to the same host, or another path on it,
            // stays in the app; a URL with no host gives null, which differs from the home host
            // and goes to ACTION_VIEW.
            if (Uri.parse(request.url.toString()).host != Uri.parse(HOME_PAGE_URL).host) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { e.printStackTrace() }
                return true
            }
            // Loading manually and returning true replaces the WebView's own navigation; offline,
            // the no-internet screen is shown and false hands the load back to the WebView.
            return if (isNetworkConnected()) {
                no_internet_view.visibility = View.GONE
                web_view.visibility = View.VISIBLE
                web_view.loadUrl(request.url.toString())
                true
            } else {
                no_internet_view.visibility = View.VISIBLE
                web_view.visibility = View.GONE
                false
            }
        }

        /**
         * String variant called before API 24; it repeats the request variant step for step, so
         * routing changes must be made in both.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("tel:", true)) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(url)
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { e.printStackTrace() }
                return true
            }
            if (url.startsWith("mailto:", true)) {
                val email = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                startActivity(Intent.createChooser(email, "Send Mail Using"))
                return true
            }
            if (Uri.parse(url).host != Uri.parse(HOME_PAGE_URL).host) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { e.printStackTrace() }
                return true
            }
            return if (isNetworkConnected()) {
                no_internet_view.visibility = View.GONE
                web_view.visibility = View.VISIBLE
                web_view.loadUrl(url)
                true
            } else {
                no_internet_view.visibility = View.VISIBLE
                web_view.visibility = View.GONE
                false
            }
        }
    }

    // Called once, from the startup timer. Online, it loads the start page and leaves the splash
    // for onPageFinished to hide; offline, it clears the splash and spinner itself because no page
    // will finish.
    private fun updateViewsForNetwork() {
        if (isNetworkConnected()) {
            no_internet_view.visibility = View.GONE
            web_view.visibility = View.VISIBLE
            web_view.loadUrl(HOME_PAGE_URL)
        } else {
            no_internet_view.visibility = View.VISIBLE
            web_view.visibility = View.GONE
            splash_iv.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    // Collects each listed permission that checkSelfPermission does not report as granted and asks
    // for all of them together in one request with code 0.
    private fun checkPermissions() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CAMERA)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CALL_PHONE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.VIBRATE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WAKE_LOCK)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECEIVE_SMS)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_INCALL_SERVICE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BIND_INCALL_SERVICE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_OWN_CALLS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.MANAGE_OWN_CALLS)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS)
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 0)

    }

    // Reads the active network through ConnectivityManager; no active network, as in airplane
    // mode, gives false.
    fun isNetworkConnected(): Boolean {
        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Startup state: splash and spinner on, and the WebView hidden until updateViewsForNetwork
        // decides what to show.
        splash_iv.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        web_view.visibility = View.GONE
        mHandler = Handler()

        /**WebView Configuration start*/
        web_view.settings.javaScriptEnabled = true
        // DOM storage is turned on with JavaScript, so pages can use localStorage and
        // sessionStorage.
        web_view.settings.domStorageEnabled = true
        // Requested during startup, before the timer loads the first page.
        checkPermissions()
        /**WebView configuration end */

        /**
         * WebView Client Configuration Start
         */
        web_view.webViewClient = AppWebViewClient()
        /*WebView Client Configuration End*/
        web_view.webChromeClient = GeoWebChromeClient()
        // onFinish fires about one second later, and the 100 ms ticks do nothing; this holds the
        // splash for that long before the first network check and load.
        object : CountDownTimer(1000, 100) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                updateViewsForNetwork()
            }
        }.start()
        // Exposes a MobikulWooBridge instance to page scripts under the name MobikulWooHybrid. It
        // is added before the timer's first load, so the name already exists on the first page.
        web_view.addJavascriptInterface(MobikulWooBridge(this), "MobikulWooHybrid")
        // The user must drag 200 pixels before a refresh fires.
        swipeRefresh.setDistanceToTriggerSync(200)
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Runs one second after the pull. Online, it reloads the current page, or the
                // start page when the WebView has no URL yet, and onPageFinished later stops the
                // spinner; offline, it stops the spinner here.
                mRunnable = Runnable {
                    if (isNetworkConnected()) {
                        no_internet_view.visibility = View.GONE
                        web_view.visibility = View.VISIBLE
                        web_view.loadUrl(if (!TextUtils.isEmpty(web_view.url)) web_view.url else HOME_PAGE_URL)
                    } else {
                        no_internet_view.visibility = View.VISIBLE
                        web_view.visibility = View.GONE
                        swipeRefresh.isRefreshing = false
                    }

                }
                mHandler.postDelayed(mRunnable, 1000)
            }
        })
    }

    // Back walks the WebView history first; only when there is no earlier page does the key reach
    // the activity's default handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web_view.canGoBack()) {
            web_view.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Nested, not inner, so it holds no activity reference; it can still read the companion's
    // private HOME_PAGE_URL.
    private class GeoWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: android.webkit.GeolocationPermissions.Callback) {
            // Grants location only to origins whose host equals the start page host, whether http
            // or https; passing false for retain means the answer is not remembered, and the
            // prompt comes again next time.
            callback.invoke(origin, Uri.parse(origin).host == Uri.parse(HOME_PAGE_URL).host, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Refresh is enabled only while the page is scrolled to the top, so a downward drag inside
        // a scrolled page scrolls it instead of reloading.
        swipeRefresh.viewTreeObserver.addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener {
            swipeRefresh.isEnabled = web_view.scrollY == 0
        })
    }

    // HOME_PAGE_URL is also the first page loaded, the fallback target of pull-to-refresh and the
    // only host granted geolocation.
    companion object {
        // Start page; links to any other host are opened outside the app
        private const val HOME_PAGE_URL = "http://shop.example/wp-hybrid-app/shop/"
    }
}
