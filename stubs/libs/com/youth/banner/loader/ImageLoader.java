/*
 * Small stand-in for com.youth.banner.loader.ImageLoader of the Banner library (youth5201314/banner
 * 1.4.x), which no registry serves. Written from the app's calls: only what GlideImageLoader fills.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
