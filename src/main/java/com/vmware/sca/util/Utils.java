package com.vmware.sca.util;

import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.vmomi.client.exception.VlsiCertificateException;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Miscellaneous utils
 */
public class Utils {
    final private static Log _log = LogFactory.getLog(Utils.class);
    /**
     * A separate logger name lets the exception tracing in logException be enabled apart from the
     * main Utils log.
     */
    final private static Log _exceptionLog = LogFactory.getLog(Utils.class.getCanonicalName() + ".exception");

   /**
    * Path to the SCA deploy config file. The system property 'scadeployconfigpath' overrides the
    * environment variable 'VMWARE_SCA_DEPLOY_CONFIG_PATH' (then the built-in version of the file is used.)
    */
   final public static String SCA_DEPLOY_CONFIG_PROP_PATH = "scadeployconfigpath";

   /** SCA key config directory */
   final public static String SCA_KEY_CONFIG_DIR = "keyconfigdir";

   /** Config path overriding environment variable */
   final public static String SCA_DEPLOY_CONFIG_PROP_ENV = "VMWARE_SCA_DEPLOY_CONFIG_PATH";

   /** Name of default SCA config file */
   private static final String SCA_DEPLOY_CONFIG_PROP = "sca.properties";

   /** System property and environment variable names for the service configuration file.
    * If neither is set, the built-in version of the file is used.
    */
   final public static String SCA_SERVICE_CONFIG_PROP_PATH = "scaserviceconfigpath";
   final public static String SCA_SERVICE_CONFIG_PROP_ENV = "VMWARE_SCA_SERVICE_CONFIG_PATH";

   private static final String SCA_SERVICE_CONFIG_PROP = "scaservice.properties";

   /** The time to wait for the executor to shut down in the app stop methods */
   private static final String STOP_THREAD_WAIT_SECS_KEY = "sca.stop.stopthreadwaitsecs";
   private static final int DEFAULT_STOP_THREAD_WAIT_SECS = 5;

   /** Service properties - lazily initalized */
   private static volatile Properties _serviceProperties = null;
   // lazily initalized
   private static volatile Properties _deployProperties = null;
   private static int _vmomiTimeoutMillis = 0;


   /**
    * Utility method to evaluate parameters from various sources. Order of search is:
    * - From system property
    * - From environment variable
    * - From default value
    *
    * @param systemPropertyKey Name of the system property
    * @param envVariableName Name of the environment variable to check
    * @param defaultValue Default value
    * @return String representing parameter evaluated from various sources.
    */
   public static String getParameterFromSystem(
         String systemPropertyKey, String envVariableName, String defaultValue) {
      // Only null falls through to the next source. A property or environment variable set to an
      // empty string wins over the default.
      String ret = System.getProperty(systemPropertyKey);
      if (ret == null) {
         ret = System.getenv(envVariableName);
      }
      return ((ret == null) ? defaultValue : ret);
   }

   public static int getNonNegativeIntegerParam(Properties properties,
         String propertyKey, int defaultValue) throws IllegalArgumentException {
      int ret = defaultValue;
      String prop = properties.getProperty(propertyKey);
      if (prop != null) {
         try {
            final int parsedProp = Integer.parseInt(prop);
            // Negative and non-numeric values fall back to the default, so "-3" or "abc" yield
            // defaultValue. The error below is reached only when the default itself is negative.
            if (parsedProp >= 0) {
               ret = parsedProp;
            }
         } catch (NumberFormatException e) {
            logException("getNonNegativeIntegerParam", e);
         }
      }
      if (ret < 0) {
         throw new IllegalArgumentException(
               String.format("Invalid value '%s' for property '%s'", prop, propertyKey));
      }
      return ret;
   }

   /**
    * Load service properties - load once from the file, cache in _serviceProperties
    * Synchronize for thread safe lazy initialization.
    *
    * @return A Properties instance
    */
   public synchronized static Properties loadServiceProperties() {
      // The properties are cached after the first successful read. A failed read returns a new
      // empty Properties without caching it, so the next call tries the file again.
      if (_serviceProperties != null) {
         // already initialized
         return _serviceProperties;
      }
      String propPath = getServicePropertiesPath();
      Properties tmp = new Properties();
      FileInputStream is = null;
      _log.info("Reading service properties from " + propPath);
      try {
         is = new FileInputStream(propPath);
         // The file is decoded as UTF-8 through a reader rather than through the stream overload
         // of load.
         tmp.load(new InputStreamReader(is, "UTF-8"));
         _serviceProperties = tmp;
      } catch (Exception e) {
         _log.error("Could not read service properties", e);
         return new Properties();
      } finally {
         IOUtils.closeQuietly(is);
      }
      return _serviceProperties;
   }

