/*
 * Small stand-in for com.donkingliang.imageselector.ImageSelectorActivity of the ImageSelector
 * library (donkingliang/ImageSelector), which no registry serves. Written from the app's calls:
 * lists the pictures under the Pictures and DCIM folders as check boxes, the given selection
 * checked, at most max of them, and "确定" returns the chosen paths under SELECT_RESULT.
 */
package com.donkingliang.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.donkingliang.imageselector.utils.ImageSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImageSelectorActivity extends Activity {

    private ArrayList<String> chosen;
    private int max;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        chosen = new ArrayList<>(intent.getStringArrayListExtra(ImageSelector.SELECTED));
        // The USE_CAMERA extra is never read here, so no camera entry appears, whereas the library
        // offers one when useCamera is set.
        max = intent.getBooleanExtra(ImageSelector.IS_SINGLE, false)
                ? 1 : intent.getIntExtra(ImageSelector.MAX_SELECT_COUNT, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, chosen));
            finish();
        });
        root.addView(ok);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        fill();
    }

    private void fill() {
        Set<String> paths = new LinkedHashSet<>(chosen);
        // Pictures come only from walking these two folders, unlike the library, which lists the
        // images that the device's media store reports.
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), paths);
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), paths);
        list.removeAllViews();
        for (String path : paths) {
            CheckBox box = new CheckBox(this);
            box.setText(path);
            box.setChecked(chosen.contains(path));
            box.setOnCheckedChangeListener((b, checked) -> {
                if (!checked) {
                    chosen.remove(path);
                } else if (max > 0 && chosen.size() >= max) {
                    b.setChecked(false);
                } else {
                    chosen.add(path);
                }
            });
            list.addView(box);
        }
    }

    private static void scan(File dir, Set<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, paths);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }
}
