/*
 * Small stand-in for com.donkingliang.imageselector.utils.ImageSelector of the ImageSelector
 * library (donkingliang/ImageSelector), which no registry serves. Written from the app's calls:
 * the builder opens ImageSelectorActivity, which returns the chosen paths under SELECT_RESULT.
 */
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

import java.util.ArrayList;

public class ImageSelector {

    public static final String SELECT_RESULT = "select_result";
    public static final String MAX_SELECT_COUNT = "max_select_count";
    public static final String IS_SINGLE = "is_single";
    public static final String USE_CAMERA = "is_camera";
    public static final String SELECTED = "selected";

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static class ImageSelectorBuilder {

        private boolean useCamera;
        private boolean isSingle;
        private int maxSelectCount;
        private ArrayList<String> selected = new ArrayList<>();

        /** Kept for the callers; the stand-in has no camera. */
        public ImageSelectorBuilder useCamera(boolean useCamera) {
            this.useCamera = useCamera;
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean isSingle) {
            this.isSingle = isSingle;
            return this;
        }

        /** 0 or less means no limit. */
        public ImageSelectorBuilder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public ImageSelectorBuilder setSelected(ArrayList<String> selected) {
            this.selected = selected;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ImageSelectorActivity.class);
            intent.putExtra(USE_CAMERA, useCamera);
            intent.putExtra(IS_SINGLE, isSingle);
            intent.putExtra(MAX_SELECT_COUNT, maxSelectCount);
            intent.putStringArrayListExtra(SELECTED, selected);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
