package com.calrilia.app.rwgl.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.LoginActivity
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.HashMap

/**
 * WeChat hands its login answer here. The code is exchanged for the openId, which reaches
 * LoginActivity.onNewIntent as the "openId" extra.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Consts.getAppId(), false)
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp !is SendAuth.Resp || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish()
            return
        }
        val map = HashMap<String, Any>()
        map["code"] = resp.code
        NetUtil.netPost("getAppWxOpenId", map, object : StringCallback() {
            override fun onStart() {
            }

            override fun onCancel() {
                finish()
            }

            override fun onError(e: Throwable) {
            }

            override fun onNext(s: String) {
                try {
                    val obj = JsonParser().parse(s) as JsonObject
                    if (obj.get("success").asBoolean) {
                        val intent = Intent(this@WXEntryActivity, LoginActivity::class.java)
                        intent.putExtra("openId", obj.get("openId").asString)
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        })
    }
}
