/*
 * Turns a parameter map into a multipart/form-data POST to the connection's URL and gets the
 * property-list reply either synchronously or asynchronously. On the synchronous path the first
 * response() call fetches and caches the map, and statusCode, statusText, ok and content read from
 * that cache. On the asynchronous path, started by returnTargetActionAndUserData or ignoreReturn,
 * the target and selector are wrapped in an NSInvocation and a DMOHTTPRequest is started.
 * _httpRequestDone then parses the body, stores it as the cached response and invokes the
 * callback. Every cached reply passes through the connection's _processStandardResponseFields, and
 * transport failures post kDMOBackendConnectionFailureNotification.
 */
package com.welteno.network;

import android.util.Log;

import com.welteno.analytics.DMOAnalyticsSysInfo;
import com.welteno.mocha.NSData;
import com.welteno.mocha.NSError;
import com.welteno.mocha.NSHTTPURLResponse;
import com.welteno.mocha.NSInvocation;
import com.welteno.mocha.NSMethodSignature;
import com.welteno.mocha.NSMutableURLRequest;
import com.welteno.mocha.NSNotificationCenter;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSPropertyListSerialization;
import com.welteno.mocha.NSURLConnection;
import com.welteno.mocha.NSURLRequest;
import com.welteno.mocha.NSURLResponse;
import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.SelectorTarget;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DMOBackendResponse extends NSObject {

    /**
     * Notification name posted with a null object whenever a fetch fails or returns a bad status.
     */
    public static String kDMOBackendConnectionFailureNotification = "BackendConnectionFailureNotification";
    /**
     * Lock object shared by all instances for updating DMOBackendResponseCount.
     */
    private static String DMOBackendMutex = "mutex";
    /**
     * Number of asynchronous requests started and not yet completed, counted across all instances.
     */
    private static int DMOBackendResponseCount = 0;
    /**
     * Multipart boundary used in the Content-Type header, before every part and in the closing
     * delimiter.
     */
    private static String multipartSeparator = "GOGO-87dae883c6039b244c0d341f45f8-SEP";
    /**
     * Cached parsed reply; it stays null until a fetch completes.
     */
    HashMap<String, Object> _response;
    DMOBackendConnection connection;
    Object object;
    HashMap<String, Object> _params;
    NSMutableURLRequest request;
    /**
     * Set while an asynchronous request is running and cleared after its callback has run.
     */
    DMOHTTPRequest httpRequest;
    /**
     * When true, asynchronous completion still caches the reply but skips the callback.
     */
    boolean dontReturn;
    private boolean isPending;

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }

    /**
     * Builds the whole body at once, one part per map entry, in HashMap iteration order. For
     * example, format=plist becomes "--boundary\r\nContent-Disposition: form-data;
     * name="format"\r\n\r\nplist\r\n". A null value throws IllegalStateException naming the key.
     */
    public DMOBackendResponse initWithConnectionAndPOSTDictionary(DMOBackendConnection c,
                                                                  HashMap<String, Object> params) {
        String addstr;
        connection = c;
        _params = params;
        request = new NSMutableURLRequest();
        request.setCachePolicy(NSURLRequest.CachePolicy.ReloadIgnoringLocalAndRemoteCacheData);
        request.setURL(connection.URL());
        request.setHTTPMethod("POST");
        StringBuilder body = new StringBuilder();
        String contentType = "multipart/form-data; boundary=" + multipartSeparator;

        // The value comes first and the header name second in this call.
        request.setValueForHTTPHeaderField(contentType, "Content-Type");
        //Setting user / pass info
        request.setValueForHTTPHeaderField("FD " + DMOAnalyticsSysInfo.getCellophaneUsername() + ":" + DMOAnalyticsSysInfo.getCellophanePassword(), "Authorization");

        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            Object value = entry.getValue();
            // ByteBuffer and NSData values become octet-stream file parts. Their text is the
            // buffer's char view or the NSData's toString().
            if(value instanceof ByteBuffer)
            {
                addstr = String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"uplodedPhoto\"\r\nContent-Type: application/octet-stream\r\n\r\n",multipartSeparator,entry.getKey());
                body.append(addstr);
                ByteBuffer bb = (ByteBuffer)value;
                body.append(bb.asCharBuffer());
                body.append("\r\n");
                continue;
            }
            if(value instanceof NSData)
            {
                addstr = String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"uplodedPhoto\"\r\nContent-Type: application/octet-stream\r\n\r\n",multipartSeparator,entry.getKey());
                body.append(addstr);
                body.append(value.toString());
                body.append("\r\n");
                continue;
            }
            if(value!=null)
            {
                addstr = String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",multipartSeparator,entry.getKey(),value.toString());
                body.append(addstr);
            }
            else
            {
                throw new IllegalStateException(entry.getKey() + " has a null value - " + params.toString());
            }
        }
        // The closing delimiter "--boundary--\r\n" ends the multipart body.
        body.append("--");
        body.append(multipartSeparator);
        body.append("--\r\n");
        request.setHTTPBody(body);
        // Clearing the cache makes the next response() call fetch with the new request.
        _response = null;
        return this;
    }

    public DMOBackendConnection connection() {
        return connection;
    }

    public Object object() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public HashMap<String, Object> _params() {
        return _params;
    }

    public void set_params(HashMap<String, Object> _params) {
        this._params = _params;
    }

    /**
     * True only for status code 1; a failed or unparsable fetch gives -1.
     */
    public boolean ok() {
        return this.statusCode() == 1;
    }

    /**
     * Calling this may block, because response() fetches synchronously on first use. The expected
     * shape is {status: {code: Integer, reason: String}}; -1 is returned when any level is
     * missing.
     */
    public int statusCode() {
        Integer state = -1;
        HashMap<String, Object> res = this.response();
        if (res == null) {
            return state;
        }

        HashMap<String, Object> status = (HashMap<String, Object>) res.get("status");

        if (status != null) {
            Integer code = (Integer) status.get("code");

            if (code != null) {
                return code;
            }
        }

        return state;
    }

    public String statusText() {
        HashMap<String, Object> res = this.response();
        HashMap<String, Object> status = res != null ? (HashMap<String, Object>) res.get("status") : null;

        return status != null ? (String) status.get("reason") : null;
    }

    /**
     * An empty-string content is returned as null, so callers have only null to test for.
     */
    public Object content() {
        HashMap<String, Object> res = this.response();
        Object content = res != null ? res.get("content") : null;

        if (content != null) {
            if (content instanceof String) {
                if (((String) content).length() == 0) {
                    return null;
                }
            }
        }

        return content;
    }

    /**
     * A null fetch result, meaning no HTTP response, is not cached, so the next call tries again.
     * Each call reapplies the login fields to the connection.
     */
    public HashMap<String, Object> response() {
        if (_response == null) {
            _response = this._fetchResponseForRequest(this.request);
        }

        if (_response != null) {
            this.connection._processStandardResponseFields(_response);
        }

        return _response instanceof HashMap ? (HashMap<String, Object>) _response : null;
    }

    /**
     * Runs the request in the background against this object's no-op _ignoreReturn. The only
     * effects are the cached reply and the updated connection login state.
     */
    public void ignoreReturn() {
        this.returnTargetAndAction(this, new Selector("_ignoreReturn"));
    }

    public void returnTargetAndAction(Object target, Selector action) {
        this.returnTargetActionAndUserData(target, action, null);
    }

    /**
     * The details map carries the invocation, the request and optional user data. It is stored on
     * the DMOHTTPRequest and read back in _httpRequestDone.
     */
    public void returnTargetActionAndUserData(Object target, Selector action, HashMap<String, Object> userData) {
        NSMethodSignature sig = NSObject.methodSignatureForSelector(target, action);
        NSInvocation call = NSInvocation.invocationWithMethodSignature(sig);
        call.setTarget(target);
        call.setSelector(action);

        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("return", call);
        details.put("request", this.request);

        if (userData != null) {
            details.put("userData", userData);
        }
        this._asyncFetchResponse(details);
    }

    private void cancel() {
        httpRequest.cancelRequest();
        this.dontReturn = true;
    }

    private void clearReturnTarget() {
        this.dontReturn = true;
    }


    /**
     * Sends the request and blocks until it finishes. With no HTTP response it posts the failure
     * notification and returns null. A status other than 200 or 204, an error or null data also
     * posts the notification, but the body is still parsed. An unparsable body yields an empty
     * map, so statusCode returns -1.
     */
    private HashMap<String, Object> _fetchResponseForRequest(NSURLRequest inRequest) {
        Object results;
        Out<NSURLResponse> response = new Out<NSURLResponse>();
        Out<NSError> error = new Out<NSError>();

        NSData requestData = NSURLConnection.sendSynchronousRequestReturningResponseAndError(inRequest, response, error);

        NSHTTPURLResponse outHTTPResponse = (NSHTTPURLResponse) response.getValue();

        if (outHTTPResponse == null) {
            NSNotificationCenter.defaultCenter().postNotificationNameAndObject(DMOBackendResponse.kDMOBackendConnectionFailureNotification, null);
            results = null;
        } else {
            int statusCode = outHTTPResponse.statusCode();

            if ((statusCode != 200 && statusCode != 204) ||
                    (error.hasValue() && error.getValue() != null) || requestData == null) {

                NSNotificationCenter.defaultCenter().postNotificationNameAndObject(DMOBackendResponse.kDMOBackendConnectionFailureNotification, null);
            }

            results = NSPropertyListSerialization.propertyListWithDataOptionsFormatAndError(
                    requestData,
                    NSPropertyListSerialization.NSPropertyListReadOptions.Default,
                    NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
                    null);

            if (results != null) {
                results = ((HashMap<String, Object>) results);
            } else {
                results = new HashMap<String, Object>();
            }
        }

        return (HashMap<String, Object>) results;
    }

    /**
     * The same selector serves as both done and error action, so success and failure both end in
     * _httpRequestDone.
     */
    private void _asyncFetchResponse(HashMap<String, Object> details) {

        synchronized (DMOBackendMutex) {
            DMOBackendResponseCount++;
        }

        httpRequest = DMOHTTPRequest.dataWithRequest((NSURLRequest) details.get("request"));
        httpRequest.setTargetDoneActionAndErrorAction(this,
                new Selector("_httpRequestDone"),
                new Selector("_httpRequestDone"));
        httpRequest.setObject(details);

        httpRequest.startRequest();
    }

    /**
     * The response() call stores the login fields on the connection before the callback runs.
     */
    private void _asyncResponseDone(HashMap<String, Object> results) {

        synchronized (DMOBackendMutex) {
            DMOBackendResponseCount--;

            if (DMOBackendResponseCount == 0) {
            }
        }

        _response = (HashMap<String, Object>) results.get("response");
        this.response();

        if (!this.dontReturn) {
            NSInvocation call = (NSInvocation) results.get("return");

            // Slots 0 and 1 of the invocation hold target and selector, so a one-parameter
            // callback has 3 arguments and receives this response at index 2.
            if (call.methodSignature().numberOfArguments() > 2) {
                call.setArgumentAtIndex(this, 2);
            }

            // User data is passed only when present and the callback takes a second parameter, at
            // index 3.
            if (results.get("userData") != null && call.methodSignature().numberOfArguments() > 3) {
                HashMap<String, Object> userData = (HashMap<String, Object>) results.get("userData");
                call.setArgumentAtIndex(userData, 3);
            }
            call.invokeWithError(null);
        }
    }

    /**
     * No-op callback used by ignoreReturn.
     */
    @SelectorTarget
    public void _ignoreReturn(Object result) {
    }

    /**
     * Parses the body held by httpRequest rather than the passed argument. Parse errors are
     * logged, and a null result becomes an empty map. httpRequest is cleared only after the
     * callback returns.
     */
    @SelectorTarget
    public void _httpRequestDone(DMOHTTPRequest inRequest) {
        Out<NSError> error = new Out<NSError>();
        HashMap<String, Object> response = (HashMap<String, Object>) NSPropertyListSerialization.propertyListWithDataOptionsFormatAndError(
                httpRequest.data(),
                NSPropertyListSerialization.NSPropertyListReadOptions.Default,
                NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
                error
        );

        if (error.hasValue()) {
            Log.e(this.getLogPrefix(), "NSPropertyListSerialization error: " + error.getValue());
        }

        if (response == null) {
            response = new HashMap<String, Object>();
        }

        HashMap<String, Object> details = (HashMap<String, Object>) this.httpRequest.object();
        HashMap<String, Object> userData = (HashMap<String, Object>) details.get("userData");

        HashMap<String, Object> results = new HashMap<String, Object>();
        results.put("response", response);
        results.put("return", details.get("return"));

        if (userData != null) {
            results.put("userData", userData);
        }

        this._asyncResponseDone(results);

        httpRequest = null;
    }
}
