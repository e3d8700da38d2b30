package com.example.pdfreader;

import android.content.Context;
import android.net.Uri;

/**
 * The host that downloads (voice models, espeak-ng-data, native libraries) are fetched from. The
 * setting "downloadHost" in "appPreferences" (e.g. "http://127.0.0.1:8080") replaces the scheme,
 * host and port of the code's own URLs and keeps their paths; unset, the URLs stay as they are.
 */
public final class DownloadHost {

    private DownloadHost() {}

    public static String resolve(Context context, String url) {
        String host = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("downloadHost", "");
        if (host.isEmpty()) {
            return url;
        }
        Uri original = Uri.parse(url);
        Uri base = Uri.parse(host);
        return original.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority()).build().toString();
    }
}
