/*
 * Runs the login screen, which signs in either with an account and password or through WeChat
 * authorization, and then opens MainActivity. The WeChat SDK returns its result through
 * onNewIntent, which stores the openId and posts an automatic login. Once an openId is held, the
 * login button posts account, password and openId together so the account is bound to that WeChat
 * identity. Both request paths parse the same JSON reply, keep tokenId in Consts and shared
 * preferences, finish this screen and start MainActivity.
 */
package com.calrilia.app.rwgl

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.LogToFile
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.SharedUtil
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.HashMap

/**
 * 位置：com.calrilia.app.rwgl.
 */

class LoginActivity : BaseActivity() {
    /**
     * Handle to the WeChat SDK, set in init; it stays null until onCreate has run, so wxLogin only
     * sends a request after that.
     */
    var api: IWXAPI? = null

    /**
     * 微信的openId
     */
    private var user_openId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Must come after setContentView, because init looks up views from that layout.
        init()
    }

    private fun init() {

        //返回主页面
        findViewById<View>(R.id.login_back_home_tv).setOnClickListener {
            finish()
            val intent = Intent(this@LoginActivity, MainActivity::class.java)
            startActivity(intent)
        }
        findViewById<View>(R.id.btn_login).setOnClickListener {
            // 有微信openId时登录并绑定微信

            if (user_openId != null && user_openId != "") {

                // Mode 2 sends account, password and the stored openId to the bind action instead
                // of the plain login.
                wxLoginPost(2)

            } else {
                loginPost()
            }
        }
        findViewById<View>(R.id.tv_zhuce_gr).setOnClickListener {
            val intent = Intent(this@LoginActivity, AgreementActivity::class.java)
            // The "leixing" extra carries a localized string resource, so AgreementActivity
            // receives display text rather than a fixed key.
            intent.putExtra("leixing", resources.getString(R.string.geren))
            startActivity(intent)
        }
        findViewById<View>(R.id.tv_zhuce_ds).setOnClickListener {
            val intent = Intent(this@LoginActivity, AgreementActivity::class.java)
            intent.putExtra("leixing", getString(R.string.dianshang))
            startActivity(intent)
        }
        findViewById<View>(R.id.tv_zhuce_qy).setOnClickListener {
            val intent = Intent(this@LoginActivity, AgreementActivity::class.java)
            intent.putExtra("leixing", getString(R.string.gongsi))
            startActivity(intent)
        }
        findViewById<View>(R.id.tv_wjmm).setOnClickListener {
            val intent = Intent(this@LoginActivity, WjmmActivity::class.java)
            startActivity(intent)
        }
        // 微信
        api = WXAPIFactory.createWXAPI(this@LoginActivity, Consts.getAppId(), false)
        // The prompt appears on every onCreate, but only when WeChat is installed; otherwise only
        // account and password login is offered.
        if (api != null && api!!.isWXAppInstalled) {
            val dialog = AlertDialog.Builder(this@LoginActivity).setTitle("提示")
                    .setPositiveButton("确定") { di, i ->
                        wxLogin()
                        di.cancel()
                    }.setNegativeButton("取消") { di, i ->
                        di.cancel()
                    }.create()
            dialog.setMessage("尝试使用微信登录吗？")

            dialog.show()
        }
    }

    private fun wxLogin() {
        val req = SendAuth.Req()
        // The snsapi_userinfo scope asks for user profile access, not just a silent identity
        // check.
        req.scope = "snsapi_userinfo"
        // State is a fixed string that the SDK sends back with the result unchanged.
        req.state = "wechat_sdk_demo_test"
        api?.sendReq(req)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the activity's intent, so later getIntent calls see the WeChat result and not
        // the launch intent.
        setIntent(intent)
        // getStringExtra returns null when the extra is missing, and wxLoginPost(1) still runs
        // with a null wxOpenid.
        user_openId = intent.getStringExtra("openId")

        wxLoginPost(1)
        LogToFile.i(this@LoginActivity, "微信返回onNewIntent")
    }


    /**
     * 账号密码直接登录
     */
    private fun loginPost() {
        val map = HashMap<String, String>()
        val et_login_user = findViewById<EditText>(R.id.et_login_user)
        val s_user = et_login_user.text.toString()
        val et_login_password = findViewById<EditText>(R.id.et_login_password)
        val s_password = et_login_password.text.toString()
        // Either field being empty, for example a user name with a blank password, shows a toast
        // and sends no request.
        if (s_user.isEmpty() || s_password.isEmpty()) {
            Toast.makeText(this@LoginActivity, getString(R.string.login_ap_not_null), Toast.LENGTH_SHORT).show()

            return
        }
        map["account"] = s_user
        map["password"] = s_password
        // The progress dialog is dismissed in onCancel; onError replaces it with the network error
        // message.
        showDialog("正在登录中，请稍后...")
        NetUtil.netPost("login", map, object : StringCallback() {

            override fun onStart() {

            }

            override fun onCancel() {
                dismissDialog()

            }

            override fun onNext(result: String) {
                val parser = JsonParser()

                try {
                    // A top-level JSON array or primitive makes this cast throw, and the catch
                    // below swallows it, so the screen stays as it is.
                    val obj = parser.parse(result) as JsonObject

                    if (!obj.isJsonNull) {
                        val success = obj.get("success")

                        // A missing success field makes get return null and this line throw; that
                        // is caught in the same way.
                        if (success.asBoolean) {
                            val userObj = obj.get("userInfoVo").asJsonObject
                            if (userObj != null) {
                                Consts.token = userObj.get("tokenId").asString
                                Consts.setUser(userObj)
                                //关闭登录界面
                                finish()
                                // Persisting the token lets it outlive the process, while
                                // Consts.token only holds it in memory.
                                SharedUtil.putString(this@LoginActivity, "token", userObj.get("tokenId").asString)
                                var mainIntent = Intent(this@LoginActivity, MainActivity::class.java)
                                startActivity(mainIntent)
                            }
                        } else {
                            // Any reply with success false goes to responseError with the whole
                            // object.
                            responseError(obj)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }

            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }
        })
    }

    /**
     * lx equal to 1 is the automatic login after WeChat returns; any other value takes the bind
     * path with the typed credentials.
     */
    private fun wxLoginPost(lx: Int) {
        // Values are typed Any? because wxOpenid may be null here, unlike the String map used in
        // loginPost.
        val map = HashMap<String, Any?>()

        val action: String
        if (lx == 1) {
            map["wxOpenid"] = user_openId
            action = "phoneApp_toLoginAuto"
        } else {
            val et_login_user = findViewById<EditText>(R.id.et_login_user)
            val s_user = et_login_user.text.toString()
            val et_login_password = findViewById<EditText>(R.id.et_login_password)
            val s_password = et_login_password.text.toString()

            action = "phoneApp_loginAndBindWx"
            map["wxOpenid"] = user_openId
            map["account"] = s_user
            map["password"] = s_password

        }
        // The chosen action name is logged to a file, which helps trace which WeChat path ran.
        LogToFile.i(this@LoginActivity, "微信返回urltype:" + action)
        showDialog("正在登录中，请稍后...")

        NetUtil.netPost(action, map, object : StringCallback() {
            override fun onStart() {

            }

            override fun onCancel() {
                dismissDialog()


            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }


            // The raw reply is logged before parsing, so failed WeChat logins can be inspected
            // after the fact.
            override fun onNext(result: String) {
                LogToFile.i(this@LoginActivity, "微信返回s:" + result)
                val parser = JsonParser()

                val obj: JsonObject

                try {
                    obj = parser.parse(result) as JsonObject

                    if (!obj.isJsonNull) {
                        val success = obj.get("success")
                        if (success.asBoolean) {
                            // The success handling matches loginPost: token in Consts and
                            // preferences, then finish and open MainActivity.
                            val userObj = obj.get("userInfoVo").asJsonObject
                            if (userObj != null) {
                                Consts.token = userObj.get("tokenId").asString
                                Consts.setUser(userObj)
                                //关闭登录界面
                                finish()
                                SharedUtil.putString(this@LoginActivity, "token", userObj.get("tokenId").asString)
                                var mainIntent = Intent(this@LoginActivity, MainActivity::class.java)
                                startActivity(mainIntent)
                            }
                        } else {
                            responseError(obj)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }

            }
        })
    }
}
