/*
 * Lists past records from "getFaPiao" five at a time, and lets the user open one or start a new
 * request. init loads the first page at once. Each tap on fp_show_more_tv advances page and calls
 * fpPost again, which adds one row per returned item through addView and then updates the tap
 * text. A row opens FpxqActivity with its id, and sqfp_in_tv opens PtfpsqActivity.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil

class FpActivity : BaseActivity() {
    /**
     * page starts at 1 and grows with each tap; a failed request takes it back. Each load appends
     * rows to fp_layout without clearing it, so earlier pages stay on screen.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fp)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.title_back_tv).setOnClickListener { finish() }
        findViewById<TextView>(R.id.fp_show_more_tv).setOnClickListener {
            // page is raised before fpPost reads it, so the first tap asks for page 2.
            page++
            fpPost()
        }

        findViewById<TextView>(R.id.sqfp_in_tv).setOnClickListener {
            val intent = Intent(this, PtfpsqActivity::class.java)
            startActivity(intent)
        }

        fpPost()
    }

    // 历史发票信息
    private fun fpPost() {
        val map = HashMap<String, Any>()
        if (Consts.token == null)
            Consts.token = ""
        map["tokenId"] = Consts.token
        map["page"] = page
        // The page size 5 also serves as the end test below: a full page keeps the more text, and
        // a shorter one marks the end of the list.
        map["size"] = 5
        showDialog()
        NetUtil.netPost("getFaPiao", map, object : StringCallback() {
            override fun onNext(response: String) {
                try {
                    val ob = JsonParser().parse(response)
                    if (ob is JsonObject && !ob.isJsonNull) {
                        var success = ob["success"]
                        if (success.asBoolean) {
                            var fpArray = ob["woFpsqList"].asJsonArray
                            if (fpArray != null && fpArray.size() > 0) {
                                var i = 0
                                var count = fpArray.size()
                                while (i < count) {
                                    addView(fpArray[i].asJsonObject)
                                    i++
                                }
                                // Example: with 12 records, pages 1 and 2 return 5 rows each and
                                // keep ckgd_more, then page 3 returns 2 and switches to no_more.
                                // An empty page adds nothing and also shows no_more.
                                if (fpArray.size() < 5) {
                                    findViewById<TextView>(R.id.fp_show_more_tv).text = getString(R.string.no_more)
                                } else {
                                    findViewById<TextView>(R.id.fp_show_more_tv).text = getString(R.string.ckgd_more)
                                }
                            } else {
                                findViewById<TextView>(R.id.fp_show_more_tv).text = getString(R.string.no_more)
                            }
                        } else {
                            responseError(ob)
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
                // Only page is restored here, so no dialog is shown and the rows already added
                // stay.
                page--
            }

        })
    }

    private fun addView(data: JsonObject) {
        // Inflated with no parent, then added to fp_layout. All five text fields must be present
        // in the item; a missing one throws inside fpPost's try, which skips the rest of that
        // page's items and the tap text update.
        val layout = LayoutInflater.from(this).inflate(R.layout.layout_fp, null) as LinearLayout
        layout.findViewById<TextView>(R.id.kpr_tv).text = data["kpr"].asString
        layout.findViewById<TextView>(R.id.fpLx_tv).text = data["fpLx"].asString
        layout.findViewById<TextView>(R.id.fpTt_tv).text = data["fpTt"].asString
        layout.findViewById<TextView>(R.id.kpmx_tv).text = data["kpmx"].asString
        layout.findViewById<TextView>(R.id.createTimeStr_tv).text = data["createTimeStr"].asString
        layout.setOnClickListener {
            val intent = Intent(this, FpxqActivity::class.java)
            // id is read when the row is tapped, not when it is built, and is passed on as a
            // string extra.
            intent.putExtra("id", data["id"].asString)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.fp_layout).addView(layout)
    }
}
