package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

/**
 * The "none" source: a location that names it is configured but never shows.
 */
public class None extends Source {

	public None(PublishingSDKAppInfo appInfo) {
		super(appInfo);
	}

	@Override
	public boolean show(String source) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void enable(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public boolean isLocationReady(String location) {
		return false;
	}
}
