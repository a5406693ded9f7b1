/*
 * Callbacks for load, close and error, and the outcome of a thumbnail download with its
 * ConnectorStatus.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ConnectorStatus;

public interface YouTubeWebViewDelegate {

	public void onLoad();
	public void onClose();
	public void onError();
	public void onImageDownload(String filePath , String url , boolean success , ConnectorStatus error);
}
