/*
 * Volley request that downloads a response body into a file. parseNetworkResponse, run on Volley's
 * network thread, writes the bytes and returns the file, which deliverResponse hands to the
 * listener. When no file is given, the name comes from a digest of the URL inside the download
 * directory. An empty body or a failed write yields a null file.
 */
package com.draverex.niaoda.common.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.DigestUtil;
import com.draverex.niaoda.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件下载请求
 */
public class FileDownloadRequest extends Request<File> {

    private final Response.Listener<File> listener;
    private Map<String, String> headers;
    private File file;

    public FileDownloadRequest(String url, File file, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        this(Request.Method.GET, url, file, listener, errorListener, null);
    }

    public FileDownloadRequest(int method, String url, File file, Response.Listener<File> listener,
                               Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        // With caching off, each download goes to the network and rewrites the file.
        this.setShouldCache(false); //不过滤掉重复的请求
        this.listener = listener;
        this.headers = headers;
        this.file = file;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's default, an empty map.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        saveResponseToFile(response.data); //保存到本地文件
        return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Replaces the file field: it becomes null on an empty body or a write error, so the listener
     * gets null rather than a path to unwritten data.
     */
    private void saveResponseToFile(byte[] data) {
        if (data == null || data.length <= 0) {
            file = null;
            return;
        }
        if (file == null) {
            // The hexDigest of getUrl() names the file, so equal URLs write to the same file.
            file = new File(FileUtils.getDownloadDir(NDApplication.getAppContext()),
                    DigestUtil.hexDigest(getUrl()));
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            Logger.info("Can not to save response to file!", e);
            file = null;
        }
    }
}
