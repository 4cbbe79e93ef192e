package com.obneno.ring.l8star.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.obneno.ring.l8star.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Finds and fetches the ring's firmware images in an Aliyun OSS bucket. Images are the objects
 * {@code ota/<version>.bin}, named by the 11-character firmware version (e.g. 31.60.02.05); the
 * images for a ring share the first two characters of its firmware_version. The endpoint and the
 * bucket are settings, so runs and tests can point them at the cloud stand-in.
 */
public class Aliyun {
    private static final String TAG = Aliyun.class.getSimpleName();

    public static final String DEFAULT_ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com";
    public static final String DEFAULT_BUCKET = "l8star";
    // No keys are known; the bucket's images are read with these placeholders.
    private static final String ACCESS_KEY_ID = "ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "ACCESS_KEY_SECRET";
    private static final String OTA_PREFIX = "ota/";
    private static final String OTA_SUFFIX = ".bin";
    private static final String VERSION = "\\p{XDigit}{2}(\\.\\p{XDigit}{2}){3}";

    /** True while a firmware check is under way. */
    public static boolean otaGetting = false;

    private Context mContext;
    private OSS oss;
    private String bucket;
    private String otaVersion; // the newest image found for the bound ring

    public Aliyun(Context context) {
        mContext = context;
    }

    public void initOSSClient() {
        String endpoint = (String) SPUtils.get(mContext, "oss_endpoint", DEFAULT_ENDPOINT);
        bucket = (String) SPUtils.get(mContext, "oss_bucket", DEFAULT_BUCKET);
        oss = new OSSClient(mContext.getApplicationContext(), endpoint,
                new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET), new ClientConfiguration());
    }

    /** Lists the bucket's images in the background, keeps the newest for the bound ring, then broadcasts ACTION_OTA_SEARCHED. */
    public void getOTAFiles() {
        otaGetting = true;
        final String firmware = (String) SPUtils.get(mContext, "firmware_version", "");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String newest = null;
                    String family = firmware.matches(VERSION) ? firmware.substring(0, 2) : null;
                    ListObjectsRequest request = new ListObjectsRequest(bucket);
                    request.setPrefix(OTA_PREFIX);
                    for (OSSObjectSummary summary : oss.listObjects(request).getObjectSummaries()) {
                        String version = versionOf(summary.getKey());
                        if (version != null && family != null && version.startsWith(family)
                                && (newest == null || isNewer(version, newest))) {
                            newest = version;
                        }
                    }
                    otaVersion = newest;
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "getOTAFiles()", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean listed) {
                if (listed) {
                    mContext.sendBroadcast(new Intent("com.obneno.ring.l8star.ACTION_OTA_SEARCHED"));
                } else {
                    otaGetting = false;
                }
            }
        }.execute();
    }

    /** Whether the image found is newer than the ring's firmware; kept as ota_available and announced. */
    public boolean chkOTA() {
        String firmware = (String) SPUtils.get(mContext, "firmware_version", "");
        boolean available = otaVersion != null && isNewer(otaVersion, firmware);
        SPUtils.put(mContext, "ota_available", available);
        mContext.sendBroadcast(new Intent("com.obneno.ring.l8star.ACTION_CHK_UPGRADE"));
        return available;
    }

    /** Fetches the image found in the background, hands it to OTA, then broadcasts ACTION_OTA_REQUEST. */
    public void downloadOTAFile() {
        final String key = OTA_PREFIX + otaVersion + OTA_SUFFIX;
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                try {
                    GetObjectResult result = oss.getObject(new GetObjectRequest(bucket, key));
                    InputStream in = result.getObjectContent();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    return out.toByteArray();
                } catch (Exception e) {
                    Log.e(TAG, "downloadOTAFile()", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(byte[] image) {
                if (image != null) {
                    OTA.setImage(image);
                    mContext.sendBroadcast(new Intent("com.obneno.ring.l8star.ACTION_OTA_REQUEST"));
                } else {
                    otaGetting = false;
                }
            }
        }.execute();
    }

    /** The version that an image's key names, or null when the key is not ota/XX.XX.XX.XX.bin. */
    private static String versionOf(String key) {
        if (key.matches(OTA_PREFIX + VERSION + OTA_SUFFIX)) {
            return key.substring(OTA_PREFIX.length(), key.length() - OTA_SUFFIX.length());
        }
        return null;
    }

    /** Whether version a is newer than b (both XX.XX.XX.XX), comparing the hex fields in order. */
    public static boolean isNewer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < x.length; i++) {
            int diff = Integer.parseInt(x[i], 16) - Integer.parseInt(y[i], 16);
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }
}
