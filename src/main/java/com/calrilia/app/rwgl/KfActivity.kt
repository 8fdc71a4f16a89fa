/*
 * Runs two independent requests when opened. kfPost reads the "客服" notice from "FirstRwNotice"
 * into kf_content_tv. kftpPost reads an "imgarray" of image addresses from "ErWeiMaXiaoPicsAPP"
 * and loads them with Glide into two image views. Both send the shared Consts.token, and each
 * opens the dialog and closes it from its own onCancel.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import kotlinx.android.synthetic.main.activity_kf.*
import java.util.HashMap

class KfActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kf)
        init()
    }

    private fun init() {
        title_back_tv.setOnClickListener { finish() }
        // The two posts start back to back without waiting, so their replies may arrive in either
        // order. Each reply touches only its own views.
        kfPost()
        kftpPost()
    }

    /**
     * 客服
     */
    private fun kfPost(){
        val param = HashMap<String,String>()
        if (Consts.token == null) {
            Consts.token = ""
        }
        param.put("tokenId", Consts.token)
        // The column name selects which notice the shared endpoint is asked for.
        // IntroductionActivity makes the same call with a different name.
        param.put("search_columnName","客服")

        showDialog()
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
                    val obj= parser.parse(s) as JsonObject
                    if(!obj.isJsonNull){
                        if(obj.get("success").asBoolean){
                            val rwNotice = obj.get("rwNotice").asJsonObject
                            if(rwNotice!=null){
                                kf_content_tv.text = rwNotice.get("content").asString
                            }

                        }else{
                            responseError(obj)
                        }
                    }
                }catch (e:Exception){e.stackTrace}
            }

        })
     }

    /**
     * 客服图片二维码读取
     */
    private fun kftpPost(){
        val param = HashMap<String,String>()
        // As in kfPost, a null token is replaced by an empty string before it goes into the map,
        // and only the token is sent.
        if (Consts.token == null) {
            Consts.token = ""
        }
        param.put("tokenId", Consts.token)

        showDialog()
        NetUtil.netPost("ErWeiMaXiaoPicsAPP",param,object : StringCallback() {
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
                    val obj= parser.parse(s) as JsonObject
                    if(!obj.isJsonNull){
                        if(obj.get("success").asBoolean){
                            // get returns null when "imgarray" is missing, so asJsonArray throws
                            // and the catch skips both images.
                            val jsonArray = obj.get("imgarray").asJsonArray
                            if(jsonArray!=null){
                                val length = jsonArray.size()
                                // Index 0 goes to xcxewm_iv and every later index goes to
                                // gzhewm_iv. For ["a","b","c"], the first view loads a and the
                                // second loads b, then c. Glide replaces the earlier request on
                                // the same view, so c is shown. An empty array loads nothing.
                                for(i in 0 until length){
                                    val ewm = jsonArray[i].asString
                                    if(i==0){
                                        //小程序二维码
                                        Glide.with(this@KfActivity).load(ewm).into(xcxewm_iv)
                                    }else{
                                        //公众号二维码
                                        Glide.with(this@KfActivity).load(ewm).into(gzhewm_iv)
                                    }
                                }
                            }
                        }else{
                            responseError(obj)
                        }
                    }
                }catch (e:Exception){e.stackTrace}
            }

        })
    }
}
