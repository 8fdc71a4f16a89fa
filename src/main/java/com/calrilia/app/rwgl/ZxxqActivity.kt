/*
 * Loads one notice, chosen by the "id" extra of the launching intent, and fills the title, time
 * and content views from the "rwNotice" object in the reply. init reads that extra and throws
 * through !! if it is absent, then contentPost sends it with the shared Consts.token to
 * "getRwNotice". A reply without success set to true is passed to responseError.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import kotlinx.android.synthetic.main.activity_zxxq.*

class ZxxqActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zxxq)
        init()
    }

    private fun init() {
        title_back_tv.setOnClickListener {
            finish()
        }
        val id = intent.getStringExtra("id")!!
        contentPost(id)
    }

    private fun contentPost(id: String) {
        val params = HashMap<String, String>()
        // A null shared token is replaced with an empty string and stored back in Consts.token
        // before it goes into the map, whose values are non-null Strings.
        if (Consts.token == null) {
            Consts.token = ""
        }
        params["tokenId"] = Consts.token
        params["id"] = id

        showDialog()
        NetUtil.netPost("getRwNotice", params, object : StringCallback() {
            override fun onNext(result: String) {
                val parser = JsonParser()
                try {
                    val jsonObject = parser.parse(result) as JsonObject
                    if (!jsonObject.isJsonNull) {
                        val success = jsonObject.get("success")
                        if (success.asBoolean) {
                            val obj = jsonObject.get("rwNotice").asJsonObject
                            if (obj != null) {
                                // The views are set one at a time, so a missing field throws
                                // inside the try and leaves the later views unchanged.
                                title_tv.text = obj.get("title").asString
                                newsTimeStr.text = obj.get("newsTimeStr").asString
                                content.text = obj.get("content").asString
                            }
                        } else {
                            responseError(jsonObject)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            override fun onError(e: Throwable) {
            }

            override fun onStart() {
            }

            // This hides the progress dialog opened before the request; no other callback here
            // closes it.
            override fun onCancel() {
                dismissDialog()
            }
        })
    }
}
