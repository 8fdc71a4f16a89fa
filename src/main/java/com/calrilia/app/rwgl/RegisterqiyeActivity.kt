/*
 * Registers a company in three steps. register checks six text fields and requires at least three
 * chosen pictures. uploadImage then sends the pictures. Only when the upload succeeds does
 * registerPost send the form, carrying the picNames and picPaths returned by the upload. The
 * images list is shared by the picker result handler, each picture's delete button, the count
 * check and the upload. The tu_layout grid shows one tile per picture, plus an add tile while
 * fewer than four pictures are held.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.StringUtil

class RegisterqiyeActivity : BaseActivity() {

    /**
     * Request code that links the picker launch in addTuAddView to its result in onActivityResult.
     */
    private val rCode = 1001
    /**
     * Holds the chosen file paths. Each picker result replaces the whole list, and delete buttons
     * remove entries from it.
     */
    private var images = ArrayList<String>()
    /**
     * Starts empty and is set from the upload reply, so the map built in register holds empty
     * strings until uploadImage overwrites them.
     */
    private var picNames = ""
    private var picPaths = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registerqiye)

        init()
    }

    private fun init(){
        // The grid starts with only the add tile.
        addTuAddView()
        findViewById<Button>(R.id.register_btn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                register()
            }
        })
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private fun register(){
        val orgName = findViewById<EditText>(R.id.register_dwmc_et).text.toString()
        if(orgName.isEmpty()){
            showDialog(getString(R.string.register_dwmc_null), 0)
            return
        }
        val zcdz = findViewById<EditText>(R.id.register_zcdz_et).text.toString()
        if(zcdz.isEmpty()){
            showDialog(getString(R.string.register_zcdz_null), 0)
            return
        }
        val zczj = findViewById<EditText>(R.id.register_zczj_et).text.toString()
        if(zczj.isEmpty()){
            showDialog(getString(R.string.register_zczj_null), 0)
            return
        }
        val fr = findViewById<EditText>(R.id.register_fr_et).text.toString()
        if(fr.isEmpty()){
            showDialog(getString(R.string.register_fr_null), 0)
            return
        }
        val gscz = findViewById<EditText>(R.id.register_gscz_et).text.toString()
        if(gscz.isEmpty()||!StringUtil.isCz(gscz)){
            showDialog(getString(R.string.register_gscz_null), 0)
            return
        }
        val gsdh = findViewById<EditText>(R.id.register_gsdh_et).text.toString()
        if(gsdh.isEmpty()||!StringUtil.isDh(gsdh)){
            showDialog(getString(R.string.register_gsdh_null), 0)
            return
        }
        // Example: with two pictures chosen, submission stops here before any network call.
        if(images.size < 3){
            showDialog(getString(R.string.register_gstssctp), 0)
            return
        }
        val map = HashMap<String, Any>()
        map.put("orgName", orgName)
        // The ext keys do not follow field order: fax goes in ext3, phone in ext4, and the fr
        // field in ext5.
        map.put("ext1", zcdz)
        map.put("ext2", zczj)
        map.put("ext5", fr)
        map.put("ext3", gscz)
        map.put("ext4", gsdh)
        map.put("picNames", picNames)
        map.put("picPaths", picPaths)

        // Registration is not posted here; uploadImage calls registerPost once the upload
        // succeeds.
        uploadImage(map)
    }

    private fun registerPost(map: HashMap<String, Any>){
        showDialog("正在注册中，请稍后...")
        NetUtil.netPost("registerQiye", map, object: StringCallback(){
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
                    val root = parser.parse(json) as JsonObject
                    if (!root.isJsonNull) {
                        val success = root.get("success")
                        if (success.asBoolean) {
                            // The safe call lets a missing message fall back to the default text
                            // instead of failing.
                            var message = root.get("message")?.asString
                            if(message == null || message.isEmpty()) message = "注册成功！"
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for rCode are handled, and resultCode is not checked. A null intent leaves
        // the list and the grid unchanged.
        if(requestCode == rCode){
            if (data != null) {
                images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT)
                // If the returned list is empty, the grid is not rebuilt, though images now holds
                // that empty list.
                if(images.size > 0){
                    findViewById<GridLayout>(R.id.tu_layout).removeAllViews()
                    for(image in images){
                        addTuView(image)
                    }
                    // Example: three pictures give three tiles plus the add tile; four pictures
                    // give four tiles and no add tile.
                    if(images.size < 4) addTuAddView()
                }
            }
        }
    }

    private fun uploadImage(map: HashMap<String, Any>){
        showDialog("正在上传证件照，请稍后...")
        // Sends every path in images; a success reply must carry picNames and picPaths strings for
        // the registration step.
        NetUtil.uploadFilePost("uploadPic", images, object: StringCallback(){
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
                    val root = parser.parse(json) as JsonObject
                    if (!root.isJsonNull) {
                        val success = root.get("success")
                        if (success.asBoolean) {
                            picNames = root.get("picNames").asString
                            picPaths = root.get("picPaths").asString
                            // send the names and paths returned by the upload with the registration
                            map.put("picNames", picNames)
                            map.put("picPaths", picPaths)
                            // registerPost replaces the upload progress dialog with its own.
                            registerPost(map)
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

    private fun addTuView(path: String){
        // Inflated without a parent, so the GridLayout supplies layout params when the tile is
        // added.
        val registerImageView = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        val registerImage = registerImageView.findViewById<ImageView>(R.id.register_image)
        val registerImageDel = registerImageView.findViewById<Button>(R.id.register_image_del)
        Glide.with(this).load(path).into(registerImage)
        registerImageDel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<GridLayout>(R.id.tu_layout).removeView(registerImageView)
                // The count is checked before the path is removed. At four pictures no add tile
                // exists, so one is appended as the list drops to three.
                if(images.size == 4) addTuAddView()
                images.remove(path)
            }
        })
        findViewById<GridLayout>(R.id.tu_layout).addView(registerImageView)
    }

    private fun addTuAddView(){
        val registerAddView = LayoutInflater.from(this).inflate(R.layout.register_image2, null) as LinearLayout
        registerAddView.findViewById<Button>(R.id.register_add).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Opens the picker with camera and multi-select, capped at four, and preselects
                // the current paths. Its result therefore replaces the whole list instead of
                // adding to it.
                ImageSelector.builder()
                    .useCamera(true)
                    .setSingle(false)
                    .setMaxSelectCount(4)
                    .setSelected(images)
                    .start(this@RegisterqiyeActivity, rCode)
            }
        })
        findViewById<GridLayout>(R.id.tu_layout).addView(registerAddView)
    }
}
