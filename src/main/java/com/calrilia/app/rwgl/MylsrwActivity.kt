/*
 * Shows a paged list of tasks for the current token, five per request, and appends each page's
 * rows to one layout. lsrwPost is the single fetch path: the initial load requests page 1, and
 * each tap on the show-more text increments page before calling it again. A page-1 response clears
 * the layout first, and the show-more label switches to an end message when a page returns fewer
 * than five items.
 */
package com.calrilia.app.rwgl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil

import java.util.HashMap

class MylsrwActivity : BaseActivity() {

    /**
     * Next page to request. It is incremented before a show-more fetch and rolled back in onError
     * so the same page is requested on the next tap.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mylsrw)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener { finish() }
        findViewById<TextView>(R.id.lstask_show_more_tv).setOnClickListener { page++
            lsrwPost()}
        lsrwPost()
    }

    private fun lsrwPost() {
        val map = HashMap<String, Any?>()
        // A null token is replaced by an empty string, so tokenId is never null in the request.
        if (Consts.token == null) {
            Consts.token = ""
        }
        map["tokenId"] = Consts.token
        map["page"] = page
        // The page size of 5 is also the threshold used below to detect the last page.
        map["pagesize"] = 5
        map["search_paymented"] = "是"
        showDialog()
        NetUtil.netPost("YiJiedanAndLishiRwList", map, object : StringCallback() {
            override fun onStart() {

            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {
                page--
            }

            override fun onNext(s: String) {
                val parser = JsonParser()
                try {
                    val obj = parser.parse(s) as JsonObject
                    if (!obj.isJsonNull) {
                        val success = obj["success"].asBoolean
                        if (success) {
                            if (page == 1) {
                                findViewById<LinearLayout>(R.id.task_lsrw_layout).removeAllViews()
                            }
                            val list = obj["rwTaskProcessList"].asJsonArray
                            if (list != null && list.size() > 0) {
                                for (i in 0 until list.size()) {
                                    val rw = list.get(i).asJsonObject
                                    addMyrwView(rw)
                                }
                                // A full page may have more after it, so the prompt stays; e.g. 3
                                // items means this was the last page. An exactly full last page
                                // leads to one more request that returns an empty list.
                                if (list.size() < 5) {
                                    findViewById<TextView>(R.id.lstask_show_more_tv).text = "没有更多了..."
                                } else {
                                    findViewById<TextView>(R.id.lstask_show_more_tv).text = "查看更多\n∨"
                                }
                            } else {
                                findViewById<TextView>(R.id.lstask_show_more_tv).text = "没有更多了..."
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

    private fun addMyrwView(rw: JsonObject) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_rw, null) as LinearLayout
        view.findViewById<TextView>(R.id.home_rw_taskName).text = rw["taskName"].asString
        view.findViewById<TextView>(R.id.home_rw_taskNo).text = rw["taskNo"].asString
        view.findViewById<TextView>(R.id.home_rw_catalogName).text = rw["catalogName"].asString
        // The state row of the shared row layout is hidden in this list.
        view.findViewById<LinearLayout>(R.id.home_rw_taskState_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.task_lsrw_layout).addView(view)
    }
}
