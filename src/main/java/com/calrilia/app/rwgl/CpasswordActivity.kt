/*
 * Changes the password from two input fields. The button runs xgmm, which validates both fields,
 * builds a map with the new password and the token, and hands it to xgmmPost. xgmmPost shows the
 * loading dialog, posts the map to "modifyPassword" and reports the result through the showDialog
 * overloads and responseError of BaseActivity.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.StringUtil

class CpasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cpassword)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_xgmm).setOnClickListener { xgmm() }
    }

    // 点击修改按钮
    private fun xgmm() {
        val mm = findViewById<EditText>(R.id.xgmm_et).text.toString()
        // Validation stops at the first failure, each with its own message. The new password must
        // be non-empty and pass StringUtil.isPassword, then the confirmation must equal it
        // exactly, so a trailing space in only one field counts as a mismatch.
        if (mm.isEmpty() || !StringUtil.isPassword(mm)) {
            showDialog(getString(R.string.register_mm_null), 0)
            return
        }
        val qrmm = findViewById<EditText>(R.id.xgmm_qr_et).text.toString()
        if (qrmm.isEmpty() || mm != qrmm) {
            showDialog(getString(R.string.register_qrmm_null), 0)
            return
        }
        val map = HashMap<String, Any>()
        map["password"] = mm

        // A null token is replaced by an empty string in the shared Consts.token itself, so the
        // map always gets a tokenId value and later screens see the empty string too.
        if (Consts.token == null)
            Consts.token = ""
        map["tokenId"] = Consts.token
        xgmmPost(map)
    }

    private fun xgmmPost(map: HashMap<String, Any>) {
        showDialog()
        NetUtil.netPost("modifyPassword", map, object : StringCallback() {
            override fun onNext(response: String) {
                try {
                    val ob = JsonParser().parse(response)
                    if (ob is JsonObject && !ob.isJsonNull) {
                        var success = ob["success"]
                        if (success.asBoolean) {
                            var message = ob["message"].asString
                            // An empty server message falls back to a fixed success text. The
                            // success dialog uses code 2, while the validation and network error
                            // dialogs use code 0.
                            if (message.isNullOrEmpty())
                                message = "修改成功！"
                            showDialog(message, 2)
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
                showDialog(getString(R.string.net_error), 0)
            }

        })
    }

}
