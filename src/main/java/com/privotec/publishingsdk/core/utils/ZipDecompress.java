/*
 * Extracts a zip file into a target folder entry by entry. It creates parent folders as needed and
 * skips entries whose canonical path lands outside that folder. If setActivity was called first,
 * unzip moves a target containing "/cache/" under the app cache dir. Any exception ends extraction
 * with false.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {

	private String mZipFile;
	private String mLocation;
    private PublishingSDKAppInfo mAppInfo;

    private static final String CACHE_DIR = "/cache/";

	/**
	 *
	 * @param zipFile - file path of the zip archive
	 * @param location - location to extract the files to. will add a "/" if missing.
	 */
	public ZipDecompress(String zipFile, String location) {
		mZipFile = zipFile;
		mLocation = location;
		
		dirChecker("");
	}

	public void setActivity(Activity activity) {
        mAppInfo = new PublishingSDKAppInfo(activity);
    }

	public boolean unzip() {
        if ((null != mAppInfo) && mLocation.contains(CACHE_DIR)) {
            // From "/a/cache/x/zips", lastIndexOf gives 2, plus 7 minus 1 is 8, so "/x/zips" goes
            // after getCacheDir() and a "/" is added.
            mLocation = mAppInfo.getCacheDir()
                    + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1)
                    + (mLocation.charAt(mLocation.length() - 1) == '/' ? "" : "/");
            dirChecker("");
        } else {
            // An empty location makes charAt throw here, before the try, so the exception reaches
            // the caller.
            mLocation += (mLocation.charAt(mLocation.length() - 1) == '/' ? "" : "/");
        }
		try  {
			FileInputStream fin = new FileInputStream(mZipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			String canonicalBase = new File(mLocation).getCanonicalPath() + File.separator;
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("ZipDecompress", "Unzipping " + ze.getName());
				
				String name = ze.getName();

				// skip entries that would be extracted outside of the target location
				if (!new File(mLocation + name).getCanonicalPath().startsWith(canonicalBase)) {
					Log.w("ZipDecompress", "Skipping entry outside of target location " + name);
					zin.closeEntry();
					continue;
				}

                int lastIdx = name.lastIndexOf('/');
                // For "a/b/c.txt" this creates "a/b" before the file is opened.
                if (lastIdx > 0) {
                    String dirsName = name.substring(0, lastIdx);
                    dirChecker(dirsName);
                }

                if(ze.isDirectory()) {
					dirChecker(ze.getName());
				} else {
					FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());
					byte[] unzipData = new byte[1024];
					int n;
					while ((n = zin.read(unzipData, 0, 1024)) >= 0) {
						fout.write(unzipData, 0, n);
					}

					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
            return true;
	    } catch(Exception e) {
			Log.e("ZipDecompress", "unzip", e);
		}

        return false;
	}

	private void dirChecker(String dir) {
		File f = new File(mLocation + dir);
		
		if(!f.isDirectory()) {
			f.mkdirs();
		}
		
	}
}
