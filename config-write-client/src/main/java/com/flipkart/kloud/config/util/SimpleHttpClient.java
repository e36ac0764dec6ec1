/*
 * Wraps an Apache CloseableHttpClient with one method per HTTP verb. Each method builds its
 * request, adds any given headers, executes it, and reads the whole response into a
 * SimpleHttpResponse holding the status code and body text, then closes the response. Host and
 * port are stored only so callers can build URLs. The first constructor installs basic credentials
 * limited to that host and port, while the second takes a prebuilt client as it is.
 */
package com.flipkart.kloud.config.util;

import java.io.IOException;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHttpClient {
    private static final Logger logger = LoggerFactory.getLogger(SimpleHttpClient.class);
    private CloseableHttpClient client;
    private String host;
    private int port;

    public SimpleHttpClient(String host, int port, String user, String password) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // AuthScope(host, port) limits the credentials to requests to that host and port.
        credsProvider.setCredentials(new AuthScope(host, port),
                new UsernamePasswordCredentials(user, password));

        client = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
        this.host = host;
        this.port = port;
    }

    public SimpleHttpClient(CloseableHttpClient client, String host, int port) {
        this.client = client;
        this.host = host;
        this.port = port;
    }

    public SimpleHttpResponse GET(String url, Map<String, String> headers) throws IOException {
        HttpGet get = new HttpGet(url);
        addHeaders(get, headers);
        return execute(get);
    }

    /**
     * Sends no request body.
     */
    public SimpleHttpResponse PUT(String url, Map<String, String> headers) throws IOException {
        HttpPut put = new HttpPut(url);
        addHeaders(put, headers);
        return execute(put);
    }

    public SimpleHttpResponse POST(String url, String data, Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        // The string is sent as the request body with the content type application/json.
        post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
        addHeaders(post, headers);
        return execute(post);
    }

    public SimpleHttpResponse DELETE(String url, Map<String, String> headers) throws IOException {
        HttpDelete delete = new HttpDelete(url);
        addHeaders(delete, headers);
        return execute(delete);
    }

    /**
     * A null map adds nothing. addHeader appends, so a header already on the request is kept
     * alongside a new one of the same name.
     */
    private void addHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            for (String header : headers.keySet()) {
                request.addHeader(header, headers.get(header));
            }
        }
    }

    /**
     * The body is read fully before the response is closed, because the entity stream is unusable
     * after close. A response without an entity gets "" as its body, so this path never returns a
     * null body.
     */
    private SimpleHttpResponse execute(HttpRequestBase request) throws IOException {
        CloseableHttpResponse response = null;

        try {
            response = client.execute(request);

            if (response.getEntity() != null) {
                return new SimpleHttpResponse(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
            } else {
                return new SimpleHttpResponse(response.getStatusLine().getStatusCode(), "");
            }
        } finally {
            // response is still null if client.execute threw. A failure while closing is only
            // logged, so it neither replaces the returned response nor hides an earlier exception.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    logger.error("Exception while closing HTTP response", e);
                }
            }
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Holds a detached copy of the status and body text, so callers can use it after the
     * underlying connection is released.
     */
    public static class SimpleHttpResponse {
        int status;
        String body;

        public SimpleHttpResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }
}