   /**
    * Save service properties back to the file
    *
    * @param props The props to save
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static void saveServiceProperties(Properties props) throws FileNotFoundException, IOException {
      String serviceFilePath = getServicePropertiesPath();
      // Opening the stream truncates the file, so the whole property set must be passed, not just
      // the changed keys.
      FileOutputStream ostreamService = new FileOutputStream(serviceFilePath);
      try {
         _log.info("Saving service properties to " + serviceFilePath);
         // store also writes a timestamp comment line at the top of the file.
         props.store(ostreamService, null);
      } finally {
         if (ostreamService != null) {
            ostreamService.close();
         }
      }
   }

   /**
    * Update one service property and save back to the file
    *
    * @param name Property name
    * @param value Property value
    * @return Updated properties
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static Properties updateServiceProperties(
         String name, String value) throws FileNotFoundException, IOException {
      Properties props = new Properties();
      props.setProperty(name, value);
      return updateServiceProperties(props);
   }

   /**
    * Update multiple properties and save back to the file
    * @param updProps Properties to update
    * @return Updated properties
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static Properties updateServiceProperties(Properties updProps)
         throws FileNotFoundException, IOException {
      // This is the cached instance, so putAll changes the in-memory settings before the save. The
      // cache field is set again after saving.
      Properties props = loadServiceProperties();
      props.putAll(updProps);
      saveServiceProperties(props);
      _serviceProperties = props;
      return props;
   }

   /**
    * Load deployment properties - load once from the file, cache in _deployProperties
    * Synchronize for thread safe lazy initialization
    *
    * @return Deployment properties
    */
   public synchronized static Properties loadDeploymentProperties() {
      if (_deployProperties != null) {
         // already initialized
         return _deployProperties;
      }
      String deployFilePath = getDeploymentPropertiesPath();
      Properties tmp = new Properties();
      FileInputStream is = null;
      _log.info("Reading deployment properties from " + deployFilePath);
      try {
         is = new FileInputStream(deployFilePath);
         tmp.load(new InputStreamReader(is, "UTF-8"));
         _deployProperties = tmp;
      } catch (Exception e) {
         // don't log the full exception
         _log.error("Could not read deployment properties");
         // As with the service properties, a failure is not cached and the next call reads the
         // file again.
         return new Properties();
      } finally {
         IOUtils.closeQuietly(is);
      }
      return _deployProperties;
   }

   public static void saveDeploymentProperties(Properties props)
         throws FileNotFoundException, IOException {
      String deployFilePath = getDeploymentPropertiesPath();
      FileOutputStream ostreamDeploy = new FileOutputStream(deployFilePath);
      try {
         _log.info("Saving deployment properties to " + deployFilePath);
         props.store(ostreamDeploy, null);
      } finally {
         if (ostreamDeploy != null) {
            ostreamDeploy.close();
         }
      }
   }

   public static Properties updateDeploymentProperties(
         String name, String value) throws FileNotFoundException, IOException {
      Properties props = new Properties();
      props.setProperty(name, value);
      return updateDeploymentProperties(props);
   }

   public static Properties updateDeploymentProperties(Properties updProps)
         throws FileNotFoundException, IOException {
      // This changes the cached instance in place. Unlike the service variant, the cache field is
      // not set again.
      Properties props = loadDeploymentProperties();
      props.putAll(updProps);
      saveDeploymentProperties(props);
      return props;
   }

   public static String getServicePropertiesPath() {
      // The default path argument is resolved before the lookup runs. The bundled resource must
      // therefore be on the classpath even when a property or environment variable overrides it.
      return Utils.getParameterFromSystem(SCA_SERVICE_CONFIG_PROP_PATH,
            SCA_SERVICE_CONFIG_PROP_ENV,
            getResourcePath(SCA_SERVICE_CONFIG_PROP));
   }

