/*
 * Fetches one notice from "FirstRwNotice", chosen by the column name sent in "search_columnName",
 * and shows its "content" string in a single text view. KfActivity calls the same endpoint with
 * another column name.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import kotlinx.android.synthetic.main.activity_introduction.*
import java.util.HashMap

class IntroductionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        init()
    }

    private fun init() {
        title_back_tv.setOnClickListener { finish() }
        jianjiePost()
    }

    /**
     * 简介
     */
    private fun jianjiePost() {
        val param = HashMap<String,String>()
        // A null token is swapped for an empty string, so "tokenId" gets a non-null value.
        if (Consts.token == null) {
            Consts.token = ""
        }
        param.put("tokenId", Consts.token)
        param.put("search_columnName","简介")

        showDialog()
        // The dialog opened by showDialog is closed in this callback's onCancel.
        NetUtil.netPost("FirstRwNotice",param,object : StringCallback() {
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
                    // Parsing, the cast and every get or as call sit inside the try. A malformed
                    // reply or a missing member therefore leaves jianjie_content_tv unchanged.
                    val obj= parser.parse(s) as JsonObject
                    if(!obj.isJsonNull){
                        if(obj.get("success").asBoolean){
                            val rwNotice = obj.get("rwNotice").asJsonObject
                            if(rwNotice!=null){
                                jianjie_content_tv.text = rwNotice.get("content").asString

                            }

                        }else{
                            // A reply with success false goes whole to responseError.
                            responseError(obj)
                        }
                    }
                }catch (e:Exception){e.stackTrace}
            }

        })
    }
}
