package com.vmware.sca.util;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthCalculator;
import com.vmware.vim.sso.http.AuthCalculatorFactory;
import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper helper class for making the SsoAuth library easy
 * to work with
 */
public class SsoOverRestHelper {

   public static class SsoOverRestHelperException extends Exception {
      private static final long serialVersionUID = 1L;

      private SsoOverRestHelperException(Throwable cause) {
         super(cause);
      }
      private SsoOverRestHelperException(String message, Throwable cause) {
         super(message, cause);
      }

      private SsoOverRestHelperException(String message) {
         super(message);
      }

      private SsoOverRestHelperException() {
      }
   }

   public static final String TOKEN_NUM_PARTS_HEADER = "TokenParts";
   public static final String TOKEN_EACH_PART_HEADER = "TokenPart";

   /**
    * Calculate the SSO Authorization Header for the given SsoOverRest Request disassembled
    * into the headers
    *
    * @param request
    * @param key
    * @param token
    * @param maxChunkSize
    * @return
    * @throws SsoOverRestHelperException
    */
   public static Map<String, String> calcAuthHeader(SsoOverRestRequest request,
                                                    PrivateKey key,
                                                    SamlToken token,
                                                    int maxChunkSize) throws SsoOverRestHelperException {

      // This check runs outside the try block, so the IllegalArgumentException reaches the caller
      // unwrapped.
      if (maxChunkSize <= 0) {
         throw new IllegalArgumentException("Invalid header chunk size!");
      }

      Map<String, String> headerMap = new HashMap<String, String>();

      try {
         AuthCalculator calc = AuthCalculatorFactory.
                 instance(SignatureAlgorithm.RSA_SHA256, maxChunkSize);

         // The request and the token XML are signed with RSA-SHA256. The calculator may return the
         // value in several parts.
         String[] authHeaders = calc.computeToken(request, key, token.toXml());

         // Each part gets a numbered header and the count goes in TokenParts, so the receiver can
         // reassemble them in order. For example, three parts give TokenPart0, TokenPart1,
         // TokenPart2 and TokenParts "3".
         for (int i = 0; i < authHeaders.length; ++i) {
            headerMap.put(TOKEN_EACH_PART_HEADER + i, authHeaders[i]);
         }

         headerMap.put(TOKEN_NUM_PARTS_HEADER,
                       String.valueOf(authHeaders.length));

         return headerMap;
      } catch (Exception e) {
         // Every library failure is wrapped, with the original kept as cause.
         throw new SsoOverRestHelperException(e);
      }
   }

   /**
    * The AuthCalculator requires something called
    * an SsoOverRestRequest to work correctly.
    *
    * @param request The request, from which will be extracted the method, hostname,
    *                port, and location
    * @param extractedPayload The raw payload bytes, may be null or empty
    * @return The SsoOverRest request that can be passed to calcAuthHeader()
    */
   static SsoOverRestRequest
   createSsoOverRestRequest(HttpServletRequest request,
                            byte[] extractedPayload) throws IOException {
      // The host is taken from the rebuilt request URL. The path comes from getRequestURI, which
      // excludes the query string.
      URL requestUrl = new URL(request.getRequestURL().toString());

      String payload = "";
      // A null or empty body yields "". The body is decoded with the request's declared charset,
      // or UTF-8 when none is declared.
      if (extractedPayload != null && extractedPayload.length > 0) {
         String charset = request.getCharacterEncoding();
         payload = new String(extractedPayload, charset != null ? charset : "UTF-8");
      }

      // valueOf throws IllegalArgumentException for an HTTP method name that Request.Method does
      // not define.
      return new SsoOverRestRequest(Request.Method.valueOf(request.getMethod()),
                                    request.getRequestURI(),
                                    requestUrl.getHost(),
                                    getRequestPort(request, requestUrl),
                                    payload);
   }

   // Gets the port on which the server received the request; defaulting to 80 or 443 if it's not explicitly mentioned.
   // The default is 443 if the request's scheme or an X-Forwarded-Proto header set by the load balancer
   // says https, else 80.
   private static int getRequestPort(HttpServletRequest request, URL requestUrl)
           throws IOException {
      final int DEFAULT_HTTP_PORT = 80;
      final int DEFAULT_HTTPS_PORT = 443;

      int port = requestUrl.getPort();
      // An explicit port in the URL wins even when X-Forwarded-Proto says https. -1 means no port
      // was given.
      if (port != -1) {
         return port;
      }

      String fwdProto = request.getHeader("X-Forwarded-Proto");
      if ("https".equalsIgnoreCase(fwdProto) || "https".equalsIgnoreCase(requestUrl.getProtocol())) {
         return DEFAULT_HTTPS_PORT;
      } else {
         return DEFAULT_HTTP_PORT;
      }
   }
}
