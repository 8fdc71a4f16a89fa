/*
 * Shows the user's task applications as a paged list fetched from the "ApplyRwList" endpoint, five
 * items per request. Setup wires the back and show-more buttons and loads the first page. Each
 * show-more click raises the page before posting, and a failed request lowers it again. A
 * successful response clears the container only for page 1, then appends one inflated row per item
 * through addMyrwView. Tapping a row opens RwimageActivity with taskId and receiverId only when
 * the item is flagged for proof display and its states allow it; otherwise a dialog explains why.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil

class MytaskActivity : BaseActivity() {
    /**
     * Current 1-based page sent with each request. The show-more handler increments it before
     * posting and onError decrements it, so it stays on the last page that loaded.
     */
    private var page = 1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mytask)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        //查看更多
        findViewById<TextView>(R.id.task_show_more_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                page++
                myrwPost()
            }
        })
        myrwPost()
    }


    private fun myrwPost() {
        val map = HashMap<String, Any>()
        // A null token is replaced with an empty string, so the request map always carries a
        // tokenId entry.
        if (Consts.token == null) {
            Consts.token = ""
        }
        map.put("tokenId", Consts.token)
        map.put("page", page)
        // This size must match the fewer-than-5 check below. A full page of exactly 5 keeps the
        // show-more label, and the next click returns an empty list, which then switches the label
        // to the no-more text.
        map.put("pagesize", 5)
        showDialog()
        NetUtil.netPost("ApplyRwList", map, object : StringCallback() {
            override fun onStart() {
            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onNext(s: String) {
                val parser = JsonParser()
                try {
                    // A response that is not a JSON object, or one missing an expected field,
                    // throws here or below and lands in the catch, leaving the list unchanged.
                    val obj = parser.parse(s) as JsonObject
                    if (obj.isJsonNull()) {
                        return
                    }
                    if (obj.get("success").asBoolean) {
                        // Only the first page clears earlier rows; later pages append to what is
                        // already shown.
                        if (page == 1) {
                            findViewById<LinearLayout>(R.id.task_myrw_layout).removeAllViews()
                        }
                        val list: JsonArray? = obj.get("rwTaskApplyList").asJsonArray
                        if (list != null && list.size() > 0) {

                            for (i in 0 until list.size()) {
                                addMyrwView(list.get(i).asJsonObject)
                            }

                            if (list.size() < 5)
                                findViewById<TextView>(R.id.task_show_more_tv).setText("没有更多了...")
                            else
                                findViewById<TextView>(R.id.task_show_more_tv).setText("查看更多\n∨")
                        } else {
                            findViewById<TextView>(R.id.task_show_more_tv).setText("没有更多了...")
                        }

                    } else {
                        // Responses with success false are handed to responseError instead of
                        // touching the list.
                        responseError(obj)
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            override fun onError(e: Throwable) {
                // Rolls the page back, so the next show-more click asks for the same page again.
                // For example, if page 3 fails, page returns to 2 and the next click requests 3.
                page--
            }

        })

    }

    private fun addMyrwView(data: JsonObject) {
        val layout = LayoutInflater.from(this@MytaskActivity).inflate(R.layout.layout_rw, null) as LinearLayout
        val taskName: TextView = layout.findViewById<TextView>(R.id.home_rw_taskName)
        taskName.setText(data.get("taskName").asString)
        val taskNo: TextView = layout.findViewById<TextView>(R.id.home_rw_taskNo)
        taskNo.setText(data.get("taskNo").asString)
        val catalogName: TextView = layout.findViewById<TextView>(R.id.home_rw_catalogName)
        catalogName.setText(data.get("catalogName").asString)
        val taskState: TextView = layout.findViewById<TextView>(R.id.home_rw_taskState)
        val state: String = data.get("status").asString
        taskState.setText(state)
        // Only an exact match with the approved status string colours the state green; every other
        // status is red.
        if (state == "已审批通过") {
            taskState.setTextColor(resources.getColor(R.color.green))
        } else {
            taskState.setTextColor(resources.getColor(R.color.red))
        }
        // A flag value of 1 marks the task name red, and it is the only value that lets a row
        // click go beyond the no-proof-needed dialog.
        val isZhanshi: Int = data.get("isTaskZhanshi").asInt
        if (isZhanshi == 1) {
            taskName.setTextColor(resources.getColor(R.color.red))
        }
        //只有开启展示任务证明才跳转页面
        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isZhanshi == 1) {
                    // Checks run in order: the proof flag first, then the pending-approval status,
                    // then taskState. taskState is a separate field from status, and the local
                    // variable shadows the outer state.
                    if (state == "待审批") {
                        showDialog("您的申请还未通过审批,请通过审批后上传任务证明!", 0)
                    } else {
                        var state = data.get("taskState").asString
                        if (state == "发布中" || state == "审核任务人员未通过" || state == "待任务重复处理") {
                            var taskId = data.get("taskId").asString
                            var receiverId = data.get("receiverId").asString

                            val intent = Intent(this@MytaskActivity, RwimageActivity::class.java)
                            intent.putExtra("taskId", taskId)
                            intent.putExtra("receiverId", receiverId)
                            startActivity(intent)
                        } else {
                            showDialog("此流程节点不允许上传或者修改任务证明", 0)
                        }
                    }
                } else {
                    showDialog("此任务不需要上传任务证明", 0)
                }
            }
        })
        // Rows are added at the end of the container, so successive pages accumulate in request
        // order.
        findViewById<LinearLayout>(R.id.task_myrw_layout).addView(layout)

    }

}
