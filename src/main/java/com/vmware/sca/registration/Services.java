/*
 * Static in-memory registry of service definitions read from the .properties files of one
 * directory, plus helpers that write or clear a single service file. initialize records the
 * directory, scans it once and starts a daemon thread that rescans after each reported change;
 * stop ends that thread. Each scan builds a new map keyed by serviceName and publishes it as an
 * unmodifiable snapshot through the volatile _services field, so readers see either the old map or
 * the new one whole.
 */
package com.vmware.sca.registration;

import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.control.StartupType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Services {

   private static final Log _log = LogFactory.getLog(Services.class);

   // Directory containing service definition files
   public static volatile String _path;

   // Current contents of service directory
   public static volatile Map<String, ServicePropertyHolder> _services = Collections.emptyMap();

   // Thread to monitor service directory
   public static ServiceMonitorThread _monitor = null;

   // Get service by name
   public static Properties get(String name) {
      // Reads the current snapshot once; returns null for an unknown name, otherwise the holder's
      // own Properties object.
      ServicePropertyHolder svc = _services.get(name);
      if (null == svc) {
         return null;
      }
      return svc.getProperties();
   }

   public static ServicePropertyHolder getPropertyHolder(String name) {
      return _services.get(name);
   }


   // Get services map
   public static Map<String, ServicePropertyHolder> getMap() {
      // Returns the snapshot current at call time; a later rescan replaces the field, not this
      // map.
      return _services;
   }

   // Unregister a service
   public static synchronized void unregister(File f) throws Exception {
      // delete the file
      try {
         // Deletion errors are swallowed; the existence check below decides what happens next.
         Files.deleteIfExists(f.toPath());
      } catch (Exception e) {
      }

      // If the file couldn't be deleted, just clear its contents.
      if (f.exists()) {
         // Overwriting with an empty property set leaves a file with no entries, which
         // updateServices rejects for lacking serviceName and RegistrationTool's register treats
         // as free to reuse.
         FileOutputStream out = new FileOutputStream(f);
         Properties emptyProps = new Properties();
         try {
            emptyProps.store(out, null);
         } finally {
            IOUtils.closeQuietly(out);
         }
      }
   }

   // Write all the props to the service file.
   public static synchronized void updateAllProps(File f, Properties props) throws Exception {
      FileOutputStream out = null;

      // Write service file contents
      try {
         // The file is truncated and rewritten, so any earlier entry not in props is lost.
         out = new FileOutputStream(f);
         props.store(out, null);
      } finally {
         IOUtils.closeQuietly(out);
      }
   }

   // Update serviceId map with startup type value for a particular service
   public static synchronized void updateStartupType(String serviceId, StartupType type) {
      // The service must be in the current snapshot, otherwise this throws NullPointerException;
      // the type is stored on that shared holder.
      _services.get(serviceId).setStartupType(type);
   }

   // Process the current and any unsupported actions for a service into a Map we can return for our controller call
   private static Map<String, Boolean> getPermittedActions(Properties props) {
      // Starts with all six control actions permitted, then turns off each comma-separated name in
      // unsupportedActions after trimming and upper-casing it; SET_STARTUPTYPE turns off all three
      // startup-type actions and unknown names are only logged. Entries set to false are then
      // removed, so the result maps only permitted actions, each to true. Example: stop,
      // set_startuptype, bogus leaves START and RESTART and logs a warning for BOGUS.
      Map<String, Boolean> actions = new HashMap<String, Boolean>();
      actions.put(ServiceInfo.ControlActions.START.toString(), true);
      actions.put(ServiceInfo.ControlActions.STOP.toString(), true);
      actions.put(ServiceInfo.ControlActions.RESTART.toString(), true);

      actions.put(ServiceInfo.ControlActions.SET_STARTUPTYPE_AUTOMATIC.toString(), true);
      actions.put(ServiceInfo.ControlActions.SET_STARTUPTYPE_MANUAL.toString(), true);
      actions.put(ServiceInfo.ControlActions.SET_STARTUPTYPE_DISABLED.toString(), true);

      // Translate specified unsupported ControlActions into the map to return
      String unsupported = props.getProperty(ServicePropertyConstants.UNSUPPORTED_ACTIONS);

      if (unsupported != null) {
         String[] actionArray = unsupported.split(",");
         for (String act : actionArray) {
            String actNormalized = act.trim().toUpperCase();
            // Blank pieces, as in stop,,restart, are skipped here.
            if (!actNormalized.isEmpty()) {
               if (actNormalized.equals("SET_STARTUPTYPE")) {
                  // SET_STARTUPTYPE disables all startup type actions
                  actions.put(ServiceInfo.ControlActions.SET_STARTUPTYPE_AUTOMATIC.toString(), false);
                  actions.put(ServiceInfo.ControlActions.SET_STARTUPTYPE_MANUAL.toString(), false);
                  actions.put(ServiceInfo.ControlActions.SET_STARTUPTYPE_DISABLED.toString(), false);
               } else {
                  try{
                     // Translate to one of the valid action names
                     ServiceInfo.ControlActions unsupportedAct = ServiceInfo.ControlActions.valueOf(actNormalized);
                     actions.put(unsupportedAct.toString(), false);
                  } catch (IllegalArgumentException e) {
                     _log.warn(String.format("Invalid control action specified; %s=%s; invalid:%s",
                        ServicePropertyConstants.UNSUPPORTED_ACTIONS, unsupported, actNormalized));
                  }
               }
            }
         }
      }
      // Remove the unsupported actions from the map to return
      actions.values().removeAll(Collections.singleton(false));

      return actions;
   }


   /**
    * Collects attribute0., attribute1., and so on in index order and stops at the first index
    * whose key is missing, so attribute0 and attribute2 without attribute1.key yield one
    * attribute. With none it returns an empty array, not null.
    */
   private static ServiceInfo.Attribute[] getServiceAttributes(Properties props) {
      List<ServiceInfo.Attribute> attributes = new ArrayList<ServiceInfo.Attribute>();

      int i = 0;
      while(true){
         String name = ServicePropertyConstants.SERVICE_ATTRIBUTE + i + ".";

         ServiceInfo.Attribute attr = getAttribute(name, props);
         if (attr == null){
            break;
         }

         attributes.add(attr);
         i++;
      }

      ServiceInfo.Attribute[] attributeArray = attributes.toArray(new ServiceInfo.Attribute[attributes.size()]);

      return attributeArray;
   }

   // helper method to create Attribute object.
   private static ServiceInfo.Attribute getAttribute(String name, Properties props) {
      // Only the key decides whether an attribute exists; a missing value is passed on as null.
      String key = props.getProperty(name + "key");
      String val = props.getProperty(name + "value");

      ServiceInfo.Attribute ret = null;

      if (key != null) {
         ret = new ServiceInfo.Attribute(key, val);
      }
      return ret;
   }

   // Build the property holder for one service definition
   private static ServicePropertyHolder makeServicePropObj(String serviceId, Properties props) {
      // Strips startupType from the given props, which the holder then keeps as the same object,
      // so the caller's Properties are changed.
      ServicePropertyHolder svcPropObj = new ServicePropertyHolder();

      // Don't allow users to set this property; if present, it will be ignored.
      if (props.containsKey(ServicePropertyConstants.STARTUP_TYPE)) {
         props.remove(ServicePropertyConstants.STARTUP_TYPE);
         _log.warn(String.format("Property %s cannot be set through the spec file for %s. " +
            "Must be done through control script.",
            ServicePropertyConstants.STARTUP_TYPE, serviceId));
      }

      svcPropObj.setPermittedActions(getPermittedActions(props));
      svcPropObj.setServiceAttributes(getServiceAttributes(props));
      svcPropObj.setProperties(props);

      return svcPropObj;
   }

   // Initialize service registry.
   public static synchronized void initialize(String path)
      throws IOException {
      // Only the first call takes effect; stop leaves _path set, so any later call only logs an
      // error. The initial scan runs before the monitor starts, so the map is filled when this
      // returns.
      if (_path == null) {
         _path = path;
         updateServices();

         _monitor = new ServiceMonitorThread(path);
         _monitor.setDaemon(true);
         _monitor.start();
      } else {
         _log.error(String.format("Service monitor thread already started on %s, cannot start on %s",
                        _path, path));
      }
   }

   // Stop service registry.
   public static synchronized void stop() {
      // quit interrupts the thread, which then closes its watch service; stop does not wait for it
      // to finish.
      if (_monitor != null) {
         _monitor.quit();
         _monitor = null;
      }
   }

   // Reads in all defined services from the directory. Only *.properties
   // files are read.
   private static void updateServices() throws IOException {

      // The new map is built privately and published only at the end, so readers never see a
      // half-built scan.
      Map<String, ServicePropertyHolder> tmp = new HashMap<String, ServicePropertyHolder>();

      File dir = new File(_path);
      _log.info("Parsing service definitions in " + dir);

      // Get the list of property files only
      File[] list = dir.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            // The suffix match ignores case, so FOO.PROPERTIES is read too.
            return name.toLowerCase().endsWith(".properties");
         }
      });

      // listFiles returns null when the path is not a directory or cannot be read; the registry
      // then becomes empty.
      if (list == null) {
         _log.warn(String.format("Path doesn't denote a directory: %s", _path));
         _services = Collections.emptyMap();
         return;
      }

      for (File file : list) {
         if (file.isDirectory()) {
            continue;
         }

         try {
            Properties props = new Properties();
            FileInputStream in = new FileInputStream(file);
            try {
               // Read with the ISO 8859-1 encoding Properties.load uses for streams, the same one
               // Properties.store uses in updateAllProps.
               props.load(in);
            } finally {
               IOUtils.closeQuietly(in);
            }

            String serviceId = requireProp(props, ServicePropertyConstants.SERVICE_NAME);
            // For a duplicate serviceName the first file in listFiles order, which is unspecified,
            // wins and the later one is logged and skipped.
            if (tmp.get(serviceId) != null) {
               throw new IllegalStateException(String.format("Service definition already exists; id:%s",
                                                                      serviceId));
            }

            tmp.put(serviceId, makeServicePropObj(serviceId, props));

         } catch (Exception e) {
            // A bad file is only logged, so one broken definition does not drop the others.
            _log.warn(String.format("Failed to process service definition; file:'%s' [%s]", file, e));
         }
      }

      Set<String> keys = tmp.keySet();
      _log.info(String.format("Found %d services: %s", keys.size(), keys.toString()));
      _services = Collections.unmodifiableMap(tmp);
   }

   /**
    * Throws when the key is absent; an empty value is accepted.
    */
   private static String requireProp(Properties props, String key) throws Exception {
      String tmp = props.getProperty(key);
      if (tmp == null) {
         throw new Exception(String.format("'%s' missing", key));
      }
      return tmp;
   }

   // Monitor service directory for changes
   private static class ServiceMonitorThread extends Thread {

      private WatchService _watcher;
      private volatile boolean _running = true;

        /**
         * Watches only the directory itself for created, deleted and modified entries; a missing
         * path makes register throw an IOException back to initialize.
         */
        public ServiceMonitorThread(String path) throws IOException {
            FileSystem fs = FileSystems.getDefault();
            _watcher = fs.newWatchService();
            fs.getPath(path).register(_watcher,
                   StandardWatchEventKinds.ENTRY_CREATE,
                   StandardWatchEventKinds.ENTRY_DELETE,
                   StandardWatchEventKinds.ENTRY_MODIFY);
        }

        /**
         * _running is cleared before the interrupt so the woken loop sees the flag and exits.
         */
        public void quit() {
            _running = false;
            interrupt();
        }

        @Override
        public void run() {
            try {
                while (_running) {
                    WatchKey key;
                    try {
                        // Wait a second before each directory check
                        Thread.sleep(1000);

                        // After a one-second pause, take blocks until the directory reports a
                        // change; an interrupt from quit lands in either call and sends control
                        // back to the loop test.
                        key = _watcher.take();
                    } catch (InterruptedException e) {
                        // No-op
                        continue;
                    } catch (Exception e) {
                       _log.error("Exception monitoring service directory: " + e);
                       continue;
                    }
                    // Pending events are drained and ignored because any change triggers a full
                    // rescan; reset re-arms the key so later changes are reported.
                    key.pollEvents();
                    key.reset();

                    // Rescan service directory
                    updateServices();
                }
            } catch (Exception e) {
               // Any exception escaping the loop, such as from updateServices, ends monitoring
               // while the last published map stays in place.
               _log.error("Error in directory monitor thread", e);
            } finally {
               IOUtils.closeQuietly(_watcher);
               _log.info("Service directory monitor thread has terminated");
            }
        }
    }
}
