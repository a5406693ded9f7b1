/*
 * Reports YouTube player events to Unity through ServiceManager's unitySyncMessage rather than the
 * UnityUtils queue. Load, close and error carry empty payloads, while an image download sends a
 * small JSON object.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class UnityYouTubeDelegate implements YouTubeWebViewDelegate
{

    private static final String TAG = "UnityYouTubeDelegate";


    public void onLoad() {

        Log.d(TAG, "onLoad");
        ServiceManager.instance().unitySyncMessage("OnYouTubeLoad", "");
    }

    public void onClose() {
        Log.d(TAG, "onClose");
        ServiceManager.instance().unitySyncMessage("OnYouTubeClose", "");
    }

    public void onError() {
        Log.d(TAG, "onError");
        ServiceManager.instance().unitySyncMessage("OnYouTubeError", "");
    }

    public void onImageDownload(String videoId, String srcPath, boolean success, ConnectorStatus error) {
        // Example: videoId "abc", srcPath "/tmp/a.jpg" and success false give {"videoId":"abc",
        // "srcPath":"/tmp/a.jpg", "success":"false" }, where success is a quoted string, not a
        // JSON boolean.
        String msg = "{\"videoId\":\"" + videoId + "\", " +
                      "\"srcPath\":\"" + srcPath + "\", " +
                      "\"success\":\"" + (success ? "true" : "false") + "\" }";

        Log.d(TAG, "onImageDownload " + msg);
        ServiceManager.instance().unitySyncMessage("OnYouTubeImageDownload", msg);
    }
}
