/*
 * Runs one screen that either registers a new account or edits the current user's profile, chosen
 * by the "isxg" extra. In edit mode it fetches the profile from "getUserUpdate", fills the form
 * and builds the photo strip from the stored images; in register mode the strip starts with only
 * an add tile. Photos picked through ImageSelector come back in onActivityResult, and once stored
 * plus picked reach three they are uploaded, with the returned names and paths appended to
 * picNames and picPaths. register then checks the form and posts either to "register" or to
 * "updateUser". The fields images, imageswl, picNames, picPaths and maxSelectCount are shared by
 * the tile delete handlers, the selector result and the upload callback, which must keep them in
 * step.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.StringUtil
import kotlinx.android.synthetic.main.activity_register.*

/**
 * 注册
 */
class RegisterActivity : BaseActivity() {
    // Read once in init; it decides which rows are shown, which checks register runs and which
    // endpoint it posts to.
    private var isEdit: Boolean = false
    // Local paths from the last selector result; onActivityResult replaces the whole list and a
    // local tile's delete button removes one entry.
    private var images: ArrayList<String> = ArrayList()
    // Image addresses loaded from the profile in edit mode; their names and paths sit at the front
    // of picNames and picPaths in the same order.
    private var imageswl: ArrayList<String> = ArrayList()
    // Request code for the selector, matched again in onActivityResult.
    private val rCode = 1001
    // Comma-joined names sent on submit, stored images first, then uploaded ones; an empty string
    // means none.
    private var picNames: String = ""
    // Comma-joined paths kept parallel to picNames, entry for entry.
    private var picPaths: String = ""
    // Limit passed to the selector: three minus the stored images after loading, plus one for each
    // stored tile deleted.
    private var maxSelectCount: Int = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        init()
    }

    private fun init() {
        // A missing extra gives false, so the screen opens in register mode.
        isEdit = intent.getBooleanExtra("isxg", false)
        register_btn.setOnClickListener(View.OnClickListener {
            register()
        })
        title_back_tv.setOnClickListener(View.OnClickListener {
            finish()
        })
        // Edit mode hides the password, confirm and phone rows and shows the sex row; the add tile
        // is appended later by initLoadData so that it follows the stored images.
        if (isEdit) {
            text_title.text = "修改我的信息"
            register_mm_layout.visibility = View.GONE
            register_qrmm_layout.visibility = View.GONE
            register_sj_layout.visibility = View.GONE
            xb_layout.visibility = View.VISIBLE
            register_btn.text = "修改"
            initLoadData()
        } else {
            // A new account has no stored images, so the strip holds only the add tile.
            addTuAddView()
        }
    }

    /**
     * 网络加载
     */
    private fun initLoadData() {
        val map = HashMap<String, Any>()
        // The token is set to an empty string when null before it goes into the request map.
        if (Consts.token == null) Consts.token = ""
        map.put("tokenId", Consts.token)
        showDialog()
        NetUtil.netPost("getUserUpdate", map, object : StringCallback() {
            override fun onNext(responseString: String) {
                val parser = JsonParser()
                try {
                    val `object` = parser.parse(responseString) as JsonObject
                    if (!`object`.isJsonNull) {
                        val isSuccess = `object`.get("success").asBoolean
                        if (isSuccess) {
                            val sysUser = `object`.get("sysUserExt").asJsonObject

                            //注册信息
                            register_xm_et.setText(sysUser.get("fullname").asString)
                            register_sj_et.setText(sysUser.get("phone").asString)
                            register_email_et.setText(sysUser.get("email").asString)
                            register_yhkh_et.setText(sysUser.get("ext1").asString)
                            register_yhkhmc_et.setText(sysUser.get("ext3").asString)
                            register_yhkhdz_et.setText(sysUser.get("ext2").asString)
                            register_zjhm_et.setText(sysUser.get("idCard").asString)
                            // Spinner position from the stored type: "身份证" gives 0, "护照军官证" gives
                            // 1, any other value gives 2.
                            val zjlx = sysUser.get("idType").asString
                            if (zjlx == "身份证") register_zjlx_spinner.setSelection(0, true)
                            else if (zjlx == "护照军官证") register_zjlx_spinner.setSelection(1, true)
                            else register_zjlx_spinner.setSelection(2, true)
                            // "1" checks man and "0" checks woman; any other value leaves no
                            // button checked, and register then refuses to submit until one is
                            // chosen.
                            val xb = sysUser.get("sex").asString
                            if (xb == "1") xb_rg.check(R.id.xb_rb_man)
                            else if (xb == "0") xb_rg.check(R.id.xb_rb_woman)

                            //加载图片
                            val paths = `object`.get("picPaths").asJsonArray
                            val names = `object`.get("picNameList").asJsonArray
                            val paths2 = `object`.get("picPathList").asJsonArray
                            var index = 0
                            if (paths != null && paths.size() > 0) {
                                for (json in paths) {
                                    imageswl.add(json.asString)
                                    addTuwlView(imageswl[index], names[index].asString, paths2[index].asString)
                                    index++
                                }
                                // Example: two stored images add an add tile and leave
                                // maxSelectCount at 1; three stored leave no add tile and a limit
                                // of 0.
                                if (paths.size() < 3) addTuAddView()
                                maxSelectCount = 3 - paths.size()
                            } else addTuAddView()
                            // Joins the names with commas, for example ["a","b"] gives "a,b";
                            // picPaths is built the same way below.
                            if (names != null && names.size() > 0) {
                                for (json in names) {
                                    if (picNames.length > 0) picNames += ","
                                    picNames += json.asString
                                }
                            }
                            if (paths2 != null && paths2.size() > 0) {
                                for (json in paths2) {
                                    if (picPaths.length > 0) picPaths += ","
                                    picPaths += json.asString
                                }
                            }

                        } else {
                            responseError(`object`)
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

    // Checks fields in order and stops at the first failure with its own dialog. Only register
    // mode checks phone and passwords; edit mode instead requires a sex button to be checked.
    private fun register() {
        val name = register_xm_et.text.toString()
        if (name.isEmpty()) {
            showDialog(getString(R.string.register_xm_null), 0)
            return
        }
        val mobile = register_sj_et.text.toString()
        val pwd = register_mm_et.text.toString()
        val pwdTwo = register_qrmm_et.text.toString()

        if (!isEdit) {
            if (mobile.isEmpty() || !StringUtil.isTelPhoneNumber(mobile)) {
                showDialog(getString(R.string.register_sj_null), 0)
                return
            }
            if (pwd.isEmpty() || !StringUtil.isPassword(pwd)) {
                showDialog(getString(R.string.register_mm_null), 0)
                return
            }
            if (pwdTwo.isEmpty() || pwd != pwdTwo) {
                showDialog(getString(R.string.register_qrmm_null), 0)
                return
            }
        } else {
            var checked = false
            // Every child of xb_rg is cast to RadioButton, so the group must hold only radio
            // buttons.
            for (i in 0..(xb_rg.childCount - 1)) {
                val rb = xb_rg.getChildAt(i) as RadioButton
                if (rb.isChecked) checked = true
            }
            if (!checked) {
                showDialog("请选择性别！", 0)
                return
            }
        }
        val email = register_email_et.text.toString()
        if (email.isEmpty() || !StringUtil.isEmail(email)) {
            showDialog(getString(R.string.register_email_null), 0)
            return
        }
        val yangkh = register_yhkh_et.text.toString()
        if (yangkh.isEmpty()) {
            showDialog(getString(R.string.register_yhkh_null), 0)
            return
        }
        val yangkhmc = register_yhkhmc_et.text.toString()
        if (yangkhmc.isEmpty()) {
            showDialog(getString(R.string.register_yhkhmc_null), 0)
            return
        }
        val yangkhdz = register_yhkhdz_et.text.toString()
        if (yangkhdz.isEmpty()) {
            showDialog(getString(R.string.register_yhkhdz_null), 0)
            return
        }
        val zjlx = register_zjlx_spinner.selectedItem.toString()
        val zjhm = register_zjhm_et.text.toString()
        // The ID number format is checked only for "身份证"; other types accept any text, even empty.
        if (zjlx == "身份证" && (zjhm.isEmpty() || !StringUtil.isSfzhm(zjhm))) {
            showDialog(getString(R.string.register_zjhm_null), 0)
            return
        }
        // Counts stored and picked images together: one stored plus two picked passes, one plus
        // one stops here.
        if (imageswl.size + images.size < 3) {
            showDialog(getString(R.string.register_zp_null), 0)
            return
        }



        // A new account sends phone, both passwords and "isWxxcx" false; an edit sends the token
        // and sex instead of phone and passwords.
        if (!isEdit) {
            val map = HashMap<String, Any>()
            map.put("fullname", name)
            map.put("phone", mobile)
            map.put("password", pwd)
            map.put("password2", pwdTwo)
            map.put("email", email)
            map.put("ext1", yangkh)
            map.put("ext3", yangkhmc)
            map.put("ext2", yangkhdz)
            map.put("idType", zjlx)
            map.put("idCard", zjhm)
            map.put("picNames", picNames)
            map.put("picPaths", picPaths)
            map.put("isWxxcx", false)
            registerPost(map)
        } else {
            val map = HashMap<String, Any>()
            if (Consts.token == null) Consts.token = ""
            map.put("tokenId", Consts.token)
            map.put("fullname", name)
            map.put("email", email)
            map.put("ext1", yangkh)
            map.put("ext3", yangkhmc)
            map.put("ext2", yangkhdz)
            map.put("idType", zjlx)
            map.put("idCard", zjhm)
            map.put("picNames", picNames)
            map.put("picPaths", picPaths)
            // The checked button's text decides sex: "男" gives 1 and any other text gives 0. The
            // check above guarantees one button is checked in edit mode.
            for (i in 0..(xb_rg.childCount - 1)) {
                val rb = xb_rg.getChildAt(i) as RadioButton
                if (rb.isChecked) {
                    if (rb.text == "男") {
                        map.put("sex", 1)
                    } else {
                        map.put("sex", 0)
                    }
                }
            }
            xgPost(map)
        }
    }

    // Shows a progress dialog, posts the form to "register" and, on success, shows the server
    // message or a default text with mode 2.
    private fun registerPost(map: HashMap<String, Any>) {
        showDialog("正在注册中，请稍后...")

        NetUtil.netPost("register", map, object : StringCallback() {
            override fun onNext(responseString: String) {
                val parser = JsonParser()
                try {
                    val `object` = parser.parse(responseString) as JsonObject
                    if (!`object`.isJsonNull) {
                        val isSuccess = `object`.get("success").asBoolean
                        if (isSuccess) {
                            // The safe call covers a missing "message" key, and an empty message
                            // falls back to the default text.
                            var message = `object`.get("message")?.asString

                            if (message == null || message.isEmpty()) message = "注册成功！"

                            showDialog(message, 2)
                        } else {
                            responseError(`object`)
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

    // Same flow as registerPost, but posts to "updateUser" with its own progress and default
    // texts.
    private fun xgPost(map: HashMap<String, Any>) {
        showDialog("正在修改中，请稍后...")

        NetUtil.netPost("updateUser", map, object : StringCallback() {
            override fun onNext(responseString: String) {
                val parser = JsonParser()
                try {
                    val `object` = parser.parse(responseString) as JsonObject
                    if (!`object`.isJsonNull) {
                        val isSuccess = `object`.get("success").asBoolean
                        if (isSuccess) {
                            var message = `object`.get("message")?.asString

                            if (message == null || message.isEmpty()) message = "修改成功！"

                            showDialog(message, 2)
                        } else {
                            responseError(`object`)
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

    // Acts only on this request code with data. Because the selector is opened with images
    // preselected, its result is the full local choice and replaces images. Example: one stored
    // plus two picked makes three and starts the upload; one plus one rebuilds the strip instead.
    // A total of zero leaves the strip as it is.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == rCode && data != null) {
            images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT)
            val size = imageswl.size + images.size
            if (size > 0) {
                if (size == 3) {
                    uploadImage()
                } else {
                    // Clears the strip before rebuilding so that old tiles and the old add tile
                    // are not duplicated; the order is stored tiles, then local tiles, then the
                    // add tile.
                    tu_layout.removeAllViews()
                    var index = 0
                    for (p in imageswl) {
                        // Finds each stored image's name and path by position, which relies on
                        // picNames and picPaths listing stored entries first, in imageswl order.
                        addTuwlView(p, picNames.split(",")[index], picPaths.split(",")[index])
                        index++
                    }
                    for (p in images) {
                        addTuView(p)
                    }
                    addTuAddView()
                }
            }
        }
    }

    // Sends every path in images in one request to "uploadPic"; the reply carries comma-joined
    // "picNames" and "picPaths" strings.
    private fun uploadImage() {
        showDialog("正在上传证件照，请稍后...")

        NetUtil.uploadFilePost("uploadPic", images, object : StringCallback() {
            override fun onNext(responseString: String) {
                val parser = JsonParser()
                try {
                    val `object` = parser.parse(responseString) as JsonObject
                    if (!`object`.isJsonNull) {
                        val isSuccess = `object`.get("success").asBoolean
                        if (isSuccess) {
                            // Names and paths returned by the upload are appended to the entries of
                            // the stored images. The whole local selection is uploaded each time,
                            // so the entries of an earlier upload are dropped first.
                            picNames = picNames.split(",").take(imageswl.size).joinToString(",")
                            picPaths = picPaths.split(",").take(imageswl.size).joinToString(",")
                            // Example: picNames "a" with one stored image and a reply of "x,y"
                            // gives "a,x,y".
                            val picNames2 = `object`.get("picNames").asString.split(",")
                            for (p in picNames2) {
                                if (picNames.length > 0) picNames += ","
                                picNames += p
                            }
                            val picPaths2 = `object`.get("picPaths").asString.split(",")
                            for (p in picPaths2) {
                                if (picPaths.length > 0) picPaths += ","
                                picPaths += p
                            }
                            // No add tile is appended after this rebuild, because the upload only
                            // runs when the strip holds three images.
                            tu_layout.removeAllViews()
                            var index = 0
                            for (p in imageswl) {
                                addTuwlView(p, picNames.split(",")[index], picPaths.split(",")[index])
                                index++
                            }
                            for (p in images) {
                                addTuView(p)
                            }
                        } else {
                            // On failure the progress dialog is dismissed before responseError
                            // handles the reply.
                            dismissDialog()
                            responseError(`object`)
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

    // Builds a tile for a local image. Its delete button removes the tile and drops the path from
    // images, which is the list the next selector opening preselects.
    private fun addTuView(path: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val img = view.findViewById<ImageView>(R.id.register_image)
        val del = view.findViewById<Button>(R.id.register_image_del)
        Glide.with(this).load(path).into(img)
        del.setOnClickListener(View.OnClickListener {
            tu_layout.removeView(view)
            // The count is taken before images shrinks, so a total of 3 means the strip was full
            // with no add tile, and one is restored.
            if (images.size + imageswl.size == 3) addTuAddView()
            images.remove(path)
        })
        tu_layout.addView(view)
    }

    // value is the display address; name and path are this image's entries in picNames and
    // picPaths, removed when the tile is deleted.
    private fun addTuwlView(value: String, name: String, path: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val img = view.findViewById<ImageView>(R.id.register_image)
        val del = view.findViewById<Button>(R.id.register_image_del)
        Glide.with(this).load(value).into(img)
        del.setOnClickListener(View.OnClickListener {
            tu_layout.removeView(view)
            if (images.size + imageswl.size == 3) addTuAddView()
            // Removes the first entry equal to value from imageswl.
            imageswl.remove(value)
            // Removes only the first entry equal to name: "a,b,c" without "b" becomes "a,c", and
            // "ab,b" without "b" becomes "ab". A leading or trailing comma is trimmed below.
            picNames = picNames.split(",").toMutableList().apply { remove(name) }.joinToString(",")
            if (picNames.startsWith(",")) picNames = picNames.substring(1, picNames.length)
            if (picNames.endsWith(",")) picNames = picNames.substring(0, picNames.length - 1)
            // Like picNames, picPaths drops only the first exact match: "p1,p2,p1" without p1
            // becomes "p2,p1".
            val paths = picPaths.split(",")
            // picPaths is rebuilt by copying every entry except the first one equal to path, which
            // isDel marks as already skipped.
            picPaths = ""
            var isDel = true
            for (p in paths) {
                if (p == path && isDel) {
                    isDel = false
                } else {
                    if (picPaths.length > 0) picPaths += ","
                    picPaths += p
                }
            }


            // Each deleted stored image frees one more slot for the selector.
            maxSelectCount += 1

        })
        tu_layout.addView(view)
    }

    // Appends the add tile. Its button opens the multi-select picker with camera, limited to
    // maxSelectCount and with images preselected, and returns the result to onActivityResult under
    // rCode.
    private fun addTuAddView() {
        val view = LayoutInflater.from(this).inflate(R.layout.register_image2, null) as LinearLayout
        val add = view.findViewById<Button>(R.id.register_add)
        add.setOnClickListener(View.OnClickListener {
            ImageSelector.builder()
                    .useCamera(true) // 设置是否使用拍照
                    .setSingle(false)  //设置是否单选
                    .setMaxSelectCount(maxSelectCount) // 图片的最大选择数量
                    .setSelected(images) // 把已选的图片传入默认选中。
                    .start(this, rCode) // 打开相册
        })
        tu_layout.addView(view)
    }

}
