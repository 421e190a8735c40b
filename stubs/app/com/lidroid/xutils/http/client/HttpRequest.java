package com.lidroid.xutils.http.client;

/**
 * Stand-in for xUtils' HttpRequest (not served by any registry): only its method names.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET
    }
}
