package com.pelteria.cafe.dphwalletmobilesdk;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;

/**
 * This is abstarct class which is used to communicate with server via Http.
 */
public abstract class HTTPHandler {
    // ********************************************
    //
    // global constant
    //
    // ********************************************
    /** Content-Type */
    protected static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /** Content-Length */
    protected static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    /** Timeout interval to app - 60 seconds */
    protected static final int TIMEOUT_INTERVAL = 60000; // interval 60 seconds

    // ********************************************
    //
    // private variables
    //
    // ********************************************
    /** Cookie manager accepting all cookies */
    protected static CookieManager cookieManager;

    /** Instance of HTTPHandler - For singleton pattern */
    private static volatile HTTPHandler instance;

    /** Error if any */
    private SSError httpRequestError = null;

    // ********************************************
    //
    // protected variables
    //
    // ********************************************

    /** Http Status Code */
    protected int httpStatusCode = 0;

    /* Http Header */
    protected HashMap<String, String> hashMapHttpHeader = null;

    // ********************************************
    //
    // open getter methods
    //
    // ********************************************
    /** Get Http request error - Returns the error occured if any */
    public final SSError getHttpRequestError() {
        return httpRequestError;
    }

    /**
     * Get Http Status Code - Returns the status code of the HTTP request
     */
    public final int getHttpStatusCode() {
        // Returns 0 after each reset until a response code is read.
        return httpStatusCode;
    }

    // ********************************************
    //
    // open methods
    //
    // ********************************************
    /**
     * Get Instance of HTTPHandler - Method to get instance of HTTPHandler It is singleton class
     * object
     */
    public static final HTTPHandler getInstance() {
        // The first call builds the handler under the class lock. The cookie manager and header
        // map are set up only here, before the instance is returned.
        if (instance == null) {
            synchronized (HTTPHandler.class) {
                if (instance == null) {
                    cookieManager = new CookieManager();
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                    HTTPHandler handler = new DefaultHTTPHandler();
                    // postResetVariables clears this map on every request, so it must exist before
                    // the handler is published to other threads.
                    handler.hashMapHttpHeader = new HashMap<String, String>();
                    instance = handler;
                }
            }
        }

        return instance;
    }

    /**
     * Http post, return server as string
     *
     * @param url, your target URL
     * @param requestData, request data in string format.
     * @return http response in string format
     */
    protected final String httpPost(final String url, final String requestData) {
        // Always POST; subclasses call this rather than choosing the method.
        return httpRequest(url, requestData, true);
    }

    /**
     * Http common request, return server as string
     *
     * @param url, your target URL
     * @param requestData, request data in string format.
     * @param isPost, true for post, false for get
     * @return http response in string format
     */
    public final String httpRequest(final String url, final String requestData, boolean isPost) {
        // Status and error are cleared first, then the header map, before the request runs, so
        // values from an earlier call do not carry into this one.
        resetVariables();

        // Clears the header map; the map is only created in getInstance.
        postResetVariables();

        return performHTTPRequest(url, requestData, isPost);
    }

    /**
     * Reset all necessary variables to ensure always clean up all of necessary parameters
     * individually no matter what happens
     */
    protected void resetVariables() {
        // reset http request error & status code
        httpRequestError = null;
        // 0 means no response code has been read for the current request.
        httpStatusCode = 0;
    }

    // ********************************************
    //
    // abstract methods/functions
    //
    // ********************************************
    /**
     * Perform Http request - Abstract method, it has to be implemnted by child class
     *
     * @param url, your target URL
     * @param requestData, request data in string format.
     * @param isPost, true for post, false for get
     * @return http response in string format
     */
    protected abstract String performHTTPRequest(
            final String url, final String requestData, boolean isPost);

    /** postReset variables to clear Http Header information */
    protected void postResetVariables() {
        // Clear http header request
        hashMapHttpHeader.clear();
    }
}
