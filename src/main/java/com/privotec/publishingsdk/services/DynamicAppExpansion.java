/*
 * Loads content by groups, then per item name reports status, progress and file path, or cancels
 * it.
 */
package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansion {

    void loadContent(List<String> groups);
    LoadingStatus getContentStatus(String imageName);
    int getLoadingProgress(String imageName);
    String getFileFullPath(String imageName);
    void cancelLoading(String imageName);

}
