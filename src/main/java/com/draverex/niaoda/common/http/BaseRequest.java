/*
 * Runs a request synchronously through one Volley queue shared by all instances. execute builds a
 * VolleyApiRequest from the overridable hooks for method, URL, body, body types and headers, lets
 * configureRequest adjust it, and enqueues it. It then blocks on a RequestFuture until the decoded
 * result or an error arrives. Because future.get() waits for Volley's delivery, execute must run
 * off the main thread.
 */
package com.draverex.niaoda.common.http;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.log.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public abstract class BaseRequest<T> {
    private static RequestQueue requestQueue = Volley.newRequestQueue(ELApplication.getAppContext());

    static {
        RequestInitializer.init();
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Serves as both the success and the error listener, so get() returns the parsed value or
     * throws an ExecutionException wrapping the VolleyError.
     */
    private RequestFuture<T> future = RequestFuture.newFuture();
    private VolleyApiRequest<T> request;

    /**
     * 执行请求
     *
     * @return 解析好的实体
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public final T execute() throws InterruptedException, ExecutionException {
        // The response type is taken from the generic argument of the concrete class's superclass,
        // e.g. X extends ApiRequest<ApiResponse<User>> yields ApiResponse<User>. The concrete
        // class must therefore directly extend a parameterized request type.
        Type genericSuperclass = getClass().getGenericSuperclass();
        Type actualTypeArgument = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[0];
        request = new VolleyApiRequest<T>(
                getMethod(),
                getUrl(),
                getBody(),
                getRequestBodyType(),
                getResponseBodyType(),
                future,
                future,
                actualTypeArgument);
        request.setHeaders(getHeaders());
        configureRequest(request);
        requestQueue.add(request);
        Logger.debug("Send request " + this.getClass().getSimpleName()
                + "\nUrl:" + request.getUrl()
                + "\nbody:" + getBody());
        return future.get();
    }

    /**
     * 请求方式
     */
    protected int getMethod() {
        return Request.Method.GET;
    }

    /**
     * 请求header
     */
    protected Map<String, String> getHeaders() {
        return null;
    }

    protected RequestBodyType getRequestBodyType() {
        return RequestBodyType.Text;
    }

    protected RequestBodyType getResponseBodyType() {
        return RequestBodyType.Text;
    }

    protected Object getBody() {
        return null;
    }

    protected void configureRequest(VolleyApiRequest volleyApiRequest) {

    }

    public abstract String getUrl();
}
