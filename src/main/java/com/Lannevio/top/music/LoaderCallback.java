package com.Lannevio.top.music;

public interface LoaderCallback {
    void onComplete(LoadResult loadResult);

    void onFailed();
}
