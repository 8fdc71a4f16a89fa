/*
 * Shows a paged list of policy items, five per request, from the same list endpoint the notice
 * fragment uses but with a different fixed column value. A fetch is started once when the view is
 * built, by the more label for the next page, and at page 1 whenever the fragment becomes visible.
 * The response handler clears the container when a page-1 response has rows, then appends each
 * item as a tappable row that opens ZxxqActivity with the item's id.
 */
package com.calrilia.app.rwgl.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calrilia.app.rwgl.MainActivity;
import com.calrilia.app.rwgl.R;
import com.calrilia.app.rwgl.ZxxqActivity;
import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;

import java.util.HashMap;
import java.util.Map;

public class ZcFragment extends Fragment {

    private LinearLayout zc_layout;
    private TextView zc_show_more_tv;

    private int page = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zc, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        zc_layout = view.findViewById(R.id.zc_layout);
        zc_show_more_tv = view.findViewById(R.id.zc_show_more_tv);
        // The page is raised before zcPost because the request reads the field when it is built.
        zc_show_more_tv.setOnClickListener(v -> {
            page ++;
            zcPost();
        });
        zcPost();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Unlike the notice fragment, this reset does not clear the container. The page-1 response
        // does that when it arrives with data.
        if(isVisibleToUser){
            page = 1;
            zcPost();
        }
    }

    /**
     *
     * 政策列表
     */
    private void zcPost(){
        Map<String, Object> map = new HashMap<>();
        map.put("tokenId", Consts.token);
        map.put("page", page);
        map.put("pagesize", 5);
        // This value selects the policy category from the shared endpoint.
        map.put("search_columnName", "政策");
        NetUtil.netPost("getLiebiaoRwNoticeList", map, new StringCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                JsonObject jo;
                try{
                    jo = (JsonObject) parser.parse(result);
                    if(jo != null && !jo.isJsonNull()){
                        boolean success = jo.get("success").getAsBoolean();
                        if(success){
                            JsonArray data = jo.get("rwNoticeList").getAsJsonArray();
                            if(data != null && data.size()>0){
                                // Clearing only after rows arrive keeps the old list on screen
                                // until its replacement is ready. The check reads the page at
                                // arrival time.
                                if(page == 1) {
                                    zc_layout.removeAllViews();
                                }
                                for(int i=0; i<data.size(); i++){
                                    JsonObject zc = data.get(i).getAsJsonObject();
                                    addZcView(zc);
                                }
                                // A page under 5 rows ends paging. For example, 4 rows show the
                                // no-more text, while 5 rows leave the more prompt up for one more
                                // request.
                                if(data.size()<5){
                                    zc_show_more_tv.setText("没有更多了...");
                                }else{
                                    zc_show_more_tv.setText("查看更多" + "\n" +"∨");
                                }
                            }else{
                                zc_show_more_tv.setText("没有更多了...");
                            }
                        }else{
                            ((MainActivity) getActivity()).responseError(jo);
                        }
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Takes back the increment from a failed more request, keeping the page at 1 or
                // above.
                if(page > 1) page--;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Builds one row with title and time. The tap handler reads the item's id from the held JSON
     * object and passes it to ZxxqActivity.
     */
    private void addZcView(JsonObject jo){
        LinearLayout layout= (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_zx, null);
        TextView title = layout.findViewById(R.id.home_zx_title);
        title.setText(jo.get("title").getAsString());
        TextView newTime = layout.findViewById(R.id.home_zx_newsTimeStr);
        newTime.setText(jo.get("newsTimeStr").getAsString());
        layout.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ZxxqActivity.class);
            intent.putExtra("id", jo.get("id").getAsString());
            startActivity(intent);
        });
        zc_layout.addView(layout);
    }


}
