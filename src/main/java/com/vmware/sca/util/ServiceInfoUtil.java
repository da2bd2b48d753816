/*
 * Builds a ServiceInfo for a registered service from the property set that Services holds for it,
 * adding the resource bundle location and basename, the name and description resource keys, the
 * permitted actions and the service attributes. Bundle location and basename are read from
 * dedicated properties first. When a property is absent, its value is recovered from the numbered
 * endpointN.* and dataN.* entries of the older registration layout. A bundle location that names
 * an existing file inside the directory given by the resourceBundleDir system property is
 * rewritten into an https URL on the host of the local VmAfClient's CM location.
 */
package com.vmware.sca.util;

import com.vmware.af.VmAfClient;
import com.vmware.sca.ResourceBundleServlet;
import com.vmware.sca.registration.ServicePropertyConstants;
import com.vmware.sca.registration.Services;
import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.ServiceInfo.Attribute;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ServiceInfoUtil {

   // extract Attribute from a properties
   private static Attribute getAttribute(String name, Properties props) {
      // A missing key yields null, which callers treat as the end of a numbered run. A present key
      // with no matching value still yields an Attribute whose value is null.
      String key = props.getProperty(name+"key");
      String val = props.getProperty(name+"value");
      Attribute ret = null;
      if (key != null) {
         ret = new Attribute(key, val);
      }
      return ret;
   }

   /**
    * Scans resourcebundle.data0., data1., and so on until an index has no key, and returns the
    * value of the first entry whose key is the basename key, or null. The scan stops at the first
    * gap, so with data0 and data2 but no data1, only data0 is examined.
    */
   private static String getRescBaseName(Properties props) {
      String val = null;
      for (int i=0; ;i++) {
         String name = "resourcebundle.data"+i+".";
         Attribute attr = getAttribute(name, props);
         if (attr == null) {
            break;
         }
         if ("com.vmware.cis.common.resourcebundle.basename".equals(attr.getKey())) {
            val = attr.getValue();
            break;
         }
      }
      return val;
   }

   /**
    * Copies the key set of the service's permitted-actions map into an array. The map values are
    * dropped, and the order follows the map's iteration order.
    */
   private static String[] getPermittedActions(String serviceId) {
      List<String> list = new ArrayList<String>();
      Set<String> keys = Services.getPropertyHolder(serviceId).getPermittedActions().keySet();
      for (String act : keys) {
         list.add(act);
      }
      return list.toArray(new String[list.size()]);
   }

   private static Attribute[] getServiceAttributes(String serviceId) {
      return Services.getPropertyHolder(serviceId).getServiceAttributes();
   }

   private static class RescBundleInfo {
      String url;
      String basename;
   }
   
   // extract url and basename from old style registration.properties
   private static RescBundleInfo parseResourceBundleUrl(Properties props) {
      RescBundleInfo res = new RescBundleInfo();
      String rescBundleLocation = null;
      String basename = null;
      // Endpoints are scanned in index order until endpointN.url is missing. Only the first
      // endpoint whose type.id equals the resource bundle endpoint type is used, and its own
      // dataN. entries are searched for the basename.
      for (int i=0; ; i++) {
         String endpointPrefix = "endpoint"+i+".";
         String endpointUrl = props.getProperty(endpointPrefix+"url");
         if (endpointUrl == null) {
            break;
         }
         if (ServicePropertyConstants.RESOURCE_BUNDLE_ENDPOINT_TYPE.equals(props.getProperty(endpointPrefix+"type.id"))) {
            rescBundleLocation = endpointUrl;
            for (int j=0; ; j++) {
               String name = endpointPrefix+"data"+j+".";
               Attribute attr = getAttribute(name, props);
               if (attr == null) {
                  break;
               }
               if ("com.vmware.cis.common.resourcebundle.basename".equals(attr.getKey())) {
                  basename = attr.getValue();
                  break;
               }
            }
            break;
         }
      }
      // If the bundle endpoint carries no basename, or there is no such endpoint, the top-level
      // resourcebundle.dataN. entries are tried instead. url stays null when no bundle endpoint
      // was found.
      res.basename = (basename != null) ? basename : getRescBaseName(props);
      res.url = rescBundleLocation;
      return res;
   }

   public static ServiceInfo createServiceInfo(String serviceId) throws Exception {
     
      // Called outside the try, so an exception here propagates without the wrapping message
      // below.
      Properties props = Services.get(serviceId);
      try
      {
         ServiceInfo info = new ServiceInfo();

         String rescBundleLocation = props.getProperty(ServicePropertyConstants.RESOURCE_BUNDLE_LOCATION);
         URI rescBundleUrl = null;
         // Location and basename are resolved independently: a dedicated property wins, and only a
         // missing value is taken from the parsed legacy layout.
         if (rescBundleLocation == null) {
            rescBundleLocation = parseResourceBundleUrl(props).url;
         }

         if (rescBundleLocation != null) {
            String dir = System.getProperty("resourceBundleDir");
            
            File rescBundleParentDir = new File(dir);
            File rescBundle = new File(rescBundleParentDir, rescBundleLocation);
            if (rescBundle.exists() && ScaServletUtils.isFileInsideDir(rescBundleParentDir, rescBundle))
            {
          VmAfClient afClient = new VmAfClient("localhost");
          URI cmLocation = new URI(afClient.getCMLocation());
          String hostname = cmLocation.getHost();
          rescBundleLocation = "https://" + hostname + ResourceBundleServlet.RESOURCE_BUNDLE_PATH + rescBundleLocation;
            }

            rescBundleUrl = new URI(rescBundleLocation);
         }

         String rescBundleBasename = props.getProperty(ServicePropertyConstants.RESOURCE_BUNDLE_BASENAME);
         if (rescBundleBasename == null) {
            rescBundleBasename = parseResourceBundleUrl(props).basename;
         }

         String serviceNameResourceKey = props.getProperty(ServicePropertyConstants.SERVICE_NAME_RESOURCEKEY);
         String serviceDescriptionResourceKey = props.getProperty(ServicePropertyConstants.SERVICE_DESCRIPTION_RESOURCEKEY);
         String[] permittedActions = getPermittedActions(serviceId);
         Attribute[] serviceAttributes = getServiceAttributes(serviceId);

         info.setServiceId(serviceId);
         info.setRescBundleUrl(rescBundleUrl);
         info.setServiceNameResourceKey(serviceNameResourceKey);
         info.setServiceDescriptionResourceKey(serviceDescriptionResourceKey);
         info.setRescBundleBasename(rescBundleBasename);
         info.setPermittedActions(permittedActions);
         info.setServiceAttributes(serviceAttributes);

         return info;
      } catch (Exception e) {
         throw new Exception("Could not create ServiceInfo from properties", e);
      }
  }
}
