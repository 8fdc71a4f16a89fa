package com.calrilia.app.rwgl.net;

/**
 * Progress of NetUtil.Download, called on the main thread: onStart, onTotal once the length is
 * known, onNext with the bytes read so far, then onCancel when the file is complete, or onError.
 */
public abstract class DownloadCallback {

    public abstract void onStart();

    public abstract void onTotal(int total);

    public abstract void onNext(int read);

    public abstract void onCancel();

    public abstract void onError(Throwable e);
}
