/*
 * Looks up command-line settings from layered sources: JVM system properties first, then a static
 * table filled by loadProps. getPropWithEnv goes on to the process environment and then a caller
 * default. getPassword reads a password either as a named property of a file or as the file's
 * whole trimmed content.
 */
package com.vmware.sca.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CliUtil {

    private static final Properties _props = new Properties(); 
    private static final Map<String, String> _envs = System.getenv();

    public static void loadProps(String file) throws Exception {
        Reader input = null;
        try {
            input = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            // Repeated calls merge into the same table, with later files overriding equal keys.
            _props.load(input);
        }finally{
            IOUtils.closeQuietly(input);
        }
    }

    public static String getProp(String prop) {
        String ret = null;
        // System.getProperty throws on a null or empty name; those cases fall through to the file
        // table.
        try { ret = System.getProperty(prop); } catch(Exception e) {}
        if (ret == null) {
            ret = _props.getProperty(prop);
        }
        return ret;
    }

    public static String getProp(String prop, String dfault) {
        String ret = getProp(prop);
        return ret != null ? ret : dfault;
    }

    public static String getPropWithEnv(String prop, String dfault) {
        String value = getProp(prop);
        if (value == null) {
            value = getEnv(prop);
        }
        if (value == null) {
            value = dfault;
        }
        return value;
    }

    public static String getPassword(String passfile, String property) {
        if(null == passfile) {
            return null;
        }

        File file = new File(passfile);
        Reader fileStream = null;
        String password = passfile;

        try {
            fileStream = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            Properties props = new Properties();
            props.load(fileStream);
            // When the property is absent, the default returned is the passfile reference itself,
            // which the identity check below relies on.
            password = props.getProperty(property, passfile);

        }catch(Exception e){

        }finally {
            IOUtils.closeQuietly(fileStream);
        }

        // Reached when the file has no such key or could not be loaded; the whole file is then the
        // password, and if reading it also fails, the path string itself is returned.
        if(password == passfile) {
            try {
                password = FileUtils.readFileToString(file).trim();

            }catch(Exception e) {

            }
        }

        return password;
    }

    private static String getEnv(String name) {
        return _envs.get(name);
    }
}
