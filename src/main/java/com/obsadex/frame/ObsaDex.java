/*
 * Keeps one shared instance, created lazily under a lock, whose context and base url are set by
 * init; Request reads both, so init must run before any Request is built.
 */
package com.obsadex.frame;

import android.content.Context;

public class ObsaDex {
    public Context context;
    private static ObsaDex instance;
    public String url;

    public static synchronized ObsaDex getInstance() {
        if (instance == null) {
            instance = new ObsaDex();
        }

        return instance;
    }


    public void init(Context context, String url) {
        this.context = context;
        this.url = url;
    }


}
