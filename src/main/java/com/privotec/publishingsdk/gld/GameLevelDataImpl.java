/*
 * Level data is read by relative path: each lookup tries the current language's folder first and
 * then the shared folder. For every read, the runtime configuration may map the path to a
 * downloaded copy on the file system; otherwise the asset is opened. init sets the base folder and
 * language, and until then the paths are built from null; setLanguage switches the folder for
 * later reads.
 */
package com.privotec.publishingsdk.gld;

import android.content.Context;
import android.util.Log;

import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.RuntimeConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's level data: files under localBaseDir in the game's assets, or their copies that the
 * runtime configuration downloaded. A file in the current language's folder
 * (localBaseDir/<language>/<file>) is preferred to the shared one (localBaseDir/<file>).
 */
public class GameLevelDataImpl implements GameLevelData, Language {
    private static final String TAG = GameLevelDataImpl.class.getSimpleName();

    private Context mContext;
    private PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    private String mLanguage;
    private String mLocalBaseDir;

    private GameLevelDataImpl(Context context) {
        mContext = context;
    }

    @Override
    public void init(String language, String localBaseDir) {
        mLanguage = language;
        mLocalBaseDir = localBaseDir;
    }

    @Override
    public void setLanguage(String language) {
        mLanguage = language;
    }

    @Override
    public Map<String, Object> getData(String fileName) {
        // Missing files and text that is not a JSON object both give null; the JSON is converted
        // to a map through ServiceManager.
        String content = getDataFileContent(fileName);
        if (content == null) {
            return null;
        }
        try {
            return ServiceManager.instance().jsonObjectToMap(new JSONObject(content));
        } catch (JSONException e) {
            Log.e(TAG, "level data " + fileName + " is not a JSON object - " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getDataFileContent(String itemId) {
        String content = read(mLocalBaseDir + "/" + mLanguage + "/" + itemId);
        // The shared file is tried only when the language folder has no readable file.
        return (content != null) ? content : read(mLocalBaseDir + "/" + itemId);
    }

    private String read(String relativePath) {
        RuntimeConfig runtimeConfig = ServiceManager.instance().getRuntimeConfig();
        // With no runtime configuration, the path is left as given and the asset is used.
        String path = (runtimeConfig != null) ? runtimeConfig.relativeToAbsolute(relativePath) : relativePath;
        // A changed path is read from the file system and gives null when unreadable, without
        // falling back to the asset.
        if (!path.equals(relativePath)) {
            return mFileUtils.getStringFromFile(path);
        }
        try {
            InputStream in = mContext.getAssets().open(relativePath);
            return mFileUtils.convertStreamToString(in);
        } catch (IOException e) {
            return null;
        }
    }
}
