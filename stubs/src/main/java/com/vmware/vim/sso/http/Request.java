package com.vmware.vim.sso.http;

import java.io.InputStream;

/**
 * Stand-in for the HTTP request that an SSO over REST signature covers.
 */
public interface Request {

    enum Method { GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH }

    Method method();

    String requestURI();

    String hostName();

    int port();

    InputStream payload();
}
