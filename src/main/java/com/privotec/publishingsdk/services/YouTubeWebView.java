/*
 * Loads a URL into a given RelativeLayout, reports creation, supports destroy, and downloads video
 * thumbnails to files.
 */
package com.privotec.publishingsdk.services;

import android.widget.RelativeLayout;

public interface YouTubeWebView {

	public void loadUrl(String url, RelativeLayout layout);
	public void destroy();
	public boolean isCreated();
	public void downloadThumbnail(String filePath,String url,String videoID);
}
