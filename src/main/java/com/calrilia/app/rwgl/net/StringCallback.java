package com.calrilia.app.rwgl.net;

/**
 * Answer of NetUtil.netPost and NetUtil.uploadFilePost, called on the main thread: onStart first,
 * then onNext with the body or onError, then onCancel last in both cases.
 */
public abstract class StringCallback {

    public abstract void onStart();

    public abstract void onNext(String s);

    public abstract void onError(Throwable e);

    public abstract void onCancel();
}
