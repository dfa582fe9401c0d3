package com.norvilix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares a message with an app link through KakaoTalk: builds the kakaolink:// URL and opens it.
 */
public class KakaoLink {
    private static final String LINK = "kakaolink://sendurl";
    private static final String API_VER = "2.0";

    /**
     * The context is not read; every call returns a new instance.
     */
    public static KakaoLink getLink(Context context) {
        return new KakaoLink();
    }

    /**
     * Every value is encoded in the given encoding; an unknown encoding throws before anything is
     * opened. metaInfoArray holds one map per OS (os, installurl, executeurl).
     */
    public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
            String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray)
            throws UnsupportedEncodingException {
        JSONArray metaInfos = new JSONArray();
        for (Map<String, String> metaInfo : metaInfoArray) {
            metaInfos.put(new JSONObject(metaInfo));
        }
        // The JSON array is wrapped as {"metainfo":[...]} and that whole string is URL-encoded
        // into one parameter. An empty list gives an empty array.
        String metaInfo = "{\"metainfo\":" + metaInfos.toString() + "}";

        // API_VER and type are fixed ASCII, so they go in unencoded. URLEncoder writes spaces as
        // '+'.
        String link = LINK + "?msg=" + URLEncoder.encode(message, encoding)
                + "&url=" + URLEncoder.encode(url, encoding)
                + "&appid=" + URLEncoder.encode(appId, encoding)
                + "&appver=" + URLEncoder.encode(appVer, encoding)
                + "&appname=" + URLEncoder.encode(appName, encoding)
                + "&apiver=" + API_VER
                + "&type=app"
                + "&metainfo=" + URLEncoder.encode(metaInfo, encoding);

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
