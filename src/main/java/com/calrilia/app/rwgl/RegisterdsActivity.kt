/*
 * Shows one form that either registers a new account or, when the starting intent carries the
 * boolean extra "isxg", edits the signed-in user's details, and collects three ID photos for
 * either case. In edit mode, init hides the password and phone rows, shows the sex row, and loads
 * current values and server photos through initLoadData; otherwise it only adds the add-photo
 * tile. Photos picked in the selector come back through onActivityResult, which redraws the
 * tu_layout grid and, once three photos are present in all, uploads the local ones through
 * uploadImage. Four fields carry state across these steps: imageswl holds server photo URLs,
 * images holds local picks, and picNames and picPaths are comma-joined lists whose first entries
 * match imageswl and whose remaining entries name uploaded files. register validates the form and
 * sends these lists with the other values through registerPost or xgPost.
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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.StringUtil

class RegisterdsActivity : BaseActivity() {

    /**
     * Set once in init from the intent. It decides which rows register validates, which endpoint
     * is called and which keys are sent.
     */
    private var isEdit = false
    /**
     * Local file paths last returned by the image selector. The list is replaced whole on each
     * selection, because the selector starts with these paths preselected. A local tile's delete
     * button shrinks it.
     */
    private var images = arrayListOf<String>()
    /**
     * URLs of photos already stored for the user, loaded in edit mode. Their order matches the
     * leading entries of picNames and picPaths, which onActivityResult and uploadImage read by
     * index.
     */
    private var imageswl = arrayListOf<String>()
    /**
     * Request code passed to the selector and matched in onActivityResult.
     */
    private val rCode = 1001
    /**
     * Comma-joined names sent to the server as one string. The first imageswl.size entries belong
     * to server photos, and any after them come from the last upload.
     */
    private var picNames=""
    private var picPaths=""
    /**
     * Selector limit: three minus the server photos still shown. Local picks are not subtracted,
     * because they are passed back in as preselected and so count within this limit. For example,
     * two server photos give a limit of one, and deleting one of them raises it to two.
     */
    private var maxSelectCount=3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registerds)
        init()
    }

    private fun init() {
        isEdit = intent.getBooleanExtra("isxg", false)
        var register_btn = findViewById<Button>(R.id.register_btn)
        register_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                register()
            }
        })

        var title_back_tv = findViewById<TextView>(R.id.title_back_tv)
        title_back_tv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Edit mode hides the password, confirmation and phone rows, so register must skip their
        // checks in that mode.
        if(isEdit){
            var text_title = findViewById<TextView>(R.id.text_title)
            text_title.text="修改我的信息"

            var register_mm_layout = findViewById<LinearLayout>(R.id.register_mm_layout)
            register_mm_layout.visibility=View.GONE
            var register_qrmm_layout = findViewById<LinearLayout>(R.id.register_qrmm_layout)
            register_qrmm_layout.visibility=View.GONE
            var register_sj_layout = findViewById<LinearLayout>(R.id.register_sj_layout)
            register_sj_layout.visibility=View.GONE
            var xb_layout = findViewById<LinearLayout>(R.id.xb_layout)
            xb_layout.visibility=View.VISIBLE

            var register_btn = findViewById<Button>(R.id.register_btn)
            register_btn.text="修改"


            // No add tile is added here. initLoadData adds it after the server photos so that it
            // lands after them in the grid, and only when fewer than three exist.
            initLoadData()
        }else{
            addTuAddView()
        }


    }

    /**
     * Requests the current user's details with the token and fills the form from the sysUserExt
     * object. It then rebuilds the photo state from three parallel arrays at the top level of the
     * response. A null token is stored back as an empty string before it is sent.
     */
    private fun initLoadData() {
        var postMap = HashMap<String,Any>()
        if(Consts.token==null){
            Consts.token=""
        }
        postMap.put("tokenId",Consts.token?:"")
        NetUtil.netPost("getUserUpdate",postMap, object : StringCallback() {
            override fun onStart() {
            }

            override fun onCancel() {
            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }

            override fun onNext(response: String) {
                var jsonParser = JsonParser()
                try {
                    var jsonObject = jsonParser.parse(response) as JsonObject
                    if (!jsonObject.isJsonNull) {
                        var success = jsonObject.get("success")
                        if (success.asBoolean) {
                            var sysUserExt = jsonObject.get("sysUserExt").asJsonObject
                            var register_xm_et = findViewById<EditText>(R.id.register_xm_et)
                            register_xm_et.setText(sysUserExt.get("fullname").asString)

                            var register_sj_et = findViewById<EditText>(R.id.register_sj_et)
                            register_sj_et.setText(sysUserExt.get("phone").asString)

                            var register_email_et = findViewById<EditText>(R.id.register_email_et)
                            register_email_et.setText(sysUserExt.get("email").asString)

                            var register_zjhm_et = findViewById<EditText>(R.id.register_zjhm_et)
                            register_zjhm_et.setText(sysUserExt.get("idCard").asString)

                            // The ID type text is mapped to a spinner position: the first literal
                            // gives 0, the second gives 1, and any other value falls to 2.
                            var idtypeStr = sysUserExt.get("idType").asString
                            if(idtypeStr=="身份证"){
                                findViewById<Spinner>(R.id.register_zjlx_spinner).setSelection(0, true)
                            }else if(idtypeStr=="护照军官证"){
                                findViewById<Spinner>(R.id.register_zjlx_spinner).setSelection(1, true)
                            }else{
                                findViewById<Spinner>(R.id.register_zjlx_spinner).setSelection(2, true)
                            }

                            // Only "1" and "0" check a button. Any other value leaves the group
                            // unchecked, which register then rejects in edit mode.
                            var sexStr = sysUserExt.get("sex").asString
                            if(sexStr=="1"){
                                findViewById<RadioGroup>(R.id.xb_rg).check(R.id.xb_rb_man)
                            }else if(sexStr=="0"){
                                findViewById<RadioGroup>(R.id.xb_rg).check(R.id.xb_rb_woman)
                            }


                            // This local picPaths shadows the field of the same name, so the field
                            // is reached below through this@RegisterdsActivity.
                            var picPaths = jsonObject.get("picPaths").asJsonArray
                            var picNameList = jsonObject.get("picNameList").asJsonArray
                            var picPathList = jsonObject.get("picPathList").asJsonArray
                            if(picPaths!=null&&picPaths.size()>0){
                                // picNameList and picPathList are read at the same index as
                                // picPaths, so the three arrays are expected to be equally long.
                                // An index past a shorter array throws and ends in the catch
                                // below.
                                for((index,v) in picPaths.withIndex()){
                                    imageswl.add(v.asString)
                                    addTuwlView(imageswl[index],picNameList[index].asString,picPathList[index].asString)
                                }
                                // With three server photos no add tile is shown and the limit
                                // becomes zero. With one photo, the add tile follows it and the
                                // limit is two.
                                if(picPaths.size()<3){
                                    addTuAddView()
                                }
                                maxSelectCount=3-picPaths.size()
                            }else{
                                // An empty photo array gets only the add tile, and the limit stays
                                // at three.
                                addTuAddView()
                            }
                            // Both field strings are built by appending to what they already hold,
                            // so they must start empty. That holds for the single call from init.
                            if(picNameList!=null&&picNameList.size()>0){
                                for(v in picNameList){
                                    if(picNames.length>0){
                                        picNames+=","
                                    }
                                    picNames+=v.asString
                                }
                            }
                            if(picPathList!=null&&picPathList.size()>0){
                                for(v in picPathList){
                                    if(this@RegisterdsActivity.picPaths.length>0){
                                        this@RegisterdsActivity.picPaths+=","
                                    }
                                    this@RegisterdsActivity.picPaths+=v.asString
                                }
                            }


                        } else {
                            responseError(jsonObject)
                        }

                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

        })
    }

    /**
     * Validates the form in a fixed order and stops at the first failure with a dialog. Only when
     * every check passes does it build the request for the current mode.
     */
    private fun register() {
        var register_xm_et = findViewById<EditText>(R.id.register_xm_et)
        var register_xmStr = register_xm_et.text.toString()
        if(register_xmStr.length==0){
            showDialog(getString(R.string.register_xm_null),0)
            return
        }

        var register_sj_et = findViewById<EditText>(R.id.register_sj_et)
        var register_sjStr = register_sj_et.text.toString()

        var register_mm_et = findViewById<EditText>(R.id.register_mm_et)
        var register_mmStr = register_mm_et.text.toString()

        var register_qrmm_et = findViewById<EditText>(R.id.register_qrmm_et)
        var register_qrmmStr = register_qrmm_et.text.toString()
        // Phone, password and confirmation are checked only when registering, since their rows are
        // hidden in edit mode. The confirmation must equal the password exactly.
        if(!isEdit){
            if(register_sjStr.length==0||!StringUtil.isTelPhoneNumber(register_sjStr)){
                showDialog(getString(R.string.register_sj_null),0)
                return
            }
            if (register_mmStr.length==0||!StringUtil.isPassword(register_mmStr)){
                showDialog(getString(R.string.register_mm_null),0)
                return
            }
            if (register_qrmmStr.length==0||!register_mmStr.equals(register_qrmmStr)){
                showDialog(getString(R.string.register_qrmm_null),0)
                return
            }
        }else{
            // In edit mode a sex must be chosen instead. Every child of xb_rg is cast to
            // RadioButton, so the group must contain only radio buttons.
            var checked=false
            var xb_reg=findViewById<RadioGroup>(R.id.xb_rg).childCount
            for(i in 0 until xb_reg){
                var radioButton=findViewById<RadioGroup>(R.id.xb_rg).getChildAt(i) as RadioButton
                if(radioButton.isChecked){
                    checked=true
                }
            }

            if(!checked){
                showDialog("请选择性别！",0)
                return
            }
        }

        var register_email_et = findViewById<EditText>(R.id.register_email_et)
        var register_emailStr = register_email_et.text.toString()
        if(register_emailStr.length==0||!StringUtil.isEmail(register_emailStr)){
            showDialog(getString(R.string.register_email_null),0)
            return
        }

        var zjlx_gs=findViewById<Spinner>(R.id.register_zjlx_spinner).selectedItem.toString()

        var register_zjhm_et = findViewById<EditText>(R.id.register_zjhm_et)
        var register_zjhmStr = register_zjhm_et.text.toString()

        // The ID number is validated only for the type whose literal maps to spinner position 0.
        // For the other types, any value, even an empty one, is sent.
        if(zjlx_gs=="身份证"){
            if(register_zjhmStr.length==0||!StringUtil.isSfzhm(register_zjhmStr)){
                showDialog(getString(R.string.register_zjhm_null),0)
                return
            }
        }
        // At least three photos are required, counting server ones and local picks together. For
        // example, one server photo and two local picks pass.
        if(imageswl.size+images.size<3){
            showDialog(getString(R.string.register_zp_null),0)
            return
        }

        // A new account sends phone and both passwords, plus fixed type and isWxxcx values. The
        // edit request sends the token and sex instead and leaves out phone and passwords.
        if(!isEdit){
            var postMap = HashMap<String,Any>()
            postMap.put("fullname",register_xmStr)
            postMap.put("phone",register_sjStr)
            postMap.put("password",register_mmStr)
            postMap.put("password2",register_qrmmStr)
            postMap.put("email",register_emailStr)
            postMap.put("idType",zjlx_gs)
            postMap.put("idCard",register_zjhmStr)
            postMap.put("picNames",picNames)
            postMap.put("picPaths",picPaths)
            postMap.put("type","dianshang")
            postMap.put("isWxxcx",false)

            registerPost(postMap)

        }else{
            var postMap = HashMap<String,Any>()
            if(Consts.token==null){
                Consts.token=""
            }
            postMap.put("tokenId",Consts.token?:"")
            postMap.put("fullname",register_xmStr)
            postMap.put("email",register_emailStr)
            postMap.put("idType",zjlx_gs)
            postMap.put("idCard",register_zjhmStr)
            postMap.put("picNames",picNames)
            postMap.put("picPaths",picPaths)
            // The sex is sent as 1 when the checked button's text equals the literal compared
            // here, and 0 otherwise. The earlier check guarantees that one button is checked.
            var xb_reg=findViewById<RadioGroup>(R.id.xb_rg).childCount
            for(i in 0 until xb_reg){
                var radioButton=findViewById<RadioGroup>(R.id.xb_rg).getChildAt(i) as RadioButton
                if(radioButton.isChecked){
                    if(radioButton.text=="男"){
                        postMap.put("sex",1)
                    }else{
                        postMap.put("sex",0)
                    }
                }
            }
            xgPost(postMap)
        }



    }

    /**
     * Shows a progress dialog and posts to "register". On success it shows the server message, or
     * a fixed default when the message is missing or empty, passing 2 to showDialog. A false
     * success goes to responseError.
     */
    private fun registerPost(postMap:HashMap<String,Any>) {
        showDialog("正在注册中，请稍后...")
        NetUtil.netPost("register", postMap, object : StringCallback() {
            override fun onStart() {
            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }

            override fun onNext(response: String) {
                var jsonParser = JsonParser()
                try {
                    var jsonObject = jsonParser.parse(response) as JsonObject
                    if (!jsonObject.isJsonNull) {
                        var success = jsonObject.get("success")
                        if (success.asBoolean) {
                            var messageStr = jsonObject.get("message")?.asString

                            if (messageStr == null || messageStr.length == 0)
                                messageStr = "注册成功！"

                            showDialog(messageStr, 2)
                        } else {
                            responseError(jsonObject)
                        }

                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

        })
    }

    /**
     * Same flow as registerPost, but against "updateUser" with its own progress text and default
     * success message.
     */
    private fun xgPost(postMap:HashMap<String,Any>){
        showDialog("正在修改中，请稍后...")
        NetUtil.netPost("updateUser", postMap, object : StringCallback() {
            override fun onStart() {
            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }

            override fun onNext(response: String) {
                var jsonParser = JsonParser()
                try {
                    var jsonObject = jsonParser.parse(response) as JsonObject
                    if (!jsonObject.isJsonNull) {
                        var success = jsonObject.get("success")
                        if (success.asBoolean) {
                            var messageStr = jsonObject.get("message")?.asString

                            if (messageStr == null || messageStr.length == 0)
                                messageStr = "修改成功！"

                            showDialog(messageStr, 2)
                        } else {
                            responseError(jsonObject)
                        }

                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

        })
    }

    /**
     * Takes the selector's full current selection as images. The result code is not checked, so
     * any non-null data under rCode is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==rCode&&data!=null){
            images=data.getStringArrayListExtra(ImageSelector.SELECT_RESULT)
            var sl=imageswl.size+images.size
            // With three photos in total, the upload starts and the grid is redrawn only after it
            // succeeds. With one or two, the grid is rebuilt at once as server tiles, then local
            // tiles, then the add tile; for example, one server photo and one pick give two tiles
            // and the add tile. A total of zero leaves the grid untouched.
            if(sl>0){
                if(sl==3){
                    uploadImage()
                }else{
                    findViewById<GridLayout>(R.id.tu_layout).removeAllViews()
                    // Each server tile takes its name and path from the same index of the
                    // comma-joined fields, which relies on server entries forming the prefix.
                    for((index,value) in imageswl.withIndex()){
                        addTuwlView(imageswl[index]
                                ,picNames.split(",")[index]
                                ,picPaths.split(",")[index])
                    }
                    for(value in images){
                        addTuView(value)
                    }
                    addTuAddView()
                }

            }
        }
    }

    /**
     * Uploads every path in images under "uploadPic". On success it rewrites picNames and picPaths
     * and redraws the grid without an add tile, because the total is three whenever this runs.
     */
    private fun uploadImage() {
        showDialog("正在上传证件照，请稍后...")
        NetUtil.uploadFilePost("uploadPic",images, object : StringCallback() {
            override fun onStart() {

            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }

            override fun onNext(response: String) {
                var jsonParser = JsonParser()
                try {
                    var jsonObject = jsonParser.parse(response) as JsonObject
                    if (!jsonObject.isJsonNull) {
                        var success = jsonObject.get("success")
                        if (success.asBoolean) {
                            // New names and paths are appended after the server ones with the same
                            // comma join, which keeps both strings in step with the tiles. All of
                            // images is uploaded each time, so an earlier upload's entries go first.
                            picNames=picNames.split(",").take(imageswl.size).joinToString(",")
                            picPaths=picPaths.split(",").take(imageswl.size).joinToString(",")
                            // Example: one server photo with picNames "s1,u1" left from an earlier
                            // upload is cut to "s1", and a reply of "n1,n2" then makes it
                            // "s1,n1,n2". With no server photos, take(0) yields an empty string,
                            // so the reply becomes the whole list.
                            var picNamesStr=jsonObject.get("picNames").asString.split(",")

                            for((index,v) in picNamesStr.withIndex()){
                                if(picNames.length>0)
                                    picNames+=","
                                picNames+=v
                            }

                            var picPathsStr=jsonObject.get("picPaths").asString.split(",")

                            for((index,v) in picPathsStr.withIndex()){
                                if(picPaths.length>0)
                                    picPaths+=","
                                picPaths+=v
                            }

                            // Server tiles are redrawn first and local tiles after them, matching
                            // the order of the joined fields.
                            findViewById<GridLayout>(R.id.tu_layout).removeAllViews()
                            for((index,value) in imageswl.withIndex()){
                                addTuwlView(imageswl[index],picNames.split(",")[index],picPaths.split(",")[index])
                            }
                            for(value in images){
                                addTuView(value)
                            }

                        } else {
                            responseError(jsonObject)
                        }

                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

        })
    }

    /**
     * Adds a tile for a local pick. Its delete button removes the tile and the path from images,
     * but leaves picNames and picPaths as they are; the next successful upload trims them back to
     * the server prefix.
     */
    private fun addTuView(pathStr:String){
        var layout = LayoutInflater.from(this@RegisterdsActivity).inflate(R.layout.register_image, null) as RelativeLayout
        var imageView=layout.findViewById<ImageView>(R.id.register_image)
        var imagedelBtn=layout.findViewById<Button>(R.id.register_image_del)
        Glide.with(this@RegisterdsActivity).load(pathStr).into(imageView)
        imagedelBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<GridLayout>(R.id.tu_layout).removeView(layout)
                // This is checked before images shrinks. A total of three means no add tile is in
                // the grid, so one is appended now that a slot is free.
                if(images.size+imageswl.size==3){
                    addTuAddView()
                }
                images.remove(pathStr)
            }
        })
        findViewById<GridLayout>(R.id.tu_layout).addView(layout)
    }

    /**
     * Adds a tile for a server photo and keeps its name and path, so its delete button can remove
     * them from the joined fields.
     */
    private fun addTuwlView(pathStr:String,pathAName:String,pathAPath:String){
        var layout = LayoutInflater.from(this@RegisterdsActivity).inflate(R.layout.register_image, null) as RelativeLayout
        var imageView=layout.findViewById<ImageView>(R.id.register_image)
        var imagedelBtn=layout.findViewById<Button>(R.id.register_image_del)
        Glide.with(this@RegisterdsActivity).load(pathStr).into(imageView)
        imagedelBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<GridLayout>(R.id.tu_layout).removeView(layout)
                // Same check as for local tiles: a full grid has no add tile, so one is restored
                // before the counts drop.
                if(images.size+imageswl.size==3){
                    addTuAddView()
                }
                imageswl.remove(pathStr)
                // Removes only the first entry equal to the name, then trims the ends. For example,
                // "a,b,c" without "b" becomes "a,c", and "ab,b" without "b" becomes "ab".
                picNames=picNames.split(",").toMutableList().apply { remove(pathAName) }.joinToString(",")
                if(picNames.startsWith(",")){
                    picNames=picNames.substring(1,picNames.length)
                }
                if(picNames.endsWith(",")){
                    picNames=picNames.substring(0,picNames.length-1)
                }
                // drop only the first matching path
                var pathsStr=picPaths.split(",")
                // start stays true only until the first match, so later equal paths are kept. For
                // example, "p1,p2,p2" without "p2" becomes "p1,p2".
                var start=true
                picPaths=""
                for(value in pathsStr){
                    if(value==pathAPath&&start){
                        start=false
                    }else{
                        if(picPaths.length>0)
                            picPaths+=","
                        picPaths+=value
                    }
                }
                // A freed server slot raises the selector limit by one. Deleting a local tile does
                // not, because local picks are counted within the limit.
                maxSelectCount=maxSelectCount+1
            }
        })
        findViewById<GridLayout>(R.id.tu_layout).addView(layout)
    }

    /**
     * Appends the add tile at the end of the grid. Its button opens the selector with camera and
     * multiple choice, capped at maxSelectCount and preselecting images, so the result replaces
     * the whole local selection in onActivityResult.
     */
    private fun addTuAddView(){
        var layout = LayoutInflater.from(this@RegisterdsActivity).inflate(R.layout.register_image2, null) as LinearLayout
        var addBtn=layout.findViewById<Button>(R.id.register_add)
        addBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                ImageSelector.builder()
                        .useCamera(true) // 设置是否使用拍照
                        .setSingle(false)  //设置是否单选
                        .setMaxSelectCount(maxSelectCount) // 图片的最大选择数量
                        .setSelected(images) // 把已选的图片传入默认选中。
                        .start(this@RegisterdsActivity, rCode) // 打开相册
            }
        })
        findViewById<GridLayout>(R.id.tu_layout).addView(layout)
    }
}
