/*
 * Checks Google Play purchase tokens against a remote validation service and reports the result to
 * a delegate and, when an analytics service exists, to analytics. Settings are read from a
 * configuration helper when the object is built and read again each time the helper reports a
 * fetch: the active flag, two fallback answers and the timeout. validateReceiptAndReport answers
 * at once on the caller's thread if the service is inactive, the store is not "google", the
 * product id is empty, or the receipt is missing or cannot be encoded. Otherwise it wraps the
 * token in a purchase-like JSON, Base64-encodes it and posts it from a new thread. The reply
 * counts only if it carries the SHA-256 of a per-request nonce, and sendAnalyticsAndNotify gives
 * the final answer from that thread.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseValidationImpl implements ConfigurationFetcherDelegate, PurchaseValidation {

	public static final String      TAG  					= PurchaseValidationImpl.class.getSimpleName();	
	/**
	 * Keys read from the "purchaseValidation" configuration section; their defaults are set in
	 * configure().
	 */
	public static final String      PSDK_RESPONSE_IN_CASE_SERVER_FAILURE
                                                            = "responseInCaseServerFailure";
	public static final String      PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE
	                                                        = "responseInCaseServiceNotActive";
    public static final String      PSDK_PURCHASE_VALIDATION_ACTIVE
                                                            = "active";
    public static final String      PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTERVAL
                                                            = "timeoutInterval";
	
	/**
	 * Answer given to the delegate when the service returns no result or a status other than 200;
	 * defaults to false.
	 */
	private boolean 					mResponseInCaseServerFailure;
	/**
	 * Answer given when validation is switched off; defaults to true, so purchases are accepted
	 * unchecked.
	 */
	private boolean 					mResponseInCaseServiceNotActive;
	private PublishingSDKAppInfo        mAppInfo;
	private boolean                     mActive;
	private String						mStore;
    /**
     * Timeout in seconds; the post converts it to milliseconds, so the default 5.0 becomes 5000.
     */
    private float                       mTimeoutInterval;
    private ConfigurationFetcherHelper  mConfigurationFetcher;  
	
	/**
	 * configure() runs last because it reads through mConfigurationFetcher, which must exist
	 * first; passing this as delegate lets later fetches call onConfigurationFetched.
	 */
	public PurchaseValidationImpl(PublishingSDKAppInfo appInfo, String inStore, Map<String, Object> psdkCustomConfig) { 
		mAppInfo = appInfo;
		mStore = inStore;
        
        mConfigurationFetcher = new ConfigurationFetcherHelper(psdkCustomConfig, "purchaseValidation", this);
        
		configure();
	}
	
    private void configure()
    {
        // All four settings are assigned together under the object's lock.
        synchronized (this)
        {
            mResponseInCaseServerFailure    = mConfigurationFetcher.getBool( PSDK_RESPONSE_IN_CASE_SERVER_FAILURE, false);
            mActive                         = mConfigurationFetcher.getBool( PSDK_PURCHASE_VALIDATION_ACTIVE, true);
            mTimeoutInterval                = mConfigurationFetcher.getFloat( PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTERVAL, 5.0f);
            mResponseInCaseServiceNotActive = mConfigurationFetcher.getBool( PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE, true);
        }
    }
    
    @Override
    public void onConfigurationFetched(boolean status)
    {
        // The status flag is ignored; the settings are reread either way with the same defaults.
        configure();
    }

	@Override
	public void validateReceiptAndReport(final PurchaseValidationDelegate delegate, final String receipt, final String price, final String currency, final String productId) {			   
		
		// Inactive service: the configured answer is returned at once, with "N/A" in place of any
		// null price, currency or product id.
		if (mActive == false) {
			Log.e(TAG, "validateReceiptAndReport active = " + mActive + ". will not validate.");
			delegate.validationResponse(price != null ? price : "N/A", 
										currency != null ? currency : "N/A",
										productId != null ? productId : "N/A",
										mResponseInCaseServiceNotActive);
			return;
		}
			
		// Only receipts for the "google" store are validated; any other store is answered false
		// without a network call.
		if (mStore.equals("google") == false) {
			Log.e(TAG, "validateReceiptAndReport store = " + mStore + ",will not validate.");
			delegate.validationResponse(price != null ? price : "N/A", 
										currency != null ? currency : "N/A",
										productId != null ? productId : "N/A",
										false);
			return;
		}
		
		if (productId != null && !productId.isEmpty()) {

			String encodedReceipt = null;
			String json = null;
			if (receipt != null && !receipt.isEmpty()) {  
		        try
		        {
		            // The inner purchase record is an escaped string inside the "json" key. Only
		            // packageName, productId and purchaseToken carry data; for example, receipt
		            // "abc" becomes purchaseToken "abc". orderId, signature and developerPayload
		            // are empty and both numeric fields are zero.
		            json = "{" +
		                        "\"json\":\"{" +
		                                       "\\\"orderId\\\": \\\"\\\"," +
		                                       "\\\"packageName\\\":\\\"" + mAppInfo.getAppId() + "\\\"," +
		                                       "\\\"productId\\\":\\\"" + productId + "\\\"," +
		                                       "\\\"purchaseTime\\\":0," +
		                                       "\\\"purchaseState\\\":0," +
		                                       "\\\"purchaseToken\\\":\\\"" + receipt + "\\\"" +
		                            "}\"," +
		                        "\"signature\":\"\"," +
		                        "\"developerPayload\":\"\"" +
		                  "}";

		            // NO_WRAP keeps the Base64 text on one line so it fits in a single JSON string
		            // value.
		            encodedReceipt = new String(android.util.Base64.encode(json.getBytes(), 0, json.length(), android.util.Base64.NO_WRAP), "UTF-8");
		        }
		        catch (UnsupportedEncodingException e)
		        {
		        	Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - err: " + e.getLocalizedMessage());
		        }
				
				// Still null only when the encoding step threw.
				if (encodedReceipt == null) {
					Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - will not validate.");
					delegate.validationResponse(price != null ? price : "N/A", 
												currency != null ? currency : "N/A",
												productId,
												false);
					return;
				}

				// Copied into a final local so the Runnable below can capture it.
				final String receiptToSend = encodedReceipt;
			
				// The network call runs on a new thread and this method returns right after
				// start(), so the delegate is called later from that thread.
				new Thread(new Runnable() {
					public void run() {
						  try {		  

							  HttpConnector connector = new HttpConnector(null);
							  JSONObject dataJson = new JSONObject();  
							  dataJson.put("receipt", receiptToSend); 
							  dataJson.put("platform", "Android"); 
							  dataJson.put("iapBundleId", productId); 
							  dataJson.put("appBundleId", mAppInfo.getAppId());
							  // A fresh random nonce per request; the server must send back a
							  // value derived from it.
							  String nonce = UUID.randomUUID().toString();
							  dataJson.put("nonce", nonce);

							  Pair<Integer, String> result = connector.postData("https://receipt-validation.example/check", dataJson.toString(), (int)(mTimeoutInterval * 1000.0f));							
							  
							  // No result or a status other than 200 counts as unknown: the
							  // delegate gets the configured server-failure answer and no
							  // valid-purchase event is sent.
							  if (result == null || result.first != 200) {
		                            Log.e(TAG,
		                                  "validateReceiptAndReport Error from validation service code: " +
		                                  (result != null ? result.first : "none")
		                                  );
								  
								  sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN, mResponseInCaseServerFailure, price, currency, productId, delegate, false);
								  return;
							  }
							  
							  // A malformed body, or a missing "nonce_alt", "verified" or "error"
							  // key, throws JSONException; the catch below leads to the invalid
							  // outcome.
							  JSONObject response = new JSONObject(result.second);
							  if (response != null) {
								  Log.v(TAG,
	                                  "validateReceiptAndReport Recevied receponse form validation service: " +
	                                  response.toString()
	                                  );

								  // The server proves its identity by returning the SHA-256 of the prefixed nonce
								  String responseNonce = response.getString("nonce_alt");
								  // Expected proof: SHA-256 of the nonce with the "tt-" prefix. A
								  // mismatch is only logged and falls through to the invalid
								  // outcome.
								  String calcNonce = Utils.SHA256("tt-" + nonce);
								  if (responseNonce != null && calcNonce != null && responseNonce.equals(calcNonce)) {
									  boolean verified = response.getBoolean("verified");
									  
									  if (verified) {
										  Log.v(TAG, "validateReceiptAndReport: verified");
										  // The only path that reports RECEIPT_VALID, answers true
										  // and sends the valid-purchase event.
										  sendAnalyticsAndNotify(ValidationStatus.RECEIPT_VALID, true, price, currency, productId, delegate, true);
										  return;
									  }
									  String error = response.getString("error");
									  if (error != null) {
	                                        Log.e(TAG,
	                                             "validateReceiptAndReport verification failed err: " + error
	                                              );
									  }
								  } else {
		                                Log.e(TAG,
		                                      "validateReceiptAndReport response did not come from authenticate server"
		                                      );									  
								  }
							  }
						  } catch (JSONException e) {
							  Log.e(TAG, "failed to validate purchase due to internal error");
							  e.printStackTrace();
						  }
						   
	                      // Reached on every outcome except success and server failure: not
	                      // verified, nonce mismatch or a JSON error.
	                      Log.e(TAG,
	                            "validateReceiptAndReport reciept invalid, validation failed"
	                            );
	                      
	                      sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID, false, price, currency, productId, delegate, false);
						  return;

						}
					  }
					).start();
				return;
			}

			// The receipt is null or empty, so nothing is sent and the delegate gets false.
			Log.e(TAG, "validateReceiptAndReport missing in purchaseToken - will not validate.");
			delegate.validationResponse(price != null ? price : "N/A", 
					currency != null ? currency : "N/A",
					productId,
					false);
			return;
		} 
			
		// Product id null or empty; it is reported as "N/A".
		Log.e(TAG, "validateReceiptAndReport missing in productId - will not validate.");
		delegate.validationResponse(price != null ? price : "N/A", 
				currency != null ? currency : "N/A",
				"N/A",
				false);
		
		return;
		
	}

	/**
	 * Each value maps to one analytics status string in sendAnalyticsAndNotify.
	 */
	private enum ValidationStatus {
	    RECEIPT_VALID,
	    RECEIPT_INVALID,	   
	    RECEIPT_UNKNOWN,
	}
	
	/**
	 * Analytics are optional, but the delegate is always called. Price and currency are passed on
	 * unchanged, so they may be null here, unlike on the early-return paths.
	 */
	private void sendAnalyticsAndNotify(ValidationStatus validationStatus, boolean userResponse, String price, String currency, String productId, PurchaseValidationDelegate delegate, boolean sendValidPurchaseEvent) {
        AnalyticsExt analytics = (AnalyticsExt)ServiceManager.instance().getAnalytics();
        if (analytics != null) {
      	  String statusStr = "unknown";
      	  switch (validationStatus) {
      	  
          case RECEIPT_VALID: 
        	  statusStr = "yes";
        	  break;
        	  
          case RECEIPT_INVALID: 
        	  statusStr = "no";
        	  break;
        	  
          case RECEIPT_UNKNOWN:
        	  statusStr = "no response";
        	  break;
          }
          
          analytics.reportPurchaseStatus(price, currency, productId, statusStr);
          // Only the verified path passes true, so a valid-purchase event follows a
          // server-confirmed receipt alone.
          if (sendValidPurchaseEvent) {
        	  analytics.reportValidPurchase(price, currency, productId);
          }
      }
      
      delegate.validationResponse(price, currency, productId, userResponse);		
	}
}
