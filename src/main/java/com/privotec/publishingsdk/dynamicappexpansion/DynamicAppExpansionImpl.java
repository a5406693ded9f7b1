/*
 * loadContent marks each named content Loading and passes the list to a new thread. That thread
 * downloads each content with an HttpConnector into cacheDir/ttpsdk/dynamicAppExpansion/<name>,
 * then reports progress and finally success or a failure status through the delegate. Each name's
 * status, live connector and file path sit in three maps guarded by this object's lock, because
 * the loader thread and callers of the public getters and cancelLoading share them. A Cancelled
 * mark set during a load is never overwritten by that download's result.
 */
package com.privotec.publishingsdk.dynamicappexpansion;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads content that the game names, from the addresses of the section's expansions map, into
 * the SDK's cache: each content in its own folder. One loadContent downloads its contents in turn
 * on a thread of its own.
 */
public class DynamicAppExpansionImpl implements DynamicAppExpansion {
    private static final String TAG = DynamicAppExpansionImpl.class.getSimpleName();

    private PublishingSDKAppInfo mAppInfo;
    private Map<String, Object> mExpansions;
    private DynamicAppExpansionDelegate mDelegate;
    private PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    /**
     * A missing name counts as NotLoaded; entries are never removed, only overwritten.
     */
    private final Map<String, LoadingStatus> mStatus = new HashMap<>();
    /**
     * Holds a connector only while its download runs, so cancelLoading and getLoadingProgress can
     * reach it.
     */
    private final Map<String, HttpConnector> mConnectors = new HashMap<>();
    /**
     * Filled only when a download succeeds; getFileFullPath hands a path out only while the status
     * is Loaded.
     */
    private final Map<String, String> mFiles = new HashMap<>();

    @SuppressWarnings("unchecked")
    private void initialize(String store, PublishingSDKAppInfo appInfo, Map<String, Object> config, DynamicAppExpansionDelegate delegate) {
        mAppInfo = appInfo;
        mDelegate = delegate;
        Object expansions = config.get("expansions");
        // A missing or non-map expansions entry leaves an empty map, so every download then fails
        // with a logged error instead of throwing.
        mExpansions = (expansions instanceof Map) ? (Map<String, Object>) expansions : new HashMap<String, Object>();
    }

    @Override
    public void loadContent(final List<String> groups) {
        // Statuses are set before the thread starts, so callers see Loading at once and
        // cancelLoading can act before the download begins.
        synchronized (this) {
            for (String name : groups) {
                mStatus.put(name, LoadingStatus.Loading);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(groups);
            }
        }).start();
    }

    private void load(List<String> groups) {
        LoadingStatus result = LoadingStatus.Loaded;
        for (int i = 0; i < groups.size(); i++) {
            String name = groups.get(i);
            // A name cancelled before its turn is skipped without downloading.
            LoadingStatus status = (getContentStatus(name) == LoadingStatus.Cancelled) ? LoadingStatus.Cancelled : download(name);
            synchronized (this) {
                // A cancel that arrives during the download wins over the download's own result,
                // and status is re-read so the reported result matches what callers see.
                if (mStatus.get(name) != LoadingStatus.Cancelled) {
                    mStatus.put(name, status);
                }
                status = mStatus.get(name);
            }
            // A name that did not load makes the whole call report its status and skips the
            // progress update. If several fail, the last one's status is reported, and the loop
            // still continues with the remaining names.
            if (status != LoadingStatus.Loaded) {
                result = status;
                continue;
            }
            // Progress is the share of names handled so far, e.g. the 2nd of 3 gives 2 * 100 / 3 =
            // 66 with integer division.
            mDelegate.contentLoadProgressUpdate(groups, (i + 1) * 100 / groups.size());
        }
        if (result == LoadingStatus.Loaded) {
            mDelegate.contentDidLoad(groups);
        } else {
            mDelegate.contentFailedToLoad(groups, result);
        }
    }

    private LoadingStatus download(String name) {
        Object url = mExpansions.get(name);
        if (url == null) {
            Log.e(TAG, "no expansion is configured under the name " + name);
            return LoadingStatus.Failed;
        }
        String dir = mAppInfo.getCacheDir() + "/ttpsdk/dynamicAppExpansion/" + name;
        mFileUtils.makeDir(dir);
        HttpConnector connector = new HttpConnector(null);
        // Registering the connector lets cancelLoading and getLoadingProgress reach it while
        // startDownload runs on this thread.
        synchronized (this) {
            mConnectors.put(name, connector);
        }
        boolean downloaded = connector.startDownload(url.toString(), dir);
        synchronized (this) {
            mConnectors.remove(name);
        }
        if (!downloaded) {
            // The connector tells a download stopped by cancel apart from a plain failure.
            return connector.isCancelled() ? LoadingStatus.Cancelled : LoadingStatus.Failed;
        }
        // The file name is the last path segment of the URL with any query removed, e.g.
        // ".../pack/data.zip?v=2" gives "data.zip".
        String fileName = url.toString().substring(url.toString().lastIndexOf('/') + 1);
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf('?'));
        }
        synchronized (this) {
            mFiles.put(name, new File(dir, fileName).getAbsolutePath());
        }
        return LoadingStatus.Loaded;
    }

    @Override
    public synchronized LoadingStatus getContentStatus(String name) {
        LoadingStatus status = mStatus.get(name);
        return (status != null) ? status : LoadingStatus.NotLoaded;
    }

    @Override
    public synchronized int getLoadingProgress(String name) {
        // A finished content reports 100 even though its connector is gone, and a negative
        // percentage from a connector is clamped to 0.
        if (getContentStatus(name) == LoadingStatus.Loaded) {
            return 100;
        }
        HttpConnector connector = mConnectors.get(name);
        return (connector != null) ? Math.max(0, connector.getDownloadPercentage()) : 0;
    }

    @Override
    public synchronized String getFileFullPath(String name) {
        return (getContentStatus(name) == LoadingStatus.Loaded) ? mFiles.get(name) : null;
    }

    @Override
    public synchronized void cancelLoading(String name) {
        // Only a content still Loading can be cancelled; NotLoaded and finished contents are left
        // as they are.
        if (getContentStatus(name) != LoadingStatus.Loading) {
            return;
        }
        mStatus.put(name, LoadingStatus.Cancelled);
        HttpConnector connector = mConnectors.get(name);
        if (connector != null) {
            connector.cancel();
        }
    }
}
