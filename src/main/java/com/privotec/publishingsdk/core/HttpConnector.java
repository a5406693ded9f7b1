/*
 * Performs HTTP requests for the SDK: a JSON POST that returns status and body, downloads to a
 * file with a free-space check, progress and cancellation, and downloads into a UTF-8 string with
 * an optional extra certificate check. Paths that are not absolute URLs are resolved against the
 * domain given at construction. The results of the last request stay in instance fields and are
 * read afterwards through getResponseCode, getHeader, getStatus, getDownloadPercentage and
 * hadIOException. Cancelling works through a volatile flag that the file download loop checks
 * after each read, and cancel only succeeds while mConnection is set.
 */
package com.privotec.publishingsdk.core;

import android.os.StatFs;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnector implements  Connector{
    /**
     * Set only by downloadToFile: Ready on a 200 or 304, Failed on another status or an exception.
     */
    private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;
    private String mDomain;
    /**
     * True when the last file download failed with an IOException or for lack of free space.
     */
    private boolean mHadIOException = false;

    /**
     * Connection of the running file download, or of the last string download; volatile so a value
     * set by the downloading thread is seen by a thread calling cancel or getHeader.
     */
    private volatile HttpURLConnection mConnection = null;
    private volatile boolean mIsCancelled = false;

    private int mResponseCode;
    /**
     * Length announced by the server for the last file download; 0 before any download and -1 when
     * the server sends none.
     */
    private int mContentLength;
    /**
     * Bytes written so far by downloadToFile; string downloads reset it to 0 but do not count.
     */
    private int mTotal;
    private static final String TAG = HttpConnector.class.getSimpleName();
    private Map<String, List<String>> mResponseHeaders;


    public HttpConnector(String domain)
    {
        mDomain = domain;
        // Placeholder status that getResponseCode reports until a download has received a
        // response.
        mResponseCode = 500;
    }

    /**
     * Returns (status, body), or null on any exception. This includes error statuses, because
     * getInputStream throws for them. The body is sent as UTF-8, its length counted in bytes.
     */
    public Pair<Integer, String> postData(final String dataUrl, final String bodyRequest, final int timeoutInMilis)
    {
        try {
            URL url = new URL(dataUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("content-type", "application/json");
            byte[] body = bodyRequest.getBytes("UTF-8");
            connection.setRequestProperty( "content-length", Integer.toString( body.length ));
            // The same timeout applies to connecting and to each read.
            connection.setConnectTimeout(timeoutInMilis);
            connection.setReadTimeout(timeoutInMilis);
            connection.setUseCaches( false );
            connection.setDoOutput(true);

            //Send request
            connection.connect();
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

// Get Response
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            try {
            // readLine drops line terminators, so a multi-line response comes back with its lines
            // joined without separators.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

//print result
            System.out.println(response.toString());

            int responseCode = connection.getResponseCode();
            return new Pair<Integer, String>(responseCode, response.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "postData MalformedURLException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "postData IOException: " + e.getMessage());
        }

        return null;
    }

    @Override
    public boolean startDownload(String resourcePath, String cacheDir)
    {
        String name = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
        if (name.contains("?"))
        {
            name = name.substring(0, name.indexOf("?"));
        }
        String destPath = cacheDir + "/" + name;
        return downloadToFile(resourcePath, destPath, null);
    }

    public boolean startDownload(String resourcePath, String cacheDir, Map<String, String> requestProperties)
    {
        // Unlike the two-argument overload, the file name here keeps any query string.
        String name = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
        String destPath = cacheDir + "/" + name;

        return downloadToFile(resourcePath, destPath, requestProperties);
    }

    public boolean downloadToFile(String resourcePath, String destPath) {
        return downloadToFile(resourcePath, destPath, null);
    }

    public boolean downloadToFile(String resourcePath, String destPath, Map<String, String> requestProperties)
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // Clears the flags left by a previous download so that cancel and hadIOException describe
        // this one.
        mIsCancelled = false;
        mHadIOException = false;

        try {
                String validResourcePath = resourcePath;
                // A path not starting with "http" is appended to mDomain, with "http://" ahead of
                // a bare host as the string download adds it.
                if (resourcePath.indexOf("http") != 0)
                {
                    String errMsg = "Url does not start with http - url: " + resourcePath;
                    ServiceManager.instance().getLogger().log("HttpConnector", errMsg, 1);
                    validResourcePath = (mDomain.indexOf("http") != 0 ? "http://" : "") + mDomain + resourcePath;
                }
                URL url = new URL(validResourcePath);
                connection = (HttpURLConnection) url.openConnection();
                if (requestProperties != null)
                    for (Map.Entry<String, String> entry : requestProperties.entrySet())
                        connection.setRequestProperty(entry.getKey(), entry.getValue());

                connection.connect();
                mResponseCode = connection.getResponseCode();
                // A 304 counts as success and opens no output file, so an existing copy at
                // destPath stays in place.
                if ( mResponseCode == 304) { // not modified
                    Log.d(TAG, "resource wasn't modified, no need to download");
                    mConnection = connection;
                    mStatus = ConnectorStatus.Ready;
                    return true;
                }
                else if (mResponseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    mStatus = ConnectorStatus.Failed;
                    return false;
                }

                mContentLength = connection.getContentLength();
                // Checked only when the server sends a length. The space figure is block size
                // times the blocks still free, and a shortfall is reported through hadIOException.
                if (mContentLength > 0)
                {
                    // StatFs is queried on the destination's parent directory; if it throws, the
                    // catch below turns that into a failure.
                    StatFs freeSpace = new StatFs((new File(destPath).getParent()));
                    long availableBytes = (long)freeSpace.getBlockSize() * (long)freeSpace.getAvailableBlocks();
                    if (availableBytes < mContentLength)
                    {
                        mHadIOException = true;
                        return false;
                    }
                }

                // Published before reading starts so that cancel and isDownloadingToFile see the
                // download as running.
                mConnection = connection;

                input = connection.getInputStream();
                output = new FileOutputStream(destPath);

                // Reads in 4 KB chunks; mTotal grows by each chunk and getDownloadPercentage
                // divides it by mContentLength.
                byte data[] = new byte[4096];
                int count;
                mTotal = 0;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked after each read: the partial file is deleted and
                    // false is returned, with mStatus left unchanged.
                    if (mIsCancelled)
                    {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();

                        File incompleteFile = new File(destPath);
                        incompleteFile.delete();

                        return false;
                    }
                    mTotal += count;
                    output.write(data, 0, count);
                }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
            mStatus = ConnectorStatus.Failed;
            // Only I/O exceptions set hadIOException; any other exception just marks the status
            // Failed.
            mHadIOException = (e instanceof IOException);
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) {
            }
            // Runs on every exit, including the success and 304 returns, so afterwards
            // isDownloadingToFile is false until the next download sets mConnection.
            mConnection = null;
            if (connection != null)
                connection.disconnect();
        }

        mStatus = ConnectorStatus.Ready;
        return true;
    }

    public int getResponseCode() { return mResponseCode; }

    public String getHeader(String fieldName){
        // Reads from the connection kept by the last download, and returns null when none is kept.
        return(mConnection == null) ? null: mConnection.getHeaderField(fieldName);
    }

    public String startDownload(String resourcePath) {
        return startDownload(resourcePath, (Map<String, String>)null);
    }

    public String startDownload(String resourcePath, boolean isExternal) {
        return startDownload(resourcePath, null, isExternal);
    }

    public String startDownload(String resourcePath, Map<String, String> requestProperties)
    {
        return startDownload(resourcePath, requestProperties, false);
    }

    public String startDownload(String resourcePath, Map<String, String> requestProperties, boolean isExternal)
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        StringBuilder result = null;

        try {
            String validResourcePath = resourcePath;
            if ((!resourcePath.startsWith("http://")) && (!resourcePath.startsWith("https://"))) {
                validResourcePath = "http://" + mDomain + resourcePath;
                isExternal = false;
            }
            URL url = new URL(validResourcePath);

            // An external URL must be https: an http URL fails the HttpsURLConnection cast, and
            // the catch then returns null.
            if(isExternal){
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();

                // the platform's default validation runs first, then the issuer must be Amazon
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                // First manager from a factory initialized with a null KeyStore, which selects the
                // platform's default trust anchors.
                final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

                TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }
                    // The chain passes only if default validation succeeds and at least one
                    // certificate's issuer name contains that text, compared in lower case.
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        defaultTrustManager.checkServerTrusted(certs, authType);
                        boolean aws = false;
                        for (X509Certificate c : certs)
                        {
                            if (c.getIssuerDN().getName().toLowerCase().contains("amazon"))
                                aws = true;
                        }
                        if (!aws)
                            throw new CertificateException();
                    }
                }};

                // The context is built with the custom manager above and no client key managers.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustManagers, new SecureRandom());
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            if (requestProperties != null)
                for (Map.Entry<String, String> entry : requestProperties.entrySet())
                    connection.setRequestProperty(entry.getKey(), entry.getValue());


            connection.connect();
            mResponseCode = connection.getResponseCode();
            if ( mResponseCode == 304) { // not modified
                Log.d(TAG, "resource wasn't modified, no need to download");
                mConnection = connection; // getHeader reads from mConnection
                return null;
            }
            else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                return null;
            }

            mConnection = connection;

            input = connection.getInputStream();
            result = new StringBuilder();
            byte data[] = new byte[4096];
            int count;
            mTotal = 0;
            // decoded once whole, so a character split between two reads stays intact
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((count = input.read(data)) != -1) {
                bytes.write(data, 0, count);
            }
            result.append(new String(bytes.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }

        return (result == null) ? null : result.toString();
    }

    public ConnectorStatus getStatus() {
        return mStatus;
    }

    /**
     * Returns -1 while no length is known. For example, 2048 of 8192 bytes gives 25.
     */
    public int getDownloadPercentage()
    {
        // mContentLength and mTotal are counted only by downloadToFile, so the percentage refers
        // to the last file download.
        if (mContentLength <= 0)
            return -1;
        else
            return (int)(100.0 * mTotal / mContentLength);
    }

    public boolean hadIOException() {
        return mHadIOException;
    }

    public boolean isDownloadingToFile() {
        return null != mConnection;
    }

    public boolean cancel() {
        // Succeeds only while mConnection is set and no cancel is pending; a file download acts on
        // the flag after its next read, and the next downloadToFile clears it.
        if (!mIsCancelled && isDownloadingToFile())
        {
            mIsCancelled = true;
            return true;
        }

        return false;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }
}
