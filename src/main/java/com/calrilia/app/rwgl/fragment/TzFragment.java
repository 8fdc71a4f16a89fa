/*
 * Shows a paged list of notices, five per request, from an endpoint queried with a fixed column
 * name. Each fetch is started three ways: once when the view is built, by the more label (next
 * page), and whenever the fragment becomes visible to the user (page 1). The response handler only
 * appends rows. The page-1 reset clears the container itself, in setUserVisibleHint, before
 * fetching again. Tapping a row opens ZxxqActivity with that notice's id.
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

public class TzFragment extends Fragment {

    private LinearLayout tz_layout;
    private TextView tz_show_more_tv;

    private int page = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tz, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        tz_layout = view.findViewById(R.id.tz_layout);
        tz_show_more_tv = view.findViewById(R.id.tz_show_more_tv);
        // The page is raised before tzPost because the request reads the field directly.
        tz_show_more_tv.setOnClickListener(v -> {
            page ++;
            tzPost();
        });
        tzPost();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Clearing happens here rather than in the response handler, which never removes rows.
        // Without this step, each visit would add a second copy of page 1.
        if(isVisibleToUser){
            tz_layout.removeAllViews();
            page = 1;
            tzPost();
        }
    }

    /**
     *
     * 通知列表
     */
    private void tzPost(){
        // The fixed column value selects the notice category from the shared list endpoint that
        // ZcFragment also calls with its own value.
        Map<String, Object> map = new HashMap<>();
        map.put("tokenId", Consts.token);
        map.put("page", page);
        map.put("pagesize", 5);
        map.put("search_columnName", "通知");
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
                            // Any parse error, non-object body or missing field is caught below,
                            // leaving the rows already shown untouched.
                            JsonArray data = jo.get("rwNoticeList").getAsJsonArray();
                            if(data != null && data.size()>0){
                                for(int i=0; i<data.size(); i++){
                                    JsonObject tz = data.get(i).getAsJsonObject();
                                        addTzView(tz);
                                }
                                // Fewer than 5 rows means there is nothing further. For example, 2
                                // rows show the no-more text, while a full page of 5 keeps the
                                // more prompt.
                                if(data.size()<5){
                                    tz_show_more_tv.setText("没有更多了...");
                                }else{
                                    tz_show_more_tv.setText("查看更多" + "\n" +"∨");
                                }
                            }else{
                                tz_show_more_tv.setText("没有更多了...");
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
                // Takes back the increment from the more label, so the next tap asks for the same
                // page again. It never goes below 1.
                if(page > 1) page--;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Inflates one row with title and time. The click handler keeps the JSON object and reads its
     * id only when tapped.
     */
    private void addTzView(JsonObject jo){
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
        tz_layout.addView(layout);
    }


}
