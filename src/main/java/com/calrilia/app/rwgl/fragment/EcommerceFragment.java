/*
 * Shows the user's records from the "getDsbs" request in pages of five, adding one inflated row
 * per record to a vertical layout. A "show more" text view advances the page, and each time the
 * fragment becomes visible again it restarts at page 1 and reloads. A second text view opens
 * DsbssqActivity only when the stored user's "renyuanLeibie" equals a fixed label, otherwise the
 * host MainActivity shows a refusal dialog. The shared page counter ties the click handler, the
 * visibility reset and the network callbacks together.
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
import com.calrilia.app.rwgl.DsbssqActivity;
import com.calrilia.app.rwgl.MainActivity;
import com.calrilia.app.rwgl.R;
import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;

import java.util.HashMap;
import java.util.Map;

public class EcommerceFragment extends Fragment {

    private LinearLayout dsbs_layout;
    private TextView dsbs_show_more_tv;

    /**
     * 1-based page number sent with each request; raised before a "more" request and lowered again
     * if that request fails.
     */
    private int page = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecommerce,container,false);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        dsbs_layout = view.findViewById(R.id.dsbs_layout);
        dsbs_show_more_tv = view.findViewById(R.id.dsbs_show_more_tv);
        // The page is raised before posting, so the request asks for the next page; onError undoes
        // the increment.
        dsbs_show_more_tv.setOnClickListener(v->{
            page++;
            dsbsPost();
        });
        TextView sqdsbs_in_tv = view.findViewById(R.id.sqdsbs_in_tv);
        sqdsbs_in_tv.setOnClickListener(v->{
            // With no user stored the click does nothing.
            if(Consts.getUser() != null){
                if(Consts.getUser().get("ext").getAsJsonObject().get("renyuanLeibie").getAsString().equals("电商客户")){
                    startActivity(new Intent(getActivity(),DsbssqActivity.class));
                }else{
                    ((MainActivity) getActivity()).showDialog("抱歉！您不是电商用户，不可申请！",0);
                }
            }
        });
        //获取电商报税数据
        dsbsPost();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Resetting to page 1 makes the response handler clear the old rows before adding fresh
        // ones.
        if(!hidden){
            page = 1;
            //获取电商报税数据
            dsbsPost();
        }
    }

    /**
     * The page size of 5 here must match the size check in onNext that decides whether more pages
     * may exist.
     */
    private void dsbsPost(){
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", Consts.token);
        params.put("page",page);
        params.put("size",5);
        NetUtil.netPost("getDsbs", params, new StringCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(Throwable e) {
                // Example: a failed request for page 3 sets page back to 2, so the next click asks
                // for page 3 again; the guard keeps page from dropping below 1.
                if(page > 1) page--;
            }

            @Override
            public void onNext(String msg) {
                try {
                    // A response that is not a JSON object fails this cast and is caught below,
                    // leaving the list as it was.
                    JsonObject jo = (JsonObject) new JsonParser().parse(msg);
                    if (jo == null || jo.isJsonNull()) {
                        return;
                    }
                    // On failure the host activity is cast to MainActivity to show the error, so
                    // this fragment must be hosted there.
                    if (jo.get("success").getAsBoolean()
                            ){
                        JsonArray rwDsbsList = jo.get("rwDsbsList").getAsJsonArray();
                        if(rwDsbsList != null && rwDsbsList.size() > 0) {
                            // Old rows are cleared only when page 1 returns at least one record;
                            // later pages append below earlier ones.
                            if(page == 1){
                                dsbs_layout.removeAllViews();
                            }
                            for (int i = 0; i < rwDsbsList.size(); i++) {
                                JsonObject rwDsbs = rwDsbsList.get(i).getAsJsonObject();
                                addView(rwDsbs);
                            }
                            // Example: page 2 returning 3 records is fewer than the page size of
                            // 5, so the "no more" text is shown; exactly 5 records keeps the
                            // "more" text even if no further records exist.
                            if(rwDsbsList.size() < 5){
                                dsbs_show_more_tv.setText(getString(R.string.no_more));
                            }else{
                                dsbs_show_more_tv.setText(getString(R.string.ckgd_more));
                            }
                        }else{
                            dsbs_show_more_tv.setText(getString(R.string.no_more));
                        }
                    }else{
                        ((MainActivity) getActivity()).responseError(jo);
                    }
                } catch (Exception e) {
                    // Any parse or field error ends up here and is swallowed, so rows already
                    // added in this batch stay on screen.
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * The row is inflated with no parent and added to the list afterwards. Each field is read with
     * getAsString, so a missing field throws, and onNext's catch stops the remaining records of
     * the batch from being added.
     */
    private void addView(JsonObject rwDsbs){
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_dsbs, null);
        TextView taxName_tv = layout.findViewById(R.id.taxName_tv);
        taxName_tv.setText(rwDsbs.get("taxName").getAsString());
        TextView taxMonth_tv = layout.findViewById(R.id.taxMonth_tv);
        taxMonth_tv.setText(rwDsbs.get("taxMonth").getAsString());
        TextView jyProjects_tv = layout.findViewById(R.id.jyProjects_tv);
        jyProjects_tv.setText(rwDsbs.get("jyProjects").getAsString());
        TextView jyMoney_tv = layout.findViewById(R.id.jyMoney_tv);
        jyMoney_tv.setText(rwDsbs.get("jyMoney").getAsString());
        TextView createTimeStr_tv = layout.findViewById(R.id.createTimeStr_tv);
        createTimeStr_tv.setText(rwDsbs.get("createTimeStr").getAsString());
        TextView beizhu_tv = layout.findViewById(R.id.beizhu_tv);
        beizhu_tv.setText(rwDsbs.get("beizhu").getAsString());
        dsbs_layout.addView(layout);
    }

}
