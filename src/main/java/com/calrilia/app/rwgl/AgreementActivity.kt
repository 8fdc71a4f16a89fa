/*
 * Shows an agreement screen for the kind named by the leixing extra of the starting intent. init
 * sets the title from that value, wires the buttons, then calls xieyiPost, which posts leixing and
 * the token to "Mx" and puts the content field of the returned rwXieyi object into
 * xieyi_content_tv. Accepting passes the same leixing on to one of three registration screens,
 * while declining or Back just closes this one.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil

class AgreementActivity : BaseActivity() {
    private var leixing = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener { finish() }
        findViewById<Button>(R.id.xieyi_no_btn).setOnClickListener { finish() }
        leixing = intent.getStringExtra("leixing")
        // Any value other than the two literals falls to the last branch, both here and in the
        // accept handler below, which compares against string resources instead of these literals.
        if (leixing == "个人") {
            findViewById<TextView>(R.id.xieyi_title).text = "个人协议"
        } else if (leixing == "电商") {
            findViewById<TextView>(R.id.xieyi_title).text = "电商协议"
        } else {
            findViewById<TextView>(R.id.xieyi_title).text = "公司协议"
        }
        findViewById<Button>(R.id.xieyi_yes_btn).setOnClickListener {
            if (leixing == getString(R.string.geren)) {
                var intent = Intent(this@AgreementActivity, RegisterActivity::class.java)
                intent.putExtra("leixing", leixing)
                startActivity(intent)
            } else if (leixing == getString(R.string.dianshang)) {
                var intent = Intent(this@AgreementActivity, RegisterdsActivity::class.java)
                intent.putExtra("leixing", leixing)
                startActivity(intent)
            } else {
                var intent = Intent(this@AgreementActivity, RegisterqiyeActivity::class.java)
                intent.putExtra("leixing", leixing)
                startActivity(intent)
            }
            // Runs after startActivity in every branch, so this screen leaves the back stack as
            // soon as a registration screen opens.
            finish()
        }

        // Called last, after leixing has been read, because the request sends it as typeName.
        xieyiPost()
    }


    // 协议post请求
    private fun xieyiPost() {
        var map = HashMap<String, Any>()
        if (Consts.token == null) {
            Consts.token = ""
        }
        map["tokenId"] = Consts.token
        map["typeName"] = leixing
        showDialog()
        NetUtil.netPost("Mx", map, object : StringCallback() {
            override fun onNext(response: String) {
                try {
                    val ob = JsonParser().parse(response)
                    if (ob is JsonObject && !ob.isJsonNull) {
                        var success = ob["success"]
                        // A false success goes to responseError, while a response that is not an
                        // object or lacks a field throws and is caught below, leaving the content
                        // text unset.
                        if (success.asBoolean) {
                            var xieyi = ob["rwXieyi"].asJsonObject
                            if (xieyi != null) {
                                findViewById<TextView>(R.id.xieyi_content_tv).text = xieyi["content"].asString
                            }
                        } else {
                            responseError(ob)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            override fun onStart() {

            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {

            }

        })
    }
}
