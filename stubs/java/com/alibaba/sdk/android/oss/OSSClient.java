/*
 * Stand-in for the Aliyun OSS Android client's OSSClient (com.alibaba.sdk.android.oss, not served
 * by Maven Central). It does what that client does for a PutObject, over plain HTTP: the file is
 * PUT to the endpoint (path style, /bucket/key, for an IP endpoint; bucket.host/key otherwise),
 * signed with the OSS header signature (HMAC-SHA1 of verb, MD5, type, date and resource), with
 * progress reported while the body is sent, failed attempts retried up to the configured count,
 * and the answer's ETag handed back. Runs and tests point it at the backend stand-in.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSClient implements OSS {
    private final URI endpoint;
    private final OSSCredentialProvider credentials;
    private final ClientConfiguration conf;

    /**
     * The context argument is ignored here, whereas the library client keeps the application
     * context it gets from it.
     */
    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
        this.credentials = credentials;
        this.conf = conf != null ? conf : new ClientConfiguration();
    }

    @Override
    public PutObjectResult putObject(PutObjectRequest request) throws ClientException, ServiceException {
        File file = new File(request.getUploadFilePath());
        byte[] body;
        try {
            body = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new ClientException("cannot read " + file, e);
        }
        IOException last = null;
        for (int attempt = 0; attempt <= conf.maxErrorRetry; attempt++) {
            try {
                return put(request, body);
            } catch (IOException e) {
                last = e;
            } catch (ServiceException e) {
                if (e.getStatusCode() < 500 || attempt == conf.maxErrorRetry) throw e;
            }
        }
        throw new ClientException("put " + request.getObjectKey() + " failed: " + last, last);
    }

    private PutObjectResult put(PutObjectRequest request, byte[] body) throws IOException, ServiceException {
        String bucket = request.getBucketName(), key = request.getObjectKey();
        String host = endpoint.getHost();
        boolean pathStyle = host.matches("[0-9.]+|\\[.*\\]|localhost");
        String authority = (pathStyle ? "" : bucket + ".") + endpoint.getRawAuthority();
        URL url = new URL(endpoint.getScheme() + "://" + authority + (pathStyle ? "/" + bucket : "") + "/" + key);
        // The content type is fixed to application/octet-stream here, while the library client
        // works out the type from the upload file's extension or the object key.
        String type = "application/octet-stream";
        String md5 = Base64.getEncoder().encodeToString(digest("MD5", body));
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String toSign = "PUT\n" + md5 + "\n" + type + "\n" + date + "\n/" + bucket + "/" + key;

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(conf.connectionTimeout);
        c.setReadTimeout(conf.socketTimeout);
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(body.length);
        c.setRequestProperty("Content-Type", type);
        c.setRequestProperty("Content-MD5", md5);
        c.setRequestProperty("Date", date);
        c.setRequestProperty("Authorization", "OSS " + credentials.getAccessKeyId() + ":" + sign(toSign));
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        try (OutputStream out = c.getOutputStream()) {
            for (int off = 0; off < body.length; off += 8192) {
                int n = Math.min(8192, body.length - off);
                out.write(body, off, n);
                if (progress != null) progress.onProgress(request, off + n, body.length);
            }
        }
        int status = c.getResponseCode();
        if (status / 100 != 2) {
            InputStream err = c.getErrorStream();
            String raw = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
            throw new ServiceException(status, "put " + key + ": HTTP " + status, raw);
        }
        c.getInputStream().readAllBytes();
        String eTag = c.getHeaderField("ETag");
        return new PutObjectResult(status, eTag == null ? null : eTag.replace("\"", ""));
    }

    private String sign(String text) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(credentials.getAccessKeySecret().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
