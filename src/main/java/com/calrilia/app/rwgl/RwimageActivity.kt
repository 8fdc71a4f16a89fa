/*
 * Shows the pictures attached to a task and lets the user add more and submit them. On start, the
 * taskId and receiverId extras drive a getTaksZhanshi request that fills imageswl, picNames and
 * picPaths and draws one tile per saved picture, followed by an add tile. Pictures picked in
 * ImageSelector return through onActivityResult into images, and the grid is rebuilt. Submitting
 * uploads images with uploadPic, appends the returned names and paths to the saved ones, then
 * posts the full lists with saveTaskZhanshiImg. onActivityResult reads picNames and picPaths by
 * each imageswl position, so the three are read together.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import kotlinx.android.synthetic.main.activity_rwimage.*

//查看、上传任务展示图片
class RwimageActivity : BaseActivity()  {
    // Local paths picked in ImageSelector. Each selection result replaces the whole list, and only
    // these files are sent by uploadImage.
    private var images = ArrayList<String>()
    private var imageswl = ArrayList<String>() //网络图片的url
    // Request code passed to ImageSelector.start and checked in onActivityResult.
    private val rCode = 1001
    // Comma-joined list, with "" meaning no entries; this is why every append adds a comma only
    // when the string is already non-empty.
    private var picNames = ""
    private var picPaths = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rwimage)
        init()
    }

    private fun init() {
        val taskId = intent.getStringExtra("taskId")
        val receiverId = intent.getStringExtra("receiverId")
        upimage_btn.setOnClickListener {
            upload(taskId,receiverId) //提交图片
        }
        title_back_tv.setOnClickListener {
            finish()
        }
        initLoadData(taskId, receiverId)
    }

    // Passed unchanged to setMaxSelectCount, and nothing in this class reassigns it.
    private var maxSelectCount = 0

    private fun upload(taskId: String, receiverId: String){
        val text = upimage_btn.text.toString()
        // The button text serves as the approval flag: initLoadData sets this exact text when
        // taskZhanshiState is "已通过", so a later tap only shows a message.
        if(text=="任务展示审批已通过"){
            showDialog("您的任务展示审批已通过,不可修改", 0)
        }else{
                uploadImage(taskId,receiverId)
        }
    }


    //提交附件名称和附件路径
    private fun uploadPost(taskId: String, receiverId: String) {
        // Sends the whole current name and path lists, saved and newly uploaded alike, not just
        // the new ones.
        val map = HashMap<String, Any>()
        map["picNames"] = picNames
        map["picPaths"] = picPaths
        map["taskId"] = taskId
        map["receiverId"] = receiverId
        // A null token is replaced by "" so the map always holds a String for tokenId.
        if(Consts.token==null){
            Consts.token = ""
        }
        map["tokenId"] = Consts.token
        NetUtil.netPost(
            "saveTaskZhanshiImg",
            map,
            object : StringCallback() {
                override fun onStart() {
                }

                override fun onError(e: Throwable) {
                    showDialog(getString(R.string.net_error), 0)
                }

                override fun onNext(s: String) {
                    val parser = JsonParser()
                    try {
                        val data = parser.parse(s) as JsonObject
                        if (data.isJsonNull) return
                        val success = data.get("success")
                        if (success.asBoolean) {
                            var msg = data.get("message")?.asString
                            if (msg.isNullOrEmpty()) msg="上传成功！"
                            showDialog(msg,2)
                        } else {
                            // A response whose success is false is passed to responseError.
                            responseError(data)
                        }
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }

                override fun onCancel() {
                }
            })
    }

    private fun initLoadData(taskId: String, receiverId: String) {
        val map = HashMap<String, Any>()
        if(Consts.token==null){
            Consts.token = ""
        }
        map["tokenId"] = Consts.token
        map["taskId"] = taskId
        map["receiverId"] = receiverId

        // The loading dialog opened here is dismissed in onCancel below, which also appends the
        // add tile.
        showDialog()
        NetUtil.netPost(
            "getTaksZhanshi",
            map,
            object : StringCallback() {
                override fun onStart() {
                }

                override fun onError(e: Throwable) {
                    showDialog(getString(R.string.net_error), 0)
                }

                override fun onNext(s: String) {
                    val parser = JsonParser()
                    try {
                        val data = parser.parse(s) as JsonObject
                        if (data.isJsonNull) return
                        val success = data.get("success")
                        if (success.asBoolean) {
                            // A missing field or an unexpected type throws here, and the catch
                            // drops the rest of the response.
                            val rwTaskProcess = data.get("rwTaskProcess").asJsonObject
                            var taskZhanshiState = rwTaskProcess.get("taskZhanshiState").asString
                            if(taskZhanshiState=="已通过"){
                                upimage_btn.text="任务展示审批已通过"
                            }
                            val pathArray = data.get("picPaths").asJsonArray
                            val nameArray = data.get("picNameList").asJsonArray
                            val realArray = data.get("picPathList").asJsonArray
                            if (pathArray != null && pathArray.size() > 0) {
                                // Names and real paths are read at the same index as each display
                                // URL. With pathArray [u0,u1] and picNameList [n0,n1], the tile
                                // for u1 deletes n1.
                                for((i, p) in pathArray.withIndex()){
                                    imageswl.add(p.asString)
                                    addTuwlView(imageswl[i], nameArray.get(i).asString, realArray.get(i).asString)
                                }
                            }
                            // Names are joined in order, so ["a","b"] gives "a,b"; picPathList is
                            // joined the same way below.
                            if (nameArray != null && nameArray.size() > 0) {
                                for(p in nameArray){
                                    if(picNames.length>0) picNames += ","
                                    picNames += p.asString
                                }
                            }
                            if(realArray!=null && realArray.size()>0){
                                for(p in realArray){
                                    if(picPaths.length>0) picPaths += ","
                                    picPaths += p.asString
                                }
                            }
                        } else {
                            responseError(data)
                        }
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }
                override fun onCancel() {
                    // Added after every saved tile so the add tile stays last in the grid.
                    addTuAddView()
                    dismissDialog()
                }
            })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Determine request status
        if (requestCode == rCode && data != null) {
            //获取选择器返回的数据
            images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT)

            // The grid is rebuilt from scratch: saved tiles first, then each picked image, then
            // the add tile. With 2 saved and 3 picked, tu_layout ends with 6 children. When both
            // lists are empty, the grid is left as it is.
            if(imageswl.size + images.size > 0){
                tu_layout.removeAllViews()
                for((i, p) in imageswl.withIndex()){
                    // Requires picNames and picPaths to hold at least imageswl.size entries, or
                    // the index goes out of range.
                    addTuwlView(p, picNames.split(",")[i], picPaths.split(",")[i])
                }
                for(p in images){
                    addTuView(p)
                }
                addTuAddView()
            }
        }
    }

    //将图片上传服务器，后续将【附件名称】、【附件路径】提交
    private fun uploadImage(taskId: String, receiverId: String) {
        // Dismissed in onCancel of this callback.
        showDialog()
        // Every entry of images is sent on each submit, including files already uploaded by an
        // earlier submit.
        NetUtil.uploadFilePost(
            "uploadPic",
            images,
            object : StringCallback() {
                override fun onStart() {
                }

                override fun onError(e: Throwable) {
                    showDialog(getString(R.string.net_error), 0)
                }

                override fun onNext(s: String) {
                    val parser = JsonParser()
                    try {
                        val data = parser.parse(s) as JsonObject
                        if (data.isJsonNull) return
                        val success = data.get("success")
                        if (success.asBoolean) {
                            // Uploaded names are appended after those of the saved pictures. With
                            // saved "a" and a response of "b,c", picNames becomes "a,b,c", and paths
                            // follow the same rule. images is uploaded whole each time, so the
                            // entries of an earlier upload are dropped first. The full lists are
                            // submitted only after the files upload successfully.
                            picNames = picNames.split(",").take(imageswl.size).joinToString(",")
                            picPaths = picPaths.split(",").take(imageswl.size).joinToString(",")
                            // The server returns the new names as one comma-joined string, which
                            // is split and appended entry by entry.
                            val picNames1 = data.get("picNames").asString
                            for(p in picNames1.split(",")){
                                if(picNames.length>0) picNames += ","
                                picNames += p
                            }
                            val picPaths1 = data.get("picPaths").asString
                            for(p in picPaths1.split(",")){
                                if(picPaths.length>0) picPaths += ","
                                picPaths += p
                            }
                            // The lists are posted only after a successful file upload; a failure
                            // stops before saveTaskZhanshiImg.
                            uploadPost(taskId, receiverId)
                        } else {
                            responseError(data)
                        }
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }

                override fun onCancel() {
                    dismissDialog()
                }
            }
        )
    }


    // Adds a tile for a locally picked image. Deleting it removes the tile and the first equal
    // path from images, so the next upload and the selector's preselection both leave it out.
    private fun addTuView(path: String){
        var layout = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        var image = layout.findViewById<ImageView>(R.id.register_image)
        var delete = layout.findViewById<Button>(R.id.register_image_del)
        Glide.with(this).load(path).into(image)
        delete.setOnClickListener {
            tu_layout.removeView(layout)
            images.remove(path)
        }
        tu_layout.addView(layout)
    }

    // Adds a tile for a saved picture. value is the URL shown, while name and path are the entries
    // removed from picNames and picPaths when the tile is deleted.
    private fun addTuwlView(value: String, name: String, path: String){
        var layout = LayoutInflater.from(this).inflate(R.layout.register_image, null) as RelativeLayout
        var image = layout.findViewById<ImageView>(R.id.register_image)
        var delete = layout.findViewById<Button>(R.id.register_image_del)
        Glide.with(this).load(value).into(image)
        delete.setOnClickListener {
            tu_layout.removeView(layout)
            imageswl.remove(value)
            // Only the first entry equal to name goes: removing "b" from "a,b,c" gives "a,c", and
            // from "ab,b" gives "ab".
            picNames = picNames.split(",").toMutableList().apply { remove(name) }.joinToString(",")
            // Strips one leading and one trailing comma that empty entries can leave after the
            // join.
            if(picNames.startsWith(",")) picNames=picNames.substring(1, picNames.length)
            if(picNames.endsWith(",")) picNames=picNames.substring(0, picNames.length-1)
            //只移除第一个相同的路径
            var isfirst = true
            // Removes only the first entry equal to path, keeping the others in order. For
            // "x,y,x", removing x gives "y,x".
            var paths = picPaths.split(",")
            picPaths = ""
            for(p in paths){
                // An entry is kept if it differs from path, or if the first match has already been
                // dropped.
                if((p!=path)||(!isfirst)){
                    if(picPaths.length>0) picPaths += ","
                    picPaths += p
                    continue
                }
                isfirst=false
            }
        }
        tu_layout.addView(layout)
    }

    private fun addTuAddView(){
        // The add tile opens ImageSelector with images preselected, and its result returns to
        // onActivityResult under rCode.
        var layout = LayoutInflater.from(this).inflate(R.layout.register_image2, null) as LinearLayout
        var add = layout.findViewById<Button>(R.id.register_add)
        add.setOnClickListener {
            ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(false) //设置是否单选
                .setMaxSelectCount(maxSelectCount) // 图片的最大选择数量
                .setSelected(images) // 把已选的图片传入选择器
                .start(this, rCode); // 打开相册
        }
        tu_layout.addView(layout)
    }
}
