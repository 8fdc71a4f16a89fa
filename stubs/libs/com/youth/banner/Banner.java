/*
 * Small stand-in for com.youth.banner.Banner of the Banner library (youth5201314/banner 1.4.x),
 * which no registry serves. Written from the app's calls: it shows the images one at a time in
 * one ImageView through the loader and turns to the next every delay until stopAutoPlay.
 */
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    private final ImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageLoader imageLoader;
    private List<?> images = new ArrayList<>();
    private int delayTime = 2000;
    private int current;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            current = (current + 1) % images.size();
            show();
            handler.postDelayed(this, delayTime);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> images) {
        this.images = images;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    /**
     * Shows the first image and, with more than one, starts turning them.
     */
    public Banner start() {
        handler.removeCallbacks(task);
        current = 0;
        if (!images.isEmpty()) {
            show();
        }
        if (images.size() > 1) {
            handler.postDelayed(task, delayTime);
        }
        return this;
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(task);
    }

    private void show() {
        imageLoader.displayImage(getContext(), images.get(current), imageView);
    }
}