   public static String getDeploymentPropertiesPath() {
      return Utils.getParameterFromSystem(SCA_DEPLOY_CONFIG_PROP_PATH,
            SCA_DEPLOY_CONFIG_PROP_ENV,
            getResourcePath(SCA_DEPLOY_CONFIG_PROP));
   }

   /**
    * Get an accessor that will return the current deployment configuration
    *
    * @return callable that returns deployment configuration
    */
   public static Callable<Properties> getDeploymentConfigAccessor() {
      return new Callable<Properties>() {
         @Override
         public Properties call() throws Exception {
            return loadDeploymentProperties();
         }
      };
   }

   /**
    * Create a service manager fault with a unique error code
    * @param faultCode From ScaFaultErrorCode enum
    * @param errorMessage Error message
    */
   public static ServiceManagerFault createServiceManagerFault(
         ScaFaultErrorCode faultCode, String errorMessage) {
      return new ServiceManagerFault(
            faultCode.errorCode(), faultCode.name(),
            errorMessage);
   }

   /**
    * Get the HttpConfiguration timeout for the process in ms.
    * @return int
    */
   public static int getVmomiTimeoutMillis() {
      // Zero marks the value as not yet read. On first use the default is taken from a new
      // HttpConfigurationImpl.
      if (_vmomiTimeoutMillis == 0) {
           // Get default timeout value
           _vmomiTimeoutMillis = new HttpConfigurationImpl().getTimeoutMs();
       }
       return _vmomiTimeoutMillis;
   }

   /**
    * Internal utility to find config files
    * @return full path of resource
    * @param name
    */
   private static String getResourcePath(String name) {
      return Utils.class.getClassLoader().getResource(name).getPath();
   }

   /**
    * Shut down an executor for the app based on the pre-configured parameters
    *
    * @param executor
    */
   public static void shutdownExecutor(ExecutorService executor) {
      // New tasks are refused first. The method then waits up to the configured time (default 5
      // seconds, 0 means no wait) before shutdownNow interrupts whatever is still running.
      executor.shutdown();
      int waitTimeSecs = Utils.getNonNegativeIntegerParam(
            Utils.loadDeploymentProperties(),
            STOP_THREAD_WAIT_SECS_KEY, DEFAULT_STOP_THREAD_WAIT_SECS);
      try {
         executor.awaitTermination(
               waitTimeSecs, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         logException("shutdownExecutor", e);
         // The interrupt flag is restored so the caller still sees it, and shutdownNow still runs
         // afterwards.
         Thread.currentThread().interrupt();
      }
      executor.shutdownNow();
   }


   /**
    * Log exceptions
    *
    * @param methodName
    * @param e exception
    */
   public static void logException(String methodName, Exception e) {
      // Only the class name and message are logged, and only at trace level, with no stack trace.
      if (_exceptionLog.isTraceEnabled()) {
          _exceptionLog.trace(String.format(
                "%s: Caught %s (%s)",
                methodName,
                e.getClass().getCanonicalName(),
                e.getMessage()));
      }
   }

   /**
    * Get intersection of two arrays
    * @param strings1
    * @param strings2
    * @return intersection of strings1 and strings2
    */
   public static String[] intersectionOf(String[] strings1, String[] strings2) {
      // Duplicates collapse and the order of the result is not defined. For example, {"a","b","b"}
      // with {"b","c"} gives {"b"}.
      Set<String> set1 = new HashSet<String>(Arrays.asList(strings1));
      set1.retainAll(new HashSet<String>(Arrays.asList(strings2)));
      return set1.toArray(new String[set1.size()]);
   }
   /**
    * Get VECS key store
    *
    * @param store Certificate store
    * @return KeyStore
    * @throws Exception
    */
   public static KeyStore getVecsStore(String store) throws Exception {
      final KeyStore ret = KeyStore.getInstance("VKS");
      ret.load(new VecsLoadStoreParameter(store));
      return ret;
   }

   /**
    * Get VMware trust store
    *
    * @return KeyStore
    * @throws Exception
    */
   public static KeyStore getTrustStore() throws Exception {
      return getVecsStore("TRUSTED_ROOTS");
   }

   /**
    * Get VMware trust store as an array of X509Certificates
    *
    * @return X509Certificate[]
    * @throws Exception
    */
   public static X509Certificate[] getTrustStoreArray() throws Exception {
      final KeyStore trustStore = getTrustStore();
      final ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
      for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements();) {
         // Every alias is cast to X509Certificate, so the store may hold only X.509 certificate
         // entries.
         ret.add((X509Certificate)trustStore.getCertificate(
               aliases.nextElement()));
      }
      return ret.toArray(new X509Certificate[ret.size()]);
   }

