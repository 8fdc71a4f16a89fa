/*
 * Shows the text passed in the "guanyuContent" extra and offers two links, each opening
 * WebActivity with a fixed "title" and "url" extra pair.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_gy.*

class GyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gy)
        init()
    }

    private fun init() {
        title_back_tv.setOnClickListener { finish() }
        // A missing extra gives null, which leaves the text view empty.
        val content = intent.getStringExtra("guanyuContent")
        guanyu_content_tv.text = content
        yhxy.setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra("title","用户协议")
                putExtra("url","http://app.example/xyh/yonghuxieyi.html")
            })
        }
        // This listener differs from the one above only in the title and address it passes.
        yszc.setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra("title","隐私政策")
                putExtra("url","http://app.example/xyh/yinsishuoming.html")
            })
        }

    }
}
