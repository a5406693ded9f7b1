package com.privotec.publishingsdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class AppLauncher {

	private static final String TAG = AppLauncher.class.getSimpleName();

    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

	/**
	 * appName is used as a package name; a non-empty appURL takes precedence over store, and store
	 * is only read when appURL is null or empty.
	 */
	public void openApp(String store, String appName,  String appURL, Context context ) {
		try {
	        Intent intentOpenApp =null;
	        if(appName!=null) {
	        	intentOpenApp = context.getPackageManager().getLaunchIntentForPackage(appName);
	        }
	        if (intentOpenApp!=null) {
	            // NEW_TASK lets startActivity work when context is not an Activity.
	            intentOpenApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(intentOpenApp);
	        }else {
	        	if (appURL!=null && !appURL.isEmpty()) {
					if (!appURL.startsWith("http://") && !appURL.startsWith("https://")) {
						appURL = "http://" + appURL;
					}
				}else if(store.compareTo("amazon") == 0){
					appURL = AMAZON_PREFIX + appName;
				}else if(store.compareTo("google") == 0){
					appURL = GOOGLE_PREFIX + appName;
				}else{
					Log.e(TAG, "unknow store: " + store);
					return;
				}
	            Intent intent = new Intent();
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse(appURL));
	            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
	            if (infos.size() == 0) {
	            	Log.e(TAG, "AppLauncher::openApp" + " failed to open url: " + appURL + " no matching Intent Activities");
	            } else if (infos.size() > 1) {
	            	// Several handlers: target the first one directly, unless one of them is the default
	            	String packageName = null;
		            String activityName = null;
		            boolean useFirstItem = true;
	            	// With [A, B] and neither default, A is targeted; with [A, B(default)], both
	            	// names are cleared and the intent stays implicit, so the system resolves the
	            	// default.
	            	for (ResolveInfo info : infos) {
	            		if (useFirstItem) {
	            			packageName = info.activityInfo.packageName;
				            activityName = info.activityInfo.name;
				            useFirstItem = false;
	            		}
            			if (info.isDefault) {
            				packageName = null;
            				activityName = null;
	            			break;
	            		}		
	            	}
		            if (packageName != null && activityName != null) {
		            	ComponentName componentName = new ComponentName(packageName, activityName);
		            	intent.setComponent(componentName);
		            	intent.addCategory(Intent.CATEGORY_BROWSABLE);
		            }
	            }
	            context.startActivity(intent);
	        }
		} catch (Exception e) {
			Log.e(TAG, "AppLauncher::openApp failed to open, exception: " + e.getMessage());
		}
	}
		
}
