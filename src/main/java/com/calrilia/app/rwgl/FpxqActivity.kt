/*
 * Shows the detail of one record chosen by the "id" string extra. init wires the back button and
 * calls sqPost, which posts the token and that id to "wodefapiaoget" through NetUtil. When the
 * reply has success true, onNext copies ten string fields of its "woFpsq" object into ten text
 * views. Any other reply goes whole to responseError.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import kotlinx.android.synthetic.main.activity_fpxq.*
import java.util.HashMap

class FpxqActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fpxq)
        init()
    }
    private fun init() {
        title_back_tv.setOnClickListener { finish() }
        // The starting Intent must carry an "id" extra, because sqPost takes a non-null String.
        sqPost(intent.getStringExtra("id"))
    }
    /**
     * 获取发票申请详情
     */
    private fun sqPost(id: String){
        val param = HashMap<String,String>()
        // A null token becomes an empty string, so the map never holds null under "tokenId".
        if (Consts.token == null) {
            Consts.token = ""
        }
        param.put("tokenId", Consts.token)
        param.put("id",id)
        // The dialog opened here is closed from this callback's onCancel.
        showDialog()
        NetUtil.netPost("wodefapiaoget",param,object : StringCallback() {
            override fun onCancel() {
                dismissDialog()
            }
            override fun onStart() {
            }
            override fun onError(e: Throwable) {
            }

            override fun onNext(s: String) {
                val parser = JsonParser()
                try {
                    // A reply that is not a JSON object fails this cast. A missing member makes
                    // get return null, so the asString after it throws. In either case the catch
                    // below ends the update, and views filled before the failure keep their new
                    // text.
                    val obj= parser.parse(s) as JsonObject
                    if(!obj.isJsonNull){
                        if(obj.get("success").asBoolean){
                            val woFpsq = obj.get("woFpsq").asJsonObject
                            fp_fplx_spinner.text = woFpsq.get("fpLx").asString
                            fp_fptt_tv.text = woFpsq.get("fpTt").asString
                            fp_nsrsbh_tv.text = woFpsq.get("qyNsrsbh").asString
                            fp_qykhh_tv.text = woFpsq.get("qyKhh").asString
                            fp_qykhzh_tv.text = woFpsq.get("qyKhzh").asString
                            fp_qydz_tv.text = woFpsq.get("qyDz").asString
                            fp_qydh_tv.text = woFpsq.get("qyDh").asString
                            fp_gryx_tv.text = woFpsq.get("grEmail").asString
                            fp_kpmx_tv.text = woFpsq.get("kpmx").asString
                            fp_sqsj_tv.text = woFpsq.get("createTime").asString
                        }else{
                            responseError(obj)
                        }
                    }
                }catch (e:Exception){e.stackTrace}
            }

        })
    }
}
