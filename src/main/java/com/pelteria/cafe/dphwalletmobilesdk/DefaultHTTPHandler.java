/*
 * Concrete HTTP transport that HTTPHandler.getInstance creates as its single instance. The base
 * httpRequest zeroes the status, clears the header map and then calls performHTTPRequest, which
 * opens a connection for the URL, writes the body for a POST, connects and reads the reply line by
 * line. The status code is left in the inherited httpStatusCode field, where getHttpStatusCode
 * reports it. The body text comes back only for status 200; every other status and every caught
 * exception produce null, which callers must expect.
 */
package com.pelteria.cafe.dphwalletmobilesdk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class DefaultHTTPHandler extends HTTPHandler {

    /**
     * Accepts any host name for https
     */
    static final HostnameVerifier DO_NOT_VERIFY_CERTIFICATE =
            new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
    /** HTTP connection object */
    private HttpURLConnection httpURLConnection = null;
    /** Timeout interval to app - 60 seconds */
    private final int timeoutInMiliSeconds = TIMEOUT_INTERVAL;

    private int retryCounter = 0;

    // ********************************************
    //
    // Class Life Cycle
    //
    // ********************************************

    DefaultHTTPHandler() {}

    // ********************************************
    //
    // override methods
    //
    // ********************************************

    @Override
    protected void resetVariables() {
        // The base method clears the error and sets httpStatusCode back to 0, so a request that
        // fails before getResponseCode reports status 0.
        super.resetVariables();

        // reset Retry Counter
        retryCounter = 0;
    }

    @Override
    protected void postResetVariables() {
        super.postResetVariables();
    }

    @Override
    protected String performHTTPRequest(final String url, final String requestData, boolean bPost) {

        // Stays null unless a 200 reply is read to its end; Dphwalletinit hands this value to the
        // kit unchanged, null included.
        String finalResult = null;

        // step1: get URL
        try {
            URL httpURL = new URL(url);
            // The protocol is lower-cased, so both "HTTPS" and "https" take the HttpsURLConnection
            // cast; both branches store into the same field.
            if (httpURL.getProtocol().toLowerCase().equals("https")) {
                httpURLConnection = (HttpsURLConnection) httpURL.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) httpURL.openConnection();
            }

            // step2: Sending request to server
            if (bPost) {
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty(
                        HTTPHandler.HTTP_HEADER_CONTENT_TYPE, "text/plain");
                // The length is the byte count in the platform default charset, the same getBytes
                // used for the body, so a five-character ASCII body gives "5".
                httpURLConnection.setRequestProperty(
                        HTTPHandler.HTTP_HEADER_CONTENT_LENGTH,
                        String.format("%d", requestData.getBytes().length));
                // setDoOutput is needed before getOutputStream; only the POST branch sets it, so a
                // GET sends no body and ignores requestData.
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // connect timeout
                httpURLConnection.setConnectTimeout(timeoutInMiliSeconds);

                // write post data into body
                httpURLConnection.setFixedLengthStreamingMode(bPost ? requestData.getBytes().length : 0);
                // The body is written and the stream closed before connect and getResponseCode
                // below, so the whole payload is sent before the reply is awaited.
                OutputStream outputStream =
                        new BufferedOutputStream(httpURLConnection.getOutputStream());
                outputStream.write(requestData.getBytes());
                outputStream.flush();
                outputStream.close();
            }

            // Append http header into HTTP Header
            if ((hashMapHttpHeader != null) && (hashMapHttpHeader.size() > 0)) {
                for (String key : hashMapHttpHeader.keySet()) {
                    if ((key != null) && !(key.isEmpty())) {
                        String value = hashMapHttpHeader.get(key);
                        httpURLConnection.setRequestProperty(key, value);
                    }
                }
            }

            // step3: connect and get response from server
            httpURLConnection.connect();
            BufferedReader reader;
            // getResponseCode blocks until the server replies and stores the status where
            // getHttpStatusCode can read it after the call.
            httpStatusCode = httpURLConnection.getResponseCode();
            // For an error status such as 404 or 500, getInputStream throws IOException, which the
            // catch below turns into a null result.
            reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            if (httpStatusCode == 200) {
                // step4: Read the InputStream of connection object and write it to buffer
                StringBuilder buffer = new StringBuilder();
                if (httpURLConnection.getInputStream() != null) {
                    reader =
                            new BufferedReader(
                                    new InputStreamReader(httpURLConnection.getInputStream()));
                }

                String line;
                // readLine drops each line ending and a newline is appended instead, so a reply
                // "a\r\nb" comes back as "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }

                reader.close();

                finalResult = buffer.toString();
            }

        } catch (MalformedURLException e) {
            // All three catches only print the trace; the caller gets null, and
            // getHttpRequestError still returns null because resetVariables cleared it.
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return finalResult;
    }
}