   /**
    * Find first occurance of klass in the chain of causes of leaf
    * @param leaf Exception
    * @param klass Class cause
    * @return An instance of klass if present in the cause chain, else, returns null.
    */
   public static <T> T findCause(Throwable leaf, Class<T> klass) {
      // The leaf itself is checked first, and the match nearest the leaf is returned.
      Throwable t = leaf;
      while (t != null) {
         if (klass.isInstance(t)) {
            return klass.cast(t);
         }
         t = t.getCause();
      }
      return null;
   }

   /**
    * Format information about an exception thrown during authentication
    * @param e Exception
    * @param trustStore KeyStore used to validate server's certificate
    * @return String that represents e; if e has a SSL exception or a certificate exception,
    * returns the a string that includes information about the certificate chain that the client
    * tried to use to validate server cert and certificates in the trust store.
    */
   public static String formatExceptionInfo(String failureText, URI uri, KeyStore trustStore, Exception e) {
      StringBuffer sb = new StringBuffer();
      sb.append(String.format("%s; uri:%s [%s]", failureText, uri, e));

      boolean certError = false;
      // The trust store is dumped only for SSL or certificate failures. Other errors give only the
      // one-line summary.
      if ((findCause(e, SSLException.class) != null) ||
          (findCause(e, CertificateException.class) != null)) {
          certError = true;
          sb.append("\n");
          sb.append(formatTrustStoreInfo(trustStore));
      }

      if (certError) {
         // When both exception types are in the chain, the CertificateValidationException details
         // are used and the VlsiCertificateException ones are ignored.
         if (findCause(e, CertificateValidationException.class) != null) {
            final CertificateValidationException cause = findCause(e, CertificateValidationException.class);
            sb.append(formatCertChainInfo(cause.getCertificateChain(), cause.getThumbprint(), cause.getIsTrusted()));
          } else if (findCause(e, VlsiCertificateException.class) != null) {
              final VlsiCertificateException cause = findCause(e, VlsiCertificateException.class);
              sb.append(formatCertChainInfo(cause.getCertificateChain(), cause.getThumbprint(), cause.getIsTrusted()));
          }
       }
      return sb.toString();
   }

   /**
    * Format trust store information during authentication
    * @param ks KeyStore
    * @return String representing trust store, containing trusted certificates.
    */
   private static String formatTrustStoreInfo(KeyStore ks) {
      StringBuffer sb = new StringBuffer();
      sb.append("Trust store:[\n");
      // Errors while listing the store are appended to the text, so formatting does not throw from
      // here.
      try {
         for (final Enumeration<String> eAliases = ks.aliases(); eAliases.hasMoreElements();) {
            final String alias = eAliases.nextElement();
            final Certificate cert = ks.getCertificate(alias);
            sb.append(String.format("Alias: %s\n", alias));
            sb.append(String.format("%s\n", cert));
         }
      } catch (Exception e) {
         sb.append(e);
      }
      sb.append("]\n");
      return sb.toString();
   }

   /**
    * Format the certificate chain that a client uses to authenticate a server.
    * Prints just the first certificate in the chain.
    * @param chain Certificate chain, displays just the first certificate
    * @param thumbprint Thumbprint of first certificate
    * @param isTrusted Whether the certificate is trusted
    *
    * @return String representing the server cert and whether it is trusted.
    */
   private static String formatCertChainInfo(
         X509Certificate[] chain, String thumbprint, boolean isTrusted) {
      StringBuffer sb = new StringBuffer();

      sb.append("Server certificate chain:\n");
      sb.append(String.format("Certificate[0]: %s\n",
            (((chain != null) && (chain.length > 0)) ?
                  chain[0] : "<none>")));
      sb.append(String.format("Thumbprint: %s\n", thumbprint));
      sb.append(String.format("Trusted: %b\n", isTrusted));
      sb.append("\n");
      return sb.toString();
   }
}
