/*
 * Holds the endpoint, app key and session values for one API connection and builds signed POST
 * calls that DMOBackendResponse sends. A single shared instance is installed once through
 * setSharedBackendConnection and read through sharedBackendConnection, which throws until it is
 * set. initWithURLKeyAndSecret must run before any call, because it fills the URL, key, secret and
 * the session hash, m_token and bundle id taken from DMOAnalytics.getSysInfo(). Each remote call
 * copies its parameters, adds the common fields, signs the sorted pairs with HMAC-SHA1 and passes
 * the map on. Each reply is fed back through _processStandardResponseFields, and the inner
 * Analytics class builds tracking calls the same way with its own signing routine.
 */
package com.welteno.network;

import com.welteno.analytics.DMOAnalytics;
import com.welteno.mocha.NSData;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.Utilities;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.UIDevice;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DMOBackendConnection extends NSObject {
    private String appKey;
    private String appSecret;
    private NSURL apiURL;
    /**
     * Taken from the session_hash entry of the system info in initWithURLKeyAndSecret and sent as
     * session_hash by every call.
     */
    private String sessionID;
    private HashMap<String, Object> sysInfo;
    /**
     * Taken from the m_token entry of the system info and sent as m_token by every call.
     */
    private String mToken;
    /**
     * Sent only by the Analytics tracking calls, as bundle_id.
     */
    private String bundleId;

    public String appKey() {
        return this.appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String appSecret() {
        return this.appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String authenticatedUsername() {
        return this.authenticatedUsername;
    }

    public void setAuthenticatedUsername(String authenticatedUsername) {
        this.authenticatedUsername = authenticatedUsername;
    }

    public String authenticatedEmailAddress() {
        return this.authenticatedEmailAddress;
    }

    public void setAuthenticatedEmailAddress(String authenticatedEmailAddress) {
        this.authenticatedEmailAddress = authenticatedEmailAddress;
    }

    public String authenticatedID() {
        return this.authenticatedID;
    }

    public void setAuthenticatedID(String authenticatedID) {
        this.authenticatedID = authenticatedID;
    }

    public String clientIdentifier() {
        return this.clientIdentifier;
    }

    public void setClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public String sessionID() {
        return this.sessionID;
    }

    @SuppressWarnings("unused")
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    private String tokenInfo;
    private String authenticatedUsername;
    private String authenticatedEmailAddress;
    private String authenticatedID;
    /**
     * Has no setter; it is filled only from the authenticated_avatar field of responses and read
     * by authenticatedAvatarURL.
     */
    private String authenticatedAvatar;
    /**
     * Added to a call as client_id only when it is non-null and non-empty.
     */
    private String clientIdentifier;
    /**
     * Process-wide instance; it can be set only once, through setSharedBackendConnection.
     */
    private static DMOBackendConnection gSharedBackend;
    /**
     * Inner-class instance bound to this connection, so its calls read this object's key, secret,
     * session hash, m_token and bundle id.
     */
    private final Analytics analytics = new Analytics();

    public static DMOBackendConnection sharedBackendConnection() {
        if (gSharedBackend == null) {
            throw new IllegalStateException("DMOBackendConnection not initialized.");
        }

        return gSharedBackend;
    }

    /**
     * A second call throws, even with the same instance. Passing null leaves the slot empty, so a
     * later call can still set it.
     */
    public static void setSharedBackendConnection(DMOBackendConnection sharedBackend) {
        if (gSharedBackend != null) {
            throw new IllegalStateException("DMOBackendConnection already initialized.");
        }

        gSharedBackend = sharedBackend;
    }

    /**
     * Returns this so it can be chained after the constructor. It clears the username and ID but
     * not the email or avatar. The system-info values are cast to String, so a value of another
     * type throws ClassCastException.
     */
    public DMOBackendConnection initWithURLKeyAndSecret(NSURL apiURL, String appKey, String appSecret) {
        this.apiURL = apiURL;
        this.appKey = appKey;
        this.appSecret = appSecret;

        this.authenticatedUsername = null;
        this.authenticatedID = null;

        sysInfo = DMOAnalytics.getSysInfo();
        sessionID = (String) sysInfo.get("session_hash");
        mToken = (String) sysInfo.get("m_token");
        bundleId = (String) sysInfo.get("bundle_id");
        return this;
    }

    /**
     * Builds the text to sign as METHOD&encoded(URL)&encoded(pairs), with pairs in sorted key
     * order. Example: {b="x y", a=1} gives pairs "a=1" and "b=x%2By". The space first becomes "+"
     * and the encoder then turns it into %2B. The joined string is encoded again to
     * "a%3D1%26b%3Dx%252By". The HMAC digest is Base64-encoded and then URL-encoded, ready to be
     * placed in a form field.
     */
    private String _signatureFromArgumentsAndHttpMethod(HashMap<String, Object> inArguments, String inHttpMethod) {
        String rawHash;
        String[] queryPairs = new String[inArguments.size()];
        // Keys are sorted with compareTo, so slot i of queryPairs holds the pair for the i-th key
        // in lexicographic order.
        String[] queryKeys = Utilities.sortedArrayUsingSelector(inArguments.keySet(), new Selector("compareTo"));

        for (int i = 0; i < queryKeys.length; ++i) {
            String queryKey = queryKeys[i];
            Object queryValue = inArguments.get(queryKey);

            if (!(queryValue instanceof NSData)) {
                // A null value throws NullPointerException here, so every value passed to a call
                // must be non-null.
                queryValue = queryValue.toString().replace(" ", "+");
                queryPairs[i] = queryKey + "=" + URLEncoder.encode(queryValue.toString());
            }
        }

        rawHash = Utilities.stringWithFormat("%@&%@&%@",
                inHttpMethod,
                URLEncoder.encode(apiURL.toString()),
                URLEncoder.encode(Utilities.concatString(queryPairs, "&")));

        // The HMAC key is appSecret followed by a literal '&'.
        NSData keyBytes = Utilities.dataUsingEncoding(Utilities.stringWithFormat("%@&", appSecret), 0);
        NSData dataBytes = Utilities.dataUsingEncoding(rawHash, 0);
        byte[] bytes = CCHmac(keyBytes, dataBytes);
        NSData data = NSData.dataWithBytesNoCopy(bytes);
        String encodedBytes = data.base64Encoding();
        String urlEncodedBytes = URLEncoder.encode(encodedBytes);
        return urlEncodedBytes;
    }

    /**
     * Copies both NSData buffers into plain byte arrays and returns the 20-byte HmacSHA1 digest
     * from javax.crypto. The checked key and algorithm exceptions are rethrown as unchecked
     * IllegalStateException.
     */
    private static byte[] CCHmac(NSData inKeyData, NSData inClearTextData) {

        byte[] keyData = new byte[inKeyData.length()];
        inKeyData.getBytesLength(keyData, keyData.length);
        SecretKeySpec keySpec = new SecretKeySpec(keyData, "HmacSHA1");
        byte[] digest = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);

            byte[] clearTextData = new byte[inClearTextData.length()];
            inClearTextData.getBytesLength(clearTextData, clearTextData.length);
            digest = mac.doFinal(clearTextData);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Invalid key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unsupported encryption algorithm", e);
        }

        return digest;
    }

    /**
     * Works on a copy, so the caller's map is not changed. The common fields overwrite any caller
     * entries with the same names. The signature is computed before api_sig is added, so api_sig
     * is not part of the signed text. No network traffic happens here; the returned response
     * fetches lazily or asynchronously.
     */
    public DMOBackendResponse _callRemoteMethodWithParameters(String method, HashMap<String, Object> inParams) {
        String signature;
        HashMap<String, Object> params = new HashMap(inParams);
        params.put("method", method);
        params.put("format", "plist");
        params.put("api_key", appKey);
        params.put("m_token", mToken);
        params.put("session_hash", sessionID);
        params.put("timestamp", getUnixTimestamp());

        if (clientIdentifier != null && clientIdentifier.length() > 0) {
            params.put("client_id", clientIdentifier);
        }

        signature = _signatureFromArgumentsAndHttpMethod(params, "POST");

        params.put("api_sig", signature);

        return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(this, params);
    }

    /**
     * DMOBackendResponse calls this on every response() access. A field overwrites the stored
     * login state only when it is present and non-empty, so a reply without these fields keeps the
     * earlier state. A value that is not a String throws ClassCastException.
     */
    void _processStandardResponseFields(HashMap<String, Object> inResponse) {
        String authenticated = (String) inResponse.get("authenticated");

        if (authenticated != null && authenticated.length() > 0) {
            this.authenticatedUsername = authenticated;
        }

        authenticated = (String) inResponse.get("authenticated_id");

        if (authenticated != null && authenticated.length() > 0) {
            this.authenticatedID = authenticated;
        }

        authenticated = (String) inResponse.get("authenticated_email");

        if (authenticated != null && authenticated.length() > 0) {
            this.authenticatedEmailAddress = authenticated;
        }

        authenticated = (String) inResponse.get("authenticated_avatar");

        if (authenticated != null && authenticated.length() > 0) {
            this.authenticatedAvatar = authenticated;
        }
    }

    /**
     * Returns null when no non-empty avatar value has arrived in a response.
     */
    public NSURL authenticatedAvatarURL() {
        return authenticatedAvatar != null && authenticatedAvatar.length() > 0
                ? NSURL.URLWithString(authenticatedAvatar) : null;
    }

    public NSURL URL() {
        return apiURL;
    }

    /**
     * Logged-in state depends on the username alone, not on the ID or email.
     */
    public boolean authenticated() {
        return this.authenticatedUsername != null && this.authenticatedUsername.length() > 0;
    }

    @SuppressWarnings("unused")
    private DMOBackendResponse loginUsernameAndPassword(String username, String password) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);

        return _callRemoteMethodWithParameters("tapulous.auth.login", params);
    }

    @SuppressWarnings("unused")
    private DMOBackendResponse logout() {
        // Login state is cleared locally as soon as the logout call is built, whatever the server
        // replies. Email and avatar are kept.
        authenticatedUsername = null;
        authenticatedID = null;
        return _callRemoteMethodWithParameters("tapulous.auth.logout", new HashMap<String, Object>());
    }

    @SuppressWarnings("unused")
    private DMOBackendResponse createUsernamePasswordEmailAndAvatar(
            String username, String password, String email, String avatar) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        // A missing or empty avatar is sent as an empty string, so the avatar key is always
        // present and signed.
        if (avatar != null && avatar.length() > 0) {
            params.put("avatar", avatar);
        } else {
            params.put("avatar", "");
        }
        return _callRemoteMethodWithParameters("tapulous.auth.create", params);
    }

    @SuppressWarnings("unused")
    private DMOBackendResponse getCommentsForAppEntityIdAndType(String app, String entityId, int type) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app", app);
        params.put("type", type);
        params.put("entity_id", entityId);
        // Always asks for the first page with 20 entries. The Integer values are sent through
        // toString().
        params.put("page", 0);
        params.put("per_page", 20);

        return _callRemoteMethodWithParameters("tapulous_comments_get", params);
    }

    @SuppressWarnings("unused")
    private DMOBackendResponse addCommentToEntityIdForAppAndType(String comment, String entityId, String app, int type) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("comment", comment);
        params.put("app", app);
        params.put("entity_id", entityId);
        params.put("type", type);
        return _callRemoteMethodWithParameters("tapulous_comments_add", params);
    }

    /**
     * Seconds since the epoch as a decimal string. The milliseconds are divided by 1000, so
     * 1700000000123 ms becomes "1700000000".
     */
    protected static String getUnixTimestamp() {
        return Long.toString(new Date().getTime() / 1000);
    }

    public Analytics analytics() {
        return analytics;
    }

    /**
     * Non-static inner class; it reads the enclosing connection's fields directly.
     */
    public class Analytics {
        /**
         * Returns a new map on each call, so callers may add to it freely. onlineflag is the
         * ordinal of the DMONetworkStatus value, so its number depends on the order in which that
         * enum declares its constants.
         */
        private HashMap<String, Object> coreTrackingInfo() {

            DMONetworkStatus connectionType = UIDevice.currentDevice.internetConnectionStatus();
            int connectionIntType = connectionType.ordinal();
            String connectionString = Integer.toString(connectionIntType);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("session_hash", sessionID);
            params.put("m_token", mToken);
            params.put("timestamp", getUnixTimestamp());
            params.put("onlineflag", connectionString);
            params.put("api_key", appKey);
            params.put("bundle_id", bundleId);

            return params;
        }

        /**
         * Sorts, skips and encodes pairs like the main signer, except that a null value becomes an
         * empty string. The signed text is built from the encoded pair string alone, without the
         * method and URL. It is signed with the same appSecret-plus-'&' key.
         */
        private String _analyticsSignatureFromArgumentsAndHttpMethod(HashMap<String, Object> inArguments, String inHttpMethod) {

            String[] queryPairs = new String[inArguments.size()];
            String[] queryKeys = Utilities.sortedArrayUsingSelector(inArguments.keySet(), new Selector("compareTo"));

            // queryPairs and queryKeys have the same length, one slot per key.
            for (int i = 0; i < queryPairs.length; i++) {
                String queryKey = queryKeys[i];
                Object queryValue = inArguments.get(queryKey);

                if (queryValue instanceof NSData) {
                    continue;
                }

                if (queryValue != null) {
                    queryValue = queryValue.toString().replace(" ", "+");
                } else {
                    queryValue = "";
                }

                queryPairs[i] = queryKey + "=" + URLEncoder.encode(queryValue.toString());
            }

            String hash = URLEncoder.encode(Utilities.concatString(queryPairs, "&"));
            String rawHash = hash.replaceFirst("%@", hash);

            NSData keyBytes = Utilities.dataUsingEncoding(Utilities.stringWithFormat("%@&",
                    appSecret), 0);
            NSData dataBytes = Utilities.dataUsingEncoding(rawHash, 0);
            byte[] bytes = CCHmac(keyBytes, dataBytes);
            NSData data = NSData.dataWithBytesNoCopy(bytes);
            String encodedBytes = data.base64Encoding();
            String urlEncodedBytes = URLEncoder.encode(encodedBytes);
            return urlEncodedBytes;
        }

        /**
         * The data field is sent only when a context is given, and it is then covered by the
         * signature.
         */
        public DMOBackendResponse callAnalyticsRemoteMethodWithContext(String method, String inContext) {

            String context = inContext == null ? "" : inContext;
            HashMap<String, Object> params = coreTrackingInfo();

            params.put("method", method);
            if (inContext != null) {
                params.put("data", context);
            }

            String signature = _analyticsSignatureFromArgumentsAndHttpMethod(params, "POST");
            params.put("api_sig", signature);
            return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(DMOBackendConnection.this, params);
        }

        /**
         * Copies the caller's map. The core tracking fields and method are then put on top, so
         * they replace any caller entries with those names.
         */
        public DMOBackendResponse callInitialAnalyticsRemoteMethodWithParameters(String method, HashMap<String, Object> params) {

            params = new HashMap<String, Object>(params);
            params.putAll(coreTrackingInfo());
            params.put("method", method);

            if (clientIdentifier != null && clientIdentifier.length() > 0) {
                params.put("client_id", clientIdentifier);
            }

            String signature = _analyticsSignatureFromArgumentsAndHttpMethod(params, "POST");
            params.put("api_sig", signature);

            return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(DMOBackendConnection.this, params);
        }

        /**
         * Merge order is: the context map or data string first, then either params or the core
         * tracking fields, then method. Later entries win on a key clash. When params is non-null
         * the core tracking fields are not added. Example: context "x" with params null gives
         * data=x, the six core fields and method, which are then signed.
         */
        public DMOBackendResponse callAnalyticsRemoteMethod(
                String method,
                HashMap<String, Object> params,
                Object context) {

            HashMap<String, Object> postParams = new HashMap<String, Object>();
            if (context instanceof HashMap) {
                postParams.putAll((HashMap) context);
            } else if (context instanceof String) {
                postParams.put("data", context);
            }

            if (params != null) {
                postParams.putAll(params);
            } else {
                postParams.putAll(coreTrackingInfo());
            }

            postParams.put("method", method);

            // An api_sig already present in the merged entries is kept as given and not
            // recomputed.
            if (!postParams.containsKey("api_sig")) {
                String signature = _analyticsSignatureFromArgumentsAndHttpMethod(postParams, "POST");
                postParams.put("api_sig", signature);
            }

            return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(
                    DMOBackendConnection.this, postParams);
        }
    }
}
