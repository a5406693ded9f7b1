/*
 * Callbacks an ad source reports: request done, request failed, banner tapped.
 */
package com.privotec.publishingsdk.services;

public interface AdsProvidersDelegate {

	void requestCompleted();
	void requestFailed();
	void bannerTapped();
}
