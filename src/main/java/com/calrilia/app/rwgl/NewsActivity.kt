/*
 * Shows two tabbed fragment pages with a search box above them, and turns the screen into a paged
 * search result list when a term is entered. The button, the keyboard search action or a term
 * passed in the intent hides the tabs, shows the list and posts a search request. Matches come
 * back five at a time and are added as tappable rows. Each tap on the more link asks for the next
 * page. The shared page counter is read again when a response arrives, to decide whether earlier
 * rows are cleared. Emptying the box brings the tabs back.
 */
package com.calrilia.app.rwgl

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.fragment.TzFragment
import com.calrilia.app.rwgl.fragment.ZcFragment
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.NetUtil
import kotlinx.android.synthetic.main.activity_news.*

class NewsActivity : BaseActivity() {
    // Tab fragments in display order; Adapter reads them by position, so index 0 pairs with the
    // first page title and index 1 with the second.
    val list = ArrayList<Fragment>()
    // Page number sent with each search, reset to 1 for a new term and raised by one for each tap
    // on the more link.
    var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        init()
    }

    private fun init() {
        title_back_tv.setOnClickListener { finish() }
        tablayout_news_group.setSelectedTabIndicatorColor(resources.getColor(R.color.my_title_bg))
        list.add(ZcFragment())
        list.add(TzFragment())
        // Once linked to the pager, the tab layout takes its tab titles from this adapter's
        // getPageTitle.
        vp_news.adapter = Adapter(supportFragmentManager)
        tablayout_news_group.setupWithViewPager(vp_news)

        new_btn.setOnClickListener {
            // An empty box does nothing here, so the tabbed pages stay in view.
            if (news_et.text.toString().length > 0) {
                // Switch from the tabbed pages to the search result list
                tablayout_news_group.visibility = View.GONE
                vp_news.visibility = View.GONE
                news_layout.visibility = View.VISIBLE
                news_show_more_tv.visibility = View.VISIBLE
                // Resetting before the request makes the response handler treat it as a first page
                // and clear earlier rows.
                page = 1
                serchPost(news_et.text.toString())
            }
        }

        news_show_more_tv.setOnClickListener {
            // The term is read from the box again; after pages 1 and 2 a tap asks for page 3, and
            // its rows are appended because page is no longer 1.
            page = page + 1
            serchPost(news_et.text.toString())
        }

        news_et.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only an empty box switches back; old result rows stay in the hidden list until
                // the next first-page response removes them.
                if (s.toString().length == 0) {
                    // Search cleared: show the tabbed pages again
                    tablayout_news_group.visibility = View.VISIBLE
                    vp_news.visibility = View.VISIBLE
                    news_layout.visibility = View.GONE
                    news_show_more_tv.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })

        news_et.setOnEditorActionListener { view, i, event ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                if (news_et.text.toString().length > 0) {
                    tablayout_news_group.visibility = View.GONE
                    vp_news.visibility = View.GONE
                    news_layout.visibility = View.VISIBLE
                    news_show_more_tv.visibility = View.VISIBLE
                    page = 1
                    serchPost(news_et.text.toString())
                }
            }
            // Returning false reports the editor action as not consumed.
            false
        }

        // A search term passed in by the caller starts a search right away
        val stringExtra: String = intent.getStringExtra("nr")
        // This path leaves page unchanged, so it runs with the starting value of 1.
        if (stringExtra.length > 0) {
            news_et.setText(stringExtra)
            tablayout_news_group.visibility = View.GONE
            vp_news.visibility = View.GONE
            news_layout.visibility = View.VISIBLE
            news_show_more_tv.visibility = View.VISIBLE
            serchPost(news_et.text.toString())
        }
    }

    private fun serchPost(text: String) {
        val map = HashMap<String, Any>()
        // A null token becomes an empty string so the request map always has a value under
        // tokenId.
        if (Consts.token == null) {
            Consts.token = ""
        }
        map["tokenId"] = Consts.token
        map["page"] = page
        // Page size 5 is the same count the result handler compares against to decide whether more
        // rows may exist.
        map["pagesize"] = 5
        map["search_zixunName"] = text
        // The progress dialog shown here is closed in onCancel.
        showDialog()
        NetUtil.netPost("getZixunSearch", map, object : StringCallback() {
            override fun onNext(s: String) {
                val parser = JsonParser()
                try {
                    val obj = parser.parse(s) as JsonObject
                    if (!obj.isJsonNull) {
                        if (obj.get("success").asBoolean) {
                            // The first page replaces any earlier results
                            if (page == 1) {
                                news_layout.removeAllViews()
                            }
                            val datas: JsonArray? = obj.get("rwNoticeList").asJsonArray
                            if (datas != null && datas.size() > 0) {
                                for (i in 0 until datas.size()) {
                                    val data: JsonObject = datas.get(i).asJsonObject
                                    addView(data)
                                }
                                // A short page means nothing follows: 3 rows set the end text,
                                // while exactly 5 rows keep the more text even if the next page
                                // turns out empty.
                                if (datas.size() < 5) {
                                    news_show_more_tv.text = "\u6ca1\u6709\u66f4\u591a\u4e86..."
                                } else {
                                    news_show_more_tv.text = "\u67e5\u770b\u66f4\u591a\n\u2228"
                                }
                            } else {
                                // An empty or missing list sets the same end text as a short page.
                                news_show_more_tv.text = "\u6ca1\u6709\u66f4\u591a\u4e86..."
                            }
                        } else {
                            responseError(obj)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {
                // Stepping back makes the next tap on the more link ask for the same page again.
                page = page - 1
            }

            override fun onStart() {
            }
        })
    }

    private fun addView(data: JsonObject) {
        // Each match becomes a fresh row inflated from layout_zx, filled with title and time, and
        // appended to the end of news_layout.
        val layout = LayoutInflater.from(this).inflate(R.layout.layout_zx, null) as LinearLayout
        val title: TextView = layout.findViewById(R.id.home_zx_title)
        title.text = data.get("title").asString
        val newsTimeStr: TextView = layout.findViewById(R.id.home_zx_newsTimeStr)
        newsTimeStr.text = data.get("newsTimeStr").asString
        // The listener captures this row's data, so each row opens ZxxqActivity with its own id.
        layout.setOnClickListener {
            val intent = Intent(this, ZxxqActivity::class.java)
            intent.putExtra("id", data.get("id").asString)
            startActivity(intent)
        }
        news_layout.addView(layout)
    }

    // Inner so it can read list; positions 0 and 1 have titles, and any other position gets null.
    inner class Adapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return list.get(position)
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> "\u653f\u7b56"
                1 -> "\u901a\u77e5"
                else -> null
            }
        }
    }
}
