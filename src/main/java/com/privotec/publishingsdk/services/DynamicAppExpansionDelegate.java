/*
 * Callbacks for loading content by id: success, failure with its status, and progress.
 */
package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansionDelegate {
    void contentDidLoad(List<String> contentIDs);
    void contentFailedToLoad(List<String> contentIDs, LoadingStatus error);
    void contentLoadProgressUpdate(List<String> contentIDs, int progress);
}
