// Stand-in for AWS's KinesisRecorder (no registry serves the Kinesis connector; the rest of
// com.amazonaws is the real aws-android-sdk-core jar): a small working replacement. Each record is
// saved as a file under its directory; submitAllRecords sends them to the stream with Kinesis
// PutRecords, signed with the core jar's AWS4Signer, and deletes the files the service took. The
// endpoint is the region's Kinesis endpoint, or the system property com.amazonaws.kinesis.endpoint.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;
import android.util.Log;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Regions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KinesisRecorder {
    private static final String TAG = "KinesisRecorder";
    private static final int MAX_RECORDS_PER_REQUEST = 500;

    private final File mDirectory;
    private final Regions mRegion;
    private final AWSCredentialsProvider mCredentialsProvider;
    private long mSequence;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        mDirectory = new File(directory, "records");
        mDirectory.mkdirs();
        mRegion = region;
        mCredentialsProvider = credentialsProvider;
    }

    /** Saves the record for streamName: the first line is the stream, the second the data. */
    public synchronized void saveRecord(byte[] data, String streamName) {
        File file = new File(mDirectory, String.format("%020d-%06d.rec", System.currentTimeMillis(), mSequence++));
        String content = streamName + "\n" + Base64.encodeToString(data, Base64.NO_WRAP);
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "failed to save record - " + e.getMessage());
        }
    }

    /** Sends the saved records, oldest first; those the service did not take stay saved. */
    public synchronized void submitAllRecords() {
        File[] files = mDirectory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files);
        for (int start = 0; start < files.length; start += MAX_RECORDS_PER_REQUEST) {
            List<File> batch = Arrays.asList(files).subList(start, Math.min(files.length, start + MAX_RECORDS_PER_REQUEST));
            try {
                submit(batch);
            } catch (IOException | JSONException e) {
                // Failures are logged and end the pass without reaching the caller, unlike the AWS
                // KinesisRecorder, whose submitAllRecords throws AmazonClientException on an
                // unrecoverable submission error.
                Log.e(TAG, "failed to submit records, they stay saved - " + e.getMessage());
                return;
            }
        }
    }

    private void submit(List<File> batch) throws IOException, JSONException {
        List<File> sent = new ArrayList<>();
        for (String stream : streams(batch)) {
            JSONArray records = new JSONArray();
            List<File> streamFiles = new ArrayList<>();
            for (File file : batch) {
                String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", 2);
                if (lines[0].equals(stream)) {
                    records.put(new JSONObject().put("Data", lines[1]).put("PartitionKey", UUID.randomUUID().toString()));
                    streamFiles.add(file);
                }
            }
            JSONObject answer = putRecords(new JSONObject().put("StreamName", stream).put("Records", records));
            JSONArray results = answer.optJSONArray("Records");
            for (int i = 0; i < streamFiles.size(); i++) {
                if (results == null || !results.getJSONObject(i).has("ErrorCode")) {
                    sent.add(streamFiles.get(i));
                }
            }
        }
        for (File file : sent) {
            file.delete();
        }
    }

    private static List<String> streams(List<File> batch) throws IOException {
        List<String> streams = new ArrayList<>();
        for (File file : batch) {
            String stream = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", 2)[0];
            if (!streams.contains(stream)) {
                streams.add(stream);
            }
        }
        return streams;
    }

    private JSONObject putRecords(JSONObject body) throws IOException, JSONException {
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        String endpoint = System.getProperty("com.amazonaws.kinesis.endpoint", "https://kinesis." + mRegion.getName() + ".amazonaws.com");
        DefaultRequest<Void> request = new DefaultRequest<Void>("Kinesis");
        request.setEndpoint(URI.create(endpoint));
        request.setHttpMethod(HttpMethodName.POST);
        request.addHeader("X-Amz-Target", "Kinesis_20131202.PutRecords");
        request.addHeader("Content-Type", "application/x-amz-json-1.1");
        request.addHeader("Content-Length", String.valueOf(content.length));
        request.setContent(new ByteArrayInputStream(content));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("kinesis");
        signer.setRegionName(mRegion.getName());
        signer.sign(request, mCredentialsProvider.getCredentials());

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("PutRecords answered HTTP " + connection.getResponseCode());
            }
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
