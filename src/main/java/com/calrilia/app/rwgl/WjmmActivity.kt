/*
 * Collects a phone number, an ID number and a new password from the form and posts them to the
 * "wangjimima" endpoint. init wires the back and submit buttons, xgmm validates the fields and
 * builds the parameter map, and xgmmPost sends it and reads the JSON reply. A successful reply
 * shows the server message in a dialog, and any other reply is passed to responseError.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.StringUtil
import kotlinx.android.synthetic.main.activity_wjmm.*

class WjmmActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wjmm)
        init()
    }

    private fun init() {
        title_back_tv.setOnClickListener {
            finish()
        }
        btn_xgmm.setOnClickListener {
            xgmm()
        }
    }

    private fun xgmm() {
        val phone = sj_et.text.toString()
        // The checks stop at the first failure, so each tap shows at most one dialog; for example,
        // an empty phone field reports only the phone error even when every other field is empty.
        if (phone.isEmpty() || !StringUtil.isTelPhoneNumber(phone)) {
            showDialog(getString(R.string.register_sj_null), 0)
            return
        }
        val idCard = zjh_et.text.toString()
        if (idCard.isEmpty()) {
            showDialog("请输入注册证件号!", 0)
            return
        }
        val pwd = xmm_et.text.toString()
        if (pwd.isEmpty() || !StringUtil.isPassword(pwd)) {
            showDialog(getString(R.string.register_mm_null), 0)
            return
        }
        val qrPwd = qrmm_et.text.toString()
        // pwd has already passed isPassword, so when the two match the confirmation passes too,
        // which lets qrPwd be sent as the password.
        if (qrPwd.isEmpty() || pwd != qrPwd) {
            showDialog(getString(R.string.register_qrmm_null), 0)
            return
        }
        val params = HashMap<String, Any>()
        params["phone"] = phone
        params["idCard"] = idCard
        params["password"] = qrPwd
        xgmmPost(params)
    }

    private fun xgmmPost(params: HashMap<String, Any>) {
        // The progress dialog opened here is closed by dismissDialog in onCancel; neither onNext
        // nor onError closes it.
        showDialog()
        NetUtil.netPost("wangjimima", params, object : StringCallback() {
            override fun onNext(result: String) {
                val parser = JsonParser()
                try {
                    // The cast throws when the reply parses to a JSON array or primitive, and the
                    // catch below absorbs this along with missing-field errors, so no dialog
                    // appears in those cases.
                    val jsonObject = parser.parse(result) as JsonObject
                    if (!jsonObject.isJsonNull) {
                        // 成功标识
                        val success = jsonObject.get("success")
                        if (success.asBoolean) {
                            var msg = jsonObject.get("message").asString
                            // When the server sends an empty message, this fixed success text is
                            // shown instead.
                            if (msg.isNullOrEmpty()) {
                                msg = "修改成功！"
                            }
                            showDialog(msg, 2)
                        } else {
                            responseError(jsonObject)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }

            override fun onStart() {
            }

            override fun onCancel() {
                dismissDialog()
            }
        })
    }
}
