/*
 * Shows a web page with JavaScript enabled, taking the header text from the "title" extra and the
 * address from the "url" extra.
 */
package com.calrilia.app.rwgl

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.activity_web.*

/**
 * webView
 */
class WebActivity : BaseActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        initView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        title_back_tv.setOnClickListener {
            finish()
        }
        // The !! throws if the extra is missing, so callers must supply both title and url.
        xieyi_title.text = intent.getStringExtra("title")!!
        web.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link clicks loading inside this view.
        web.setWebViewClient(WebViewClient())
        web.loadUrl(intent.getStringExtra("url")!!)
    }
}
