package com.vmware.sca.util;

import com.vmware.vim.sso.http.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Implement the {@link com.vmware.vim.sso.http.Request} interface which is needed in order to work
 * with the sso-auth library
 */
public class SsoOverRestRequest implements Request {
   private final Method _method;
   private final String _uri;
   private final String _host;
   private final int _port;
   private final String _payload;

   /**
    * Creates a SsoOverRestRequest
    *
    * @param method
    * @param uri
    * @param host
    * @param port
    * @param payload the payload which may be null or empty
    */
   public SsoOverRestRequest(Method method,
                             String uri,
                             String host,
                             int port,
                             String payload) {
      _method = method;
      _uri = uri;
      _host = host;
      _port = port;
      // A null payload is stored as "", so payload() never has to handle null.
      _payload = payload != null ? payload : "";
   }

   /**
    * Create a new request directed towards a _url_
    *
    * @param method Method for this request, such as GET, POST, ...
    * @param url where to send the request
    * @param payload string representing the payload data for methods expecting
    *                a payload, such as PUT/POST
    * @param useEffectivePort  When set to true then use the URL port in case it's assigned
    *          to be the effective port denoted by the scheme. If the URL denotes https and
    *          the port is not mentioned then 443 is used. If the URL denotes port 80 then that
    *          port is used even if assigned explicitly.
    */
   public SsoOverRestRequest(Method method,
                             URL url,
                             String payload,
                             boolean useEffectivePort) {
      this(method,
           url.getPath().equals("") ? "/" : url.getPath(),
           url.getHost(),
           useEffectivePort ? getEffectivePort(url) : url.getPort(),
           payload);
   }

   /**
    * Convenience constructor that makes it easy to to get a
    * SsoOverRestRequest from an GET HttpClient
    * @param get Http GET request
    * @param useEffectivePort
    * @throws IOException
    */
   public SsoOverRestRequest(HttpGet get, boolean useEffectivePort)
           throws IOException {
      // A GET carries no body, so the payload becomes "".
      this(Method.GET, get.getURI().toURL(), null, useEffectivePort);
   }

   // Port from the URL, or the scheme's default port when none is given
   private static int getEffectivePort(URL url) {
      int port = url.getPort();
      if (port == -1) {
         port = url.getDefaultPort();
      }
      return port;
   }

   @Override
   public Method method() {
      return _method;
   }

   @Override
   public String requestURI() {
      return _uri;
   }

   @Override
   public String hostName() {
      return _host;
   }

   @Override
   public int port() {
      return _port;
   }

   @Override
   public InputStream payload() {
      // A new stream is created on each call, so the payload can be read more than once. The bytes
      // are always UTF-8.
      return new ByteArrayInputStream(
              _payload.getBytes(Charset.forName("utf-8")));
   }

   /**
    * Returns the text after "charset=", allowing spaces around "=". For example "text/plain;
    * charset=UTF-8" gives "UTF-8". Any text after the value is kept, e.g. "charset=UTF-8; x=y"
    * gives "UTF-8; x=y".
    */
   private static String getCharset(HttpPost post)
           throws IllegalArgumentException {
      Header ctHeader = post.getFirstHeader("Content-type");
      String contentType = ctHeader.getValue();
      String[] strings = contentType.split("charset\\s*=\\s*");
      // Without a charset parameter, split yields a single element.
      if (strings.length < 2) {
         throw new IllegalArgumentException("Character set not found in header!");
      }
      return strings[1];
   }
}
