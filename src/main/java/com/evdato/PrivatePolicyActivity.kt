/*
 * Shows the private policy page in a WebView below a toolbar with a tinted close icon, and hides
 * the spinner once a page finishes loading. If no connection is reported at start, a
 * non-cancelable alert appears, but loading is still attempted. Links followed inside the page
 * stay in the same WebView. The toolbar's up action simply finishes the activity.
 */
package com.evdato

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ContentLoadingProgressBar

import com.evdato.singletons.InternetStatus

/**
 * Covers the deprecated String-url shouldOverrideUrlLoading override below.
 */
@Suppress("DEPRECATION")
class PrivatePolicyActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the WebView client that reads it is installed; touching it
     * earlier throws.
     */
    lateinit var spinner: ContentLoadingProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_policy)

        // The alert does not stop setup; the WebView still tries to load.
        if (!InternetStatus.isConnected(this)) {
            showErrorTitleMessage(
                "Error",
                "No internet connection",
                null
            )
        }

        spinner = findViewById(R.id.progressBar)

        // Set up Toolbar
        val topAppBar = findViewById<Toolbar>(R.id.nav_toolbar)

        // A blank title keeps the activity label off the toolbar once it becomes the action bar.
        setTitle("")

        // 1. The method expects a Toolbar instance as a parameter (not Topbar or something else)
        // 2. You have to use the setSupportActionBar method, not the setActionBar one
        setSupportActionBar(topAppBar)

        // wrap lets the tint below apply on older API levels too; the !! throws if the drawable
        // cannot be loaded.
        val upArrow = DrawableCompat.wrap(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_close_24px
            )!!
        )

        DrawableCompat.setTint(
            upArrow,
            ContextCompat.getColor(
                this,
                R.color.tintColor
            )
        )

        // The close icon replaces the default up arrow; pressing it reaches onSupportNavigateUp.
        this.supportActionBar?.setHomeAsUpIndicator(upArrow)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.webView)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            // Loading the url and returning true keeps every followed link inside this WebView
            // instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView,url: String): Boolean {
                view.loadUrl(url)
                return true
            }
            // Called for each finished page; the code never shows the spinner again, so only the
            // first call changes anything.
            override fun onPageFinished(view: WebView, url: String) {

                spinner.visibility = View.GONE
            }
        }

        // Load the private policy page

        webView.loadUrl("https://app.example/private_policy")
    }

    /**
     * Builds a dialog that closes only through its single button, whose label falls back to OK
     * when cancelBtnText is null.
     */
    fun showErrorTitleMessage(titleString: String, messageString: String, cancelBtnText: String?) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this@PrivatePolicyActivity)
        builder.setTitle(titleString)
        builder.setMessage(messageString)
        // The empty listener is enough because AlertDialog buttons dismiss the dialog on their
        // own.
        builder.setNegativeButton(
            cancelBtnText ?: "OK"
        ) { dialogInterface, which -> }
        val alert: AlertDialog = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
        // getButton returns the button only after show(), so the tint has to follow it.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.tintColor
            )
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        // Closes the activity rather than navigating to a parent screen.
        this.finish()
        return true
    }
}
