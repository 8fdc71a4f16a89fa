/*
 * Collects an invoice request from a form, checks it, and posts it to the "addFaPiao" endpoint.
 * init wires up the back link and the submit button, and sets a type spinner to show or hide five
 * company-detail rows. Submitting calls sq, which reads every field and stops at the first failed
 * check with a dialog. If all checks pass, sq passes a map of all fields to sqPost. sqPost shows a
 * progress dialog and parses the JSON reply. On success it shows the server message or a fallback;
 * on failure it passes the reply to responseError.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.StringUtil

class PtfpsqActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ptfpsq)

        init()
    }

    private fun init(){
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.fp_btn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                sq()
            }
        })
        // Only position 1 hides the five company rows; every other position, the placeholder
        // included, shows them. Hidden rows keep their text, and sq still reads and sends it.
        findViewById<Spinner>(R.id.fp_fplx_spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if(position == 1){
                    findViewById<LinearLayout>(R.id.layout_sbh).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_khh).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_khzh).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_qydz).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_qydh).visibility = View.GONE
                }
                else{
                    findViewById<LinearLayout>(R.id.layout_sbh).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_khh).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_khzh).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_qydz).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_qydh).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun sq(){
        // Checks compare the selected item's text with fixed labels, so they depend on the
        // spinner's entries being exactly "请选择", "个人" and "公司".
        val fpLx = findViewById<Spinner>(R.id.fp_fplx_spinner).selectedItem.toString()
        if(fpLx == "请选择"){
            showDialog("请选择发票类型！", 0)
            return
        }
        val fpTt = findViewById<EditText>(R.id.fp_fptt_tv).text.toString()
        if(fpTt.isEmpty()){
            showDialog("请输入发票抬头！", 0)
            return
        }
        val qyNsrsbh = findViewById<EditText>(R.id.fp_nsrsbh_tv).text.toString()
        val qyKhh = findViewById<EditText>(R.id.fp_qykhh_tv).text.toString()
        val qyKhzh = findViewById<EditText>(R.id.fp_qykhzh_tv).text.toString()
        val qyDz = findViewById<EditText>(R.id.fp_qydz_tv).text.toString()
        val qyDh = findViewById<EditText>(R.id.fp_qydh_tv).text.toString()
        val grEmail = findViewById<EditText>(R.id.fp_gryx_tv).text.toString()
        val kpmx = findViewById<EditText>(R.id.fp_kpmx_tv).text.toString()
        // Only "个人" requires a well-formed email, and only "公司" requires a tax number. Any other
        // label skips both checks. Bank, account, address and phone fields are never checked.
        if(fpLx == "个人"){
            if(grEmail.isEmpty() || !StringUtil.isEmail(grEmail)){
                showDialog("请输入有效邮箱！", 0)
                return
            }
        }else if(fpLx == "公司"){
            // The pattern allows ASCII letters and digits only, for example "91ABC123" passes
            // while "91-ABC" fails on the hyphen.
            if(qyNsrsbh.isEmpty() || !StringUtil.isTrue(qyNsrsbh, "^[A-Za-z0-9]+\$")){
                showDialog("请填写正确企业纳税人识别号！", 0)
                return
            }
        }
        if(kpmx.isEmpty()){
            showDialog("请输入开票明细！", 0)
            return
        }

        // Every field is sent whatever the type, including empty or hidden ones, so each request
        // carries the same keys.
        val map = HashMap<String, Any>()
        // A missing token is replaced with an empty string before the non-null assertion below.
        if(Consts.token == null) Consts.token = ""
        map.put("tokenId", Consts.token!!)
        map.put("fpLx", fpLx)
        map.put("fpTt", fpTt)
        map.put("qyNsrsbh", qyNsrsbh)
        map.put("qyKhh", qyKhh)
        map.put("qyKhzh", qyKhzh)
        map.put("qyDz", qyDz)
        map.put("qyDh", qyDh)
        map.put("grEmail", grEmail)
        map.put("kpmx", kpmx)
        sqPost(map)
    }

    private fun sqPost(map: HashMap<String, Any>){
        // The progress dialog stays up until onCancel dismisses it or a result or error dialog
        // replaces it.
        showDialog()
        NetUtil.netPost("addFaPiao", map, object: StringCallback(){
            override fun onStart() {
            }
            override fun onCancel() {
                dismissDialog()
            }
            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }
            override fun onNext(json: String) {

                val parser = JsonParser()
                try {
                    // A reply that is not a JSON object fails this cast, and any parse failure
                    // lands in the catch block, so no result dialog is shown.
                    val root = parser.parse(json) as JsonObject
                    if (!root.isJsonNull) {
                        val success = root.get("success")
                        if (success.asBoolean) {
                            var message = root.get("message").asString
                            // A blank message from the server falls back to a fixed success text.
                            if(message == null || message.isEmpty()) message = "申请成功！"
                            showDialog(message, 2)
                        } else {
                            responseError(root)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        })
    }
}
