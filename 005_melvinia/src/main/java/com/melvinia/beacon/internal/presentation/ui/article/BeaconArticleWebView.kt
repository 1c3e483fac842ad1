/*
 * Shows an article as generated HTML inside a WebView and hands every link tap to a
 * caller-supplied listener instead of navigating. The constructor configures settings and installs
 * the inner client. loadArticle stores the link and loading callbacks, builds the HTML with
 * ArticleHtmlBuilder and loads it against a fixed base URL. The client then reports page start and
 * finish through the loading callback. onDraw can also copy the rendered content through an
 * off-screen bitmap while both useCache and ready are set.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.ui.R

class BeaconArticleWebView(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {
    private val baseUrl = "https://docs.example"
    private val htmlRenderer = ArticleHtmlBuilder()
    val viewportWidth = resources.getInteger(R.integer.hs_beacon_conversation_webview_viewport_px)
    private var linkClickListener: (String) -> Unit = {}
    private var loadingListener: (Boolean) -> Unit = {}

    /**
     * Turns caching off, drops the bitmap and forces a redraw. destroy removes it from the view's
     * queue so it cannot run against a destroyed view.
     */
    private val cacheResetTask = Runnable {
        useCache = false
        clearCache()
        invalidate()
    }

    private var cacheBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    private var useCache = false
    private var ready = false

    init {
        setupWebSettings(ArticleWebViewClient())
    }

    /**
     * Only drops the references, which lets the next cached draw allocate a fresh bitmap at the
     * current size.
     */
    private fun clearCache() {
        if (cacheBitmap != null) {
            cacheBitmap = null
            cacheCanvas = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (useCache && ready) {

            // A zero-sized view cannot back a bitmap, so caching is skipped until layout gives it
            // a size.
            if (width > 0 && height > 0) {
                if (cacheBitmap == null) {
                    try {
                        // The bitmap matches the visible area, not the whole page, and RGB_565 has
                        // no alpha channel.
                        cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                        cacheCanvas = Canvas(cacheBitmap!!)
                    } catch (e: OutOfMemoryError) {
                        // On allocation failure caching is switched off, so later draws keep only
                        // the normal super.onDraw output.
                        cacheBitmap = null
                        cacheCanvas = null
                        useCache = false
                    }
                }
                if (cacheBitmap != null) {
                    // Render into the off-screen bitmap, then draw it at the current scroll offset
                    val scrollX = scrollX
                    val scrollY = scrollY
                    val cacheCanvas = cacheCanvas!!
                    cacheCanvas.save()
                    // Shifting by the negative scroll offset puts the visible part of the page at
                    // the bitmap's origin. The bitmap is then drawn back at the same offset on the
                    // real canvas.
                    cacheCanvas.translate(-scrollX.toFloat(), -scrollY.toFloat())
                    super.onDraw(cacheCanvas)
                    cacheCanvas.restore()
                    canvas.drawBitmap(cacheBitmap!!, scrollX.toFloat(), scrollY.toFloat(), null)
                }
            }
        }
    }

    override fun destroy() {
        clearCache()
        removeCallbacks(cacheResetTask)
        super.destroy()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Keep parents from intercepting multi-touch gestures
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(ev)
    }

    /**
     * The integer product and division run before the float multiply. For example, a textZoom of
     * 100, desired 16, unstyled 12 and fontScale 1.15 give 1600 / 12 = 133, then 152.95, stored as
     * 152.
     */
    private fun applyTextZoom(resources: Resources, settings: WebSettings) {
        val fontScale = resources.configuration.fontScale
        val desiredFontSizePx = resources.getInteger(R.integer.hs_beacon_conversation_desired_font_size_px)
        val unstyledFontSizePx = resources.getInteger(R.integer.hs_beacon_conversation_unstyled_font_size_px)
        settings.textZoom = (settings.textZoom * desiredFontSizePx / unstyledFontSizePx * fontScale).toInt()
    }

    /**
     * Runs from init with ArticleWebViewClient, and the text zoom scales whatever textZoom the
     * settings hold at that point.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebSettings(client: WebViewClient) {
        settings.apply {
            javaScriptEnabled = true
            setAppCacheEnabled(true)
            setDatabaseEnabled(true)
            domStorageEnabled = true
            blockNetworkImage = false
            allowFileAccess = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            if (Build.VERSION.SDK_INT >= 21) {
                mixedContentMode = 2
            }

            applyTextZoom(resources, this)
        }

        webViewClient = client
    }

    /**
     * Both listeners are stored before loading starts, so the client's page-start callback already
     * reaches the new loading listener.
     */
    fun loadArticle(
        article: ArticleDetailsApi,
        relatedArticlesTitle: String,
        linkClick: (String) -> Unit,
        loading: (Boolean) -> Unit
    ) {

        linkClickListener = linkClick
        loadingListener = loading
        val html = htmlRenderer.buildArticleHtml(article, relatedArticlesTitle)

        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }

    /**
     * Both shouldOverrideUrlLoading overloads return true, so the WebView never follows a link
     * itself and the caller decides what happens.
     */
    inner class ArticleWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            loadingListener(true)
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            loadingListener(false)

            super.onPageFinished(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request throws here instead of reaching the listener.
            val url = request!!.url.toString()
            linkClickListener(url)
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            linkClickListener(url)
            return true
        }
    }
}
