/*
 * Hands AWS clients the same credentials object it was built with. refresh is empty, so
 * getCredentials never changes its answer after construction.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

public class TTAWSCredentialsProvider implements AWSCredentialsProvider {

	private AWSCredentials mCredentials;
	public TTAWSCredentialsProvider(AWSCredentials credentials) {
		mCredentials = credentials;
	}
	@Override
	public AWSCredentials getCredentials() {
		return mCredentials;
	}

	@Override
	public void refresh() {
	}

}
