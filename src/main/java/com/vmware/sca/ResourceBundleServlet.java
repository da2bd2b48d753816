package com.vmware.sca;

import com.vmware.sca.util.ScaServletUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Streams out requested resource bundle file if found in the right location.
 */
public class ResourceBundleServlet extends SsoAuthenticatedServlet {

   private static final long serialVersionUID = 1L;
   private static final Log _log = LogFactory.getLog(ResourceBundleServlet.class);
   private final File _rescBundleDir;
   private final String _contentType;

   /**
    * Default correct content type for binary data
    */
   public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

   /**
    * The trailing slash matters: "/sca/resourcebundle" without it does not match and gets 404.
    */
   public static final String RESOURCE_BUNDLE_PATH = "/sca/resourcebundle/";

   /**
    * @param contentType
    *           of resource file to be streamed out.
    * @param ssoClient
    *           - object to handle actual sso calls needed for resource streaming
    */
   public ResourceBundleServlet(String contentType, SsoClient ssoClient) {
      super(ssoClient);
      String dir = System.getProperty("resourceBundleDir");
      // Checked in the constructor, so a missing property stops the servlet from being created at
      // all.
      if (dir == null) {
         String errorMessage = "Required System Property resourceBundleDir is not set";
         _log.error(errorMessage);
         throw new AssertionError(errorMessage);
      }
      this._rescBundleDir = new File(dir);
      this._contentType = contentType;

   }

   @Override
   public void doGet(HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse) throws ServletException {      
      // GET goes through doPost, so it gets the same SSO authorization as POST.
      doPost(httpServletRequest, httpServletResponse);
   }

   /**
    * Reads the file path from the request URI and streams the file from the
    * resource bundle dir.
    */
   @Override
   protected void doAuthenticatedPost(HttpServletRequest httpServletRequest,
         byte[] requestPayload, HttpServletResponse httpServletResponse)
         throws ServletException {
      try {
         File file = null;
         // Read the filepath.
         // Filepath will be empty if user only navigates to /sca/resourcebundle
         // rather than /sca/resourcebundle/rb.jar. file variable remains null here
         // and later we report error.
         String reqPath = httpServletRequest.getRequestURI();
         if (reqPath != null
               && reqPath.startsWith(ResourceBundleServlet.RESOURCE_BUNDLE_PATH)) {
            // Example: URI "/sca/resourcebundle/rb.jar" gives fileName "rb.jar", resolved against
            // _rescBundleDir.
            String fileName = reqPath.substring(ResourceBundleServlet.RESOURCE_BUNDLE_PATH.length());
            if (fileName.length() > 0) {
               file = new File(_rescBundleDir, fileName);

               // Check if file is within scope of resource bundle directory
               if (!ScaServletUtils.isFileInsideDir(_rescBundleDir, file)) {
                  _log.error(String.format(
                        "File %s not located inside resource bundle dir : %s",
                        fileName, _rescBundleDir.toPath().toString()));
                  httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
                  return;
               }
            }
         }

         // One 404 covers three cases: a URI without the prefix, an empty file name, and a file
         // that does not exist.
         if (file == null || file.exists() == false) {
            _log.warn(String.format(
                  "doAuthenticatedPost: Resource bundle request URI: %s is not valid",
                  reqPath));
            httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
         }
         if (_log.isDebugEnabled()) {
            _log.debug(String.format(
                  "doAuthenticatedPost: Returning resource bundle file %s", file));
         }

         httpServletResponse.setContentType(_contentType);
         httpServletResponse.setHeader("Content-Disposition",
               "attachment; filename=\"" + file.getName() + "\"");
         // Set the Content-Length header, which helps indicate to the client that the content is finished being sent.
         httpServletResponse.setHeader("Content-Length", String.valueOf(file.length()));         
         ServletOutputStream sOut = httpServletResponse.getOutputStream();
         InputStream in = null;
         BufferedInputStream bis = null;
         BufferedOutputStream bos = null;
         try {
            //Stream out file
            in = new FileInputStream(file);
            bis = new BufferedInputStream(in);
            bos = new BufferedOutputStream(sOut);

            // The buffer size only affects throughput; the loop copies until read returns -1.
            byte[] buff = new byte[16 * 1024]; // process via 16KB buff

            int bytesRead = 0;
            // read contents from bis and write into bos
            while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
               bos.write(buff, 0, bytesRead);
            }

         } finally {
            // gracefully close all streams            
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bis);
            // Closing bos flushes up to 16KB still buffered and closes the servlet output stream.
            // Skipping it could cut off the end of the file.
            IOUtils.closeQuietly(bos);             
         }
         if (_log.isDebugEnabled()) {
            _log.debug(String.format("doAuthenticatedPost: Leaving (%s)",
                  httpServletRequest.getRequestURI()));
         }

      } catch (Exception e) {
         _log.error("doAuthenticatedPost: Failed to stream data", e);
         throw new ServletException(e);
      }
   }

}
