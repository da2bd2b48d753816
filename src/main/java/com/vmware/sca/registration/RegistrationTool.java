/*
 * Command-line tool that registers, re-registers or unregisters a service by writing or removing a
 * properties file named after its service ID in a services directory derived from VMWARE_CFG_DIR.
 * main reads options through CliUtil, optionally after loading a property file, then parses the
 * operation and spec path, loads the spec, resolves the service ID and hands file work to
 * Services.updateAllProps or Services.unregister. A spec whose endpoints ask to skip registration
 * ends the run early with success. The run exits with 0 on success and 1 on failure.
 */
package com.vmware.sca.registration;

import com.vmware.sca.util.CliUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class RegistrationTool {

    private static final int EXIT_ERROR = 1;
    private static final int EXIT_SUCCESS = 0;

    /**
     * Operation names are parsed with valueOf, so the scaRegOp value must match a constant
     * exactly, including case.
     */
    private enum RegOps {
        register,
        reregister,
        unregister
    }

    private static final String SCAREG_OP = "scaRegOp";
    private static final String SCAREG_OP_DESC = "One of ('register', 'reregister', 'unregister')." +
                                "The operations that can be done with service spec in SCA.";

    private static final String SCAREG_SPEC = "scaRegSpec";
    private static final String SCAREG_SPEC_DESC = "Path to service spec properties file (Not required for unregister).";

    private static final String SCAREG_SERVICE_ID = "serviceName";
    private static final String SCAREG_SERVICE_ID_DESC =
                            "The unique name of service to os on that node. Service ID used for registration.";
    /**
     * Fallback key in the spec for the service ID when neither the command line nor the spec's
     * serviceName supplies one.
     */
    private static final String CMREG_SERVICE_ID = "cmreg.serviceid";

    /**
     * Prints help to stderr; the default operation it shows is register, the same default main
     * uses.
     */
    private static void usage() {
        System.err.format(
                "%n" +
                "usage: [-Dprop=<filename>] [-D<property>=value ...] [-help]%n" +
                "  help            Print this help%n" +
                "  prop            Property file with desired information%n" +
                "  property        Property passed on the command line, overrides values in file%n" +
                "%n Required Properties:%n");
        String format      = "  %-25s %s%n";
        String formatWithDefault = "  %-25s %s (default: %s)%n";
        System.err.format(format, SCAREG_SPEC, SCAREG_SPEC_DESC);
        System.err.format(format, SCAREG_SERVICE_ID, SCAREG_SERVICE_ID_DESC);

        System.err.println(" Optional Properties:");
        System.err.format(formatWithDefault, SCAREG_OP, SCAREG_OP_DESC, RegOps.register.toString());

        System.err.format(
                "%n For the format of the spec file, please refer to the example provided here:%n"
                + " https://docs.example/service-spec.example.properties%n"
                );
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os.toLowerCase(Locale.getDefault()).indexOf("win") >= 0;
    }

    /**
     * Walks endpoint0., endpoint1., and so on while each has a url, returning true when any such
     * endpoint's type.protocol equals cis.common.skipreg. The scan stops at the first missing url,
     * so with endpoint0 and endpoint2 defined but no endpoint1.url, only endpoint0 is checked.
     * Null or empty Properties yield false.
     */
    private static boolean skipRegistration(Properties props) {
        if (props != null) {
            int i = 0;
            String name = null;
            String url = null;
            String epType = null;
            while (true) {
                name = "endpoint" + i + ".";
                url = props.getProperty(name + "url");
                // if the URL is there, check the type of the URL
                if (url == null) {
                    break;
                } else {
                    epType = props.getProperty(name + "type.protocol");
                    if (epType != null && "cis.common.skipreg".equals(epType)) {
                        return true;
                    }

                    i++;
                }
            }
        }

        return false;
    }
    public static void main(String[] args) {

        // Help is handled before any property file is loaded, so it works even when the prop
        // argument is bad.
        if (CliUtil.getProp("help") != null) {
            usage();
            System.exit(EXIT_SUCCESS);
        }

        // The optional prop file is loaded before the lookups below so they can see its values; a
        // load failure exits with 1.
        String propfile = CliUtil.getProp("prop");
        if (propfile != null) {
            try {
                CliUtil.loadProps(propfile);
            } catch (Exception e) {
                System.err.println("Could not load propfile: " + propfile);
                e.printStackTrace(System.err);
                System.exit(EXIT_ERROR);
            }
        }

        String vmwareConfigDir = CliUtil.getPropWithEnv("VMWARE_CFG_DIR", "");

        // An unset or empty VMWARE_CFG_DIR ends the run, since the services directory is built
        // from it.
        if ("".equals(vmwareConfigDir)) {
            System.out.println("Please set the VMWARE_CFG_DIR variable in your environment.");
            System.exit(EXIT_ERROR);
        }

        // The directory may not exist, but it's still a valid abstract pathname.
        String scaConfigDir = vmwareConfigDir
                            + (isWindows() ? File.separator : "-")
                            + "sca"
                            + File.separator
                            + "services";

        // arg tracks the option being parsed so the error message below names the one that failed.
        String arg = null;
        RegOps op = null;
        String specFile = null;
        try {
            arg = SCAREG_OP;
            // A missing scaRegOp defaults to register; an unknown name makes valueOf throw
            // IllegalArgumentException, handled by the catch below.
            op = RegOps.valueOf(CliUtil.getProp(SCAREG_OP, RegOps.register.toString()));

            arg = SCAREG_SPEC;

            // Only unregister runs without a spec file; for it specFile stays null and the service
            // ID must come from the command line.
            if (!op.equals(RegOps.unregister)) {
                specFile = CliUtil.getProp(SCAREG_SPEC);
                if (specFile == null) {
                    throw new IllegalArgumentException("Required argument " + SCAREG_SPEC + " not found");
                }
            }
        } catch (Exception e) {
            System.err.println("Could not parse argument [" + arg + "]");
            e.printStackTrace(System.err);
            usage();
            System.exit(EXIT_ERROR);
        }

        FileInputStream input = null;
        Properties specProps = new Properties();

        // A serviceName given on the command line takes precedence over both keys in the spec.
        String serviceId = CliUtil.getProp(SCAREG_SERVICE_ID);

        try {
            if (specFile != null) {
                input = new FileInputStream(specFile);

                specProps.load(new InputStreamReader(input, "UTF-8"));

                // If serviceName is not specified, get it from the properties file.
                if (serviceId == null) {
                    // Fall back to CMREG_SERVICE_ID in the property file as well.
                    serviceId = specProps.getProperty(SCAREG_SERVICE_ID);
                    if (serviceId == null) {
                        serviceId = specProps.getProperty(CMREG_SERVICE_ID);
                    }
                }
            }

            // Checked before the service ID test, so a skipping spec succeeds even without an ID;
            // for unregister specProps is empty and this is false.
            if (skipRegistration(specProps)) {
                System.out.println(String.format("Skip (op %s) for service (registration ID %s)", op, serviceId));
                System.exit(EXIT_SUCCESS);
            }

            if (serviceId == null) {
                throw new IllegalArgumentException(
                                "Service ID must be provided for operation " + op);
            }

            // The service file is the ID plus .properties in the services directory, so ID foo
            // gives foo.properties there.
            File f = new File(scaConfigDir, serviceId + ".properties");
            System.out.println(
                    "Service ID for " + op + ": " + (serviceId != null ? serviceId : "(not specified)"));

            switch(op) {
            case register:
                // An existing but empty file, as Services.unregister leaves when it cannot delete,
                // is reused and the run reports reregister; a non-empty one means the ID is taken
                // and the run exits with 1.
                if (f.exists()) {
                   FileInputStream in = null;
                   try {
                      in = new FileInputStream(f);
                      // check if it is an empty file
                      Properties tmpProps = new Properties();
                      tmpProps.load(new InputStreamReader(in, "UTF-8"));
                      if (tmpProps.isEmpty()) {
                         op = RegOps.reregister;
                      } else {
                         System.err.println("Service with ID " + serviceId + " already exists.");
                         System.exit(EXIT_ERROR);
                      }
                   } finally {
                      IOUtils.closeQuietly(in);
                   }

                   // serviceName is written into the file because Services.updateServices requires
                   // that key to index the service.
                   specProps.put(SCAREG_SERVICE_ID, serviceId);
                   Services.updateAllProps(f, specProps);
                } else {
                    f.createNewFile();
                    specProps.put(SCAREG_SERVICE_ID, serviceId);
                    Services.updateAllProps(f, specProps);
                }
                break;
            case reregister:
                // reregister overwrites the file, or creates it, without the existence check
                // register makes.
                specProps.put(SCAREG_SERVICE_ID, serviceId);
                Services.updateAllProps(f, specProps);
                break;
            case unregister:
                Services.unregister(f);
                break;
            }
            System.out.println("Operation " + op + " successful.");
            System.exit(EXIT_SUCCESS);
        } catch (Exception e) {
            System.err.println("Operation " + op + " failed.");
            System.err.println(e);
            System.exit(EXIT_ERROR);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
