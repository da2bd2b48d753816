/*
 * Stores and reads per-service configuration definitions as JSON files in the directory named by
 * the servicereg.dir system property, one file per service id. Each definition becomes a map
 * holding its resource key and, when metadata is present, that metadata serialized to a nested
 * JSON string tagged with format version 0.9; the file holds a JSON list of these per-definition
 * strings. Reading reverses the chain: file to list of strings, each string to a map, each map to
 * a definition whose metadata is parsed as a TypeDescriptor. One static Jackson mapper, set up
 * once with mixins and an abstract-type resolver, does all JSON work. The public methods act only
 * for service ids for which Services.get returns properties.
 */
package com.vmware.sca.scm;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.sca.ConfigStore;
import com.vmware.sca.exception.InternalException;
import com.vmware.sca.registration.Services;
import com.vmware.sca.util.ServiceInfoUtil;
import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.metadata.MemberDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileConfigStore implements ConfigStore
{
    private static final Log _log = LogFactory.getLog(FileConfigStore.class);

    /**
     * Keys of the per-definition map that is written as one JSON object string per definition.
     */
    private static final String FIELD_RESOURCE_KEY          = "resourceKey";

    private static final String FIELD_FORMAT                = "format";
    private static final String FIELD_FORMAT_VERSION_KEY    = "formatVersion";
    /**
     * Written next to the metadata on save; on load, any other or missing version next to metadata
     * is rejected.
     */
    private static final String FIELD_FORMAT_VERSION_0_9    = "0.9";

    /**
     * Keys read from the service registration properties when no cached definition file exists
     * yet; SCM_SERVICE_DESC's value fills the descriptor description.
     */
    public static final String SCM_CONFIG_SCRIPT_NAME       = "scmConfigScriptName";
    public static final String SCM_SERVICE_DESC             = "scmServiceName";
    public static final String SCM_SERVICE_TITLE            = "scmServiceTitle";

    /**
     * Shared by every serializer method and by the type resolver below, so the module must be
     * registered before any read or write.
     */
    private static final ObjectMapper _jsonMapper = new ObjectMapper();
    static {
        // The resolver lets interface-typed metadata members be read into concrete classes; the
        // mixins bind the boolean getters to the JSON names "immutable" and "optional".
        SimpleModule vmodlModule = new SimpleModule("metadata", new Version(0, 9, 0, null, null, null));
        vmodlModule.setAbstractTypes(new VmodlImplClassResolver());
        vmodlModule.setMixInAnnotation(TypeDescriptor.class, TypeDescriptorImplMixin.class);
        vmodlModule.setMixInAnnotation(PropertyDescriptor.class, PropertyDescriptorImplMixin.class);
        vmodlModule.setMixInAnnotation(MemberDescriptor.class, MemberDescriptorImplMixin.class);

        _jsonMapper.registerModule(vmodlModule);
    }

    /**
     * Null when the system property was missing; File(null, child) then resolves the config file
     * name against the working directory.
     */
    private final File _serviceRegDir;

    abstract class TypeDescriptorImplMixin {
        @JsonProperty("immutable")
        abstract boolean getImmutable();
    }

    abstract class PropertyDescriptorImplMixin {
        @JsonProperty("immutable")
        abstract boolean getImmutable();
    }

    abstract class MemberDescriptorImplMixin {
        @JsonProperty("optional")
        abstract boolean getOptional();
    }

    /**
     * Maps an abstract binding type to its implementation class by name: the first "binding"
     * becomes "binding.impl" and "Impl" is appended, as with
     * com.vmware.vim.binding.vmodl.LocalizableMessage and
     * com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl.
     */
    static class VmodlImplClassResolver extends SimpleAbstractTypeResolver
    {
        @Override
        public JavaType findTypeMapping(DeserializationConfig config, JavaType type)
        {
            // Returning null adds no up-front mapping, so Jackson falls back to
            // resolveAbstractType when it meets an abstract type.
            return null;
        }

        @Override
        public JavaType resolveAbstractType(DeserializationConfig config, BeanDescription typeDesc)
        {
            JavaType implType = null;
            Class<?> src = typeDesc.getType().getRawClass();
            String srcCanonicalName = src.getCanonicalName();
            // getCanonicalName is null for anonymous and local classes; these get no mapping.
            if (srcCanonicalName != null) {
                Class<?> dst = null;
                try {
                    // A missing implementation class raises ClassNotFoundException, which is
                    // swallowed so the method returns null and Jackson handles the type its
                    // default way.
                    dst = Class.forName(srcCanonicalName.replaceFirst("binding", "binding.impl").concat("Impl"));
                    if (dst != null) {
                        implType = _jsonMapper.constructType(dst);
                    }
                } catch (ClassNotFoundException e) {
                }
            }
            return implType;
        }

        /**
         * Same naming rule as the BeanDescription overload, applied to a bare JavaType.
         */
        @Override
        public JavaType resolveAbstractType(DeserializationConfig config, JavaType type)
        {
            JavaType implType = null;
            Class<?> src = type.getRawClass();
            String srcCanonicalName = src.getCanonicalName();
            if (srcCanonicalName != null) {
                Class<?> dst = null;
                try {
                    dst = Class.forName(srcCanonicalName.replaceFirst("binding", "binding.impl").concat("Impl"));
                    if (dst != null) {
                        implType = _jsonMapper.constructType(dst);
                    }
                } catch (ClassNotFoundException e) {
                }
            }
            return implType;
        }
    }

    /**
     * The file ends up as a JSON array of strings, each string itself a JSON object text; any
     * write failure is wrapped in InternalException quoting the list.
     */
    private static void serializeConfigDefinitionsToFile(File configDef, ConfigurationDefinition[] cds)
    {
        List<String> res = serializeConfigDefinitionsToList(cds);
        try {
            _jsonMapper.writeValue(configDef, res);
        } catch (Exception e) {
            throw new InternalException(String.format("Failed to write as JSON; list:%s", res), e);
        }
    }

    private static List<String> serializeConfigDefinitionsToList(ConfigurationDefinition[] cds)
    {
        List<String> res = new ArrayList<String>();
        // A null array writes an empty list rather than failing.
        if (cds != null) {
            for (ConfigurationDefinition cd : cds) {
                res.add(serializeConfigDefinition(cd));
            }
        }
        return res;
    }

    /**
     * A missing file yields an empty list and so an empty array, not null.
     */
    private static ConfigurationDefinition[] deserializeConfigDefinitionsFromFile(File file)
    {
        List objs = new ArrayList();
        if (file.exists()) {
            try {
                objs = _jsonMapper.readValue(file, List.class);
            } catch (Exception e) {
                throw new InternalException(String.format("Failed to parse file: '%s' as JSON",
                                            file.getAbsolutePath()), e);
            }
        }
        List<String> strs = new ArrayList<String>();
        for (Object o : objs) {
            // Every element must be a string; any other JSON value throws ClassCastException here.
            strs.add((String)o);
        }
        return deserializeConfigDefinitionsFromList(strs);
    }

    private static ConfigurationDefinition[] deserializeConfigDefinitionsFromList(List<String> strs)
    {
        ArrayList<ConfigurationDefinition> res = new ArrayList<ConfigurationDefinition>();
        for (String str : strs) {
            res.add(deserializeConfigDefinition(str));
        }
        // Keeps the file's order.
        return res.toArray(new ConfigurationDefinition[res.size()]);
    }

    protected static String serializeConfigDefinition(ConfigurationDefinition cd)
    {
        Map<String, Object> cdMap = mapConfigurationDefinition(cd);
        try {
            return _jsonMapper.writeValueAsString(cdMap);
        } catch (Exception e) {
            throw new InternalException(String.format("Failed to write as JSON; map:%s", cdMap), e);
        }
    }

    private static ConfigurationDefinition deserializeConfigDefinition(String str)
    {
        Map<String, Object> cdMap;
        try {
            // Unchecked cast; parsing a JSON object yields a Map, and the keys read below are cast
            // to String.
            cdMap = (Map<String, Object>)_jsonMapper.readValue(str, Map.class);
        } catch (Exception e) {
            throw new InternalException(String.format("Failed to parse as JSON; str:'%s'", str), e);
        }
        return unmapConfigurationDefinition(cdMap);
    }

    /**
     * Produces up to three string entries, e.g.
     * {"resourceKey":"k","format":"{...}","formatVersion":"0.9"}; with no metadata only
     * resourceKey is set.
     */
    private static Map<String, Object> mapConfigurationDefinition(ConfigurationDefinition cd)
    {
        Map<String, Object> cdMap = new HashMap<String, Object>();
        cdMap.put(FIELD_RESOURCE_KEY, cd.getResourceKey());
        if (cd.getMetadata() != null) {
            try {
                cdMap.put(FIELD_FORMAT, _jsonMapper.writeValueAsString(cd.getMetadata()));
                cdMap.put(FIELD_FORMAT_VERSION_KEY, FIELD_FORMAT_VERSION_0_9);
            } catch (Exception e) {
                throw new InternalException(String.format("Failed to write as JSON; metadata:'%s'", cd.getMetadata()), e);
            }
        }
        return cdMap;
    }

    /**
     * A map without "format" gives a definition with no metadata and skips the version check
     * entirely.
     */
    private static ConfigurationDefinition unmapConfigurationDefinition(Map<String, Object> cdMap)
    {
        ConfigurationDefinition cd = new ConfigurationDefinition();
        cd.setResourceKey((String)cdMap.get(FIELD_RESOURCE_KEY));
        String formatStr = (String)cdMap.get(FIELD_FORMAT);
        if (formatStr != null) {
            String formatVersion = (String)cdMap.get(FIELD_FORMAT_VERSION_KEY);
            if (!FIELD_FORMAT_VERSION_0_9.equals(formatVersion)) {
                throw new InternalException(String.format("Wrong metadata version; expected:'%s', actual:'%s'",
                            FIELD_FORMAT_VERSION_0_9, formatVersion));
            }
            try {
                // Metadata is always read back as a TypeDescriptor, whatever type was written.
                cd.setMetadata(_jsonMapper.readValue(formatStr, TypeDescriptor.class));
            } catch (Exception e) {
                throw new InternalException(String.format("Failed to parse as JSON; str:'%s'", formatStr), e);
            }
        }
        return cd;
    }

    /**
     * A missing servicereg.dir is only logged; the store still builds, with a null directory.
     */
    public FileConfigStore() throws Exception
    {
        String regDir = System.getProperty("servicereg.dir");
        if (regDir == null) {
            _log.error("Missing value of servicereg.dir system property.");
            _serviceRegDir = null;
        } else {
            _serviceRegDir = new File(regDir);
        }
    }

    @Override
    public boolean setServiceConfigDefinitions(String serviceId, ConfigurationDefinition[] defn)
            throws Exception
    {
        // An unknown service is refused with false and nothing written; a known one has any
        // existing file overwritten.
        if (Services.get(serviceId) != null) {
            serializeConfigDefinitionsToFile(constructConfigDefFile(serviceId), defn);
            return true;
        }
        return false;
    }

    private static final String CONFIGDEF_FILE_SUFFIX = "-configdef.json";

    /**
     * For service id "abc" this is "abc-configdef.json" inside the registration directory.
     */
    private File constructConfigDefFile(String serviceId)
    {
        return new File(_serviceRegDir, serviceId + CONFIGDEF_FILE_SUFFIX);
    }

    @Override
    public ConfigurationDefinition[] getServiceConfigDefinitions(String serviceId) throws Exception
    {
        Properties props = null;
        // Null is returned when the service is unknown, has no script name property, or that name
        // is blank; an existing file with an empty list instead yields an empty array.
        if ((props = Services.get(serviceId)) != null) {
            // 1. Check if the service descriptor has been cached previously in configdef file
            File configDef = constructConfigDefFile(serviceId);
            // A saved file wins over the registration properties, so later property changes are
            // not seen once the file exists.
            if (configDef.exists()) {
                return deserializeConfigDefinitionsFromFile(configDef);
            }
            // 2. No cached definition - look into the service registration properties and create a
            //     ConfigurationDefinition based on this info.
            if (props.containsKey(SCM_CONFIG_SCRIPT_NAME)) {
                String scmConfigScriptName = props.getProperty(SCM_CONFIG_SCRIPT_NAME);
                // A whitespace-only name counts as blank.
                if ((scmConfigScriptName != null) && !scmConfigScriptName.trim().isEmpty()) {
                    // 3. Create ConfigurationDefinition instance from service.reg properties
                    ConfigurationDefinition def = new ConfigurationDefinition();
                    def.setResourceKey(scmConfigScriptName);
                    TypeDescriptor typeDescriptor = new TypeDescriptor();
                    typeDescriptor.setName(scmConfigScriptName);
                    // Title and description stay null when their properties are absent.
                    typeDescriptor.setTitle(props.getProperty(SCM_SERVICE_TITLE));
                    typeDescriptor.setDescription(props.getProperty(SCM_SERVICE_DESC));
                    def.setMetadata(typeDescriptor);
                    ConfigurationDefinition[] defns = new ConfigurationDefinition[]{def};
                    // Caching the built definition means the next call takes the file branch; a
                    // write failure throws instead of returning.
                    serializeConfigDefinitionsToFile(configDef, defns);
                    return defns;
                }
            }
        }
        return null;
    }

    @Override
    public ServiceInfo getService(String serviceId) throws Exception
    {
        // Service info is built only for ids the registry knows; others give null.
        if (Services.get(serviceId) != null) {
            return ServiceInfoUtil.createServiceInfo(serviceId);
        }
        return null;
    }
}
