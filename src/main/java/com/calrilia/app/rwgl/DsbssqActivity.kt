/*
 * Collects a request from five text fields and posts it to "dianshangFaPiao" with fpLx fixed to
 * 电商. sq reads the fields in screen order and stops at the first invalid one with a dialog naming
 * it. Otherwise it builds the request map and passes it to sqPost. sqPost shows the loading dialog
 * and then reports one of three outcomes: success with the server message or a default text, a
 * refusal through responseError, or the network error string.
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

class DsbssqActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dsbssq)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener { finish() }
        findViewById<Button>(R.id.dsbs_btn).setOnClickListener { sq() }
    }

    private fun sq() {
        var sr = findViewById<EditText>(R.id.dsbs_bsssr_tv).text.toString()
        if (sr.isEmpty()) {
            showDialog("请输入报税所属人！", 0)
            return
        }
        var month = findViewById<EditText>(R.id.dsbs_bsssyf_tv).text.toString()
        if (month.isEmpty() || !StringUtil.isTrue(month, "^0?[1-9]|1[0-2]$")) {
            showDialog("请输入正确报税所属月份！", 0)
            return
        }
        var jyxm = findViewById<EditText>(R.id.dsbs_jyxm_tv).text.toString()
        if (jyxm.isEmpty()) {
            showDialog("请输入经营项目！", 0)
            return
        }
        var je = findViewById<EditText>(R.id.dsbs_jysrje_tv).text.toString()
        // The pattern itself admits only whole numbers with no leading zero, e.g. "1200" fits
        // while "0", "012" and "12.5" do not.
        if (je.isEmpty() || !StringUtil.isTrue(je, "^[1-9]\\d*$")) {
            showDialog("请输入有效经营收入金额！", 0)
            return
        }
        // The remark is the only field left unchecked, so it may be sent empty.
        var content = findViewById<EditText>(R.id.dsbs_bz_tv).text.toString()

        val map = HashMap<String, Any>()
        if (Consts.token == null)
            Consts.token = ""
        map["tokenId"] = Consts.token
        // fpLx is fixed here rather than read from the screen. The month and amount go into the
        // map as the entered strings, not as numbers.
        map["fpLx"] = "电商"
        map["taxName"] = sr
        map["taxMonth"] = month
        map["jyProjects"] = jyxm
        map["jyMoney"] = je
        map["beizhu"] = content
        sqPost(map)
    }

    private fun sqPost(map: HashMap<String, Any>) {
        showDialog()
        NetUtil.netPost("dianshangFaPiao", map, object : StringCallback() {
            override fun onNext(response: String) {
                try {
                    val ob = JsonParser().parse(response)
                    if (ob is JsonObject && !ob.isJsonNull) {
                        var success = ob["success"]
                        if (success.asBoolean) {
                            var message = ob["message"].asString
                            // An empty server message is replaced by a default success text, shown
                            // with code 2.
                            if (message.isNullOrEmpty())
                                message = "申请成功！"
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
