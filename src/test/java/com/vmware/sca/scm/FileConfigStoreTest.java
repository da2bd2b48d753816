/*
 * Registers services svc and old in a temporary directory that also serves as servicereg.dir,
 * where FileConfigStore keeps a service's definitions as <id>-configdef.json. One test writes a
 * definition with a nested type descriptor, option and facet. It reads the definition back through
 * new store instances, so the round trip goes through the file. The other test plants a file with
 * a different formatVersion and expects InternalException.
 */
package com.vmware.sca.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.sca.exception.InternalException;
import com.vmware.sca.registration.Services;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration definitions kept as JSON beside the service registrations.
 */
public class FileConfigStoreTest {
    /**
     * Both the registry directory and servicereg.dir, so definition files sit beside the
     * .properties files.
     */
    private static Path _dir;

    @BeforeClass
    public static void registerService() throws Exception {
        _dir = Files.createTempDirectory("scaconf");
        Files.writeString(_dir.resolve("svc.properties"), "serviceName=svc\n");
        Files.writeString(_dir.resolve("old.properties"), "serviceName=old\n");
        Services.initialize(_dir.toString());
        System.setProperty("servicereg.dir", _dir.toString());
    }

    @Test
    public void definitionIsWrittenAndReadBack() throws Exception {
        KeyAnyValue option = new KeyAnyValueImpl();
        option.setKey("owner");
        option.setValue("ops");
        // A MAXINCLUSIVE facet of 1000 on the port property. Its choice and value are checked
        // again after the read.
        XSFacetType max = new XSFacetType();
        max.setChoice("MAXINCLUSIVE");
        XSFacet facet = new XSFacet();
        facet.setType(max);
        facet.setValue("1000");
        TypeDescriptor integer = new TypeDescriptor();
        integer.setName("integer");
        PropertyDescriptor port = new PropertyDescriptor();
        port.setName("port");
        port.setType(integer);
        port.setImmutable(true);
        port.setOptional(false);
        port.setStaticValueSpace(new XSFacet[] {facet});
        TypeDescriptor metadata = new TypeDescriptor();
        metadata.setName("conf.py");
        metadata.setOptions(new KeyAnyValue[] {option});
        metadata.setProperties(new PropertyDescriptor[] {port});
        ConfigurationDefinition def = new ConfigurationDefinition();
        def.setResourceKey("conf.py");
        def.setMetadata(metadata);

        // Writing succeeds for a registered service and returns false for nope, which is not in
        // the registry.
        assertTrue(new FileConfigStore().setServiceConfigDefinitions("svc", new ConfigurationDefinition[] {def}));
        assertFalse(new FileConfigStore().setServiceConfigDefinitions("nope", new ConfigurationDefinition[] {def}));

        // A fresh store instance, so the values come back from the file.
        ConfigurationDefinition read = new FileConfigStore().getServiceConfigDefinitions("svc")[0];
        assertEquals("conf.py", read.getResourceKey());
        assertEquals("ops", read.getMetadata().getOptions()[0].getValue());
        PropertyDescriptor p = read.getMetadata().getProperties()[0];
        assertEquals("integer", p.getType().getName());
        assertTrue(p.getImmutable());
        assertFalse(p.getOptional());
        assertEquals("MAXINCLUSIVE", p.getStaticValueSpace()[0].getType().getChoice());
        assertEquals("1000", p.getStaticValueSpace()[0].getValue());
        // A service that is not registered reads as null rather than an empty array.
        assertNull(new FileConfigStore().getServiceConfigDefinitions("nope"));
    }

    @Test(expected = InternalException.class)
    public void otherFormatVersionIsRefused() throws Exception {
        // A JSON array of strings, each of which is itself a JSON definition with resourceKey,
        // format and formatVersion. The store refuses version 0.8. Only old's file is written, so
        // the svc test holds in either run order.
        Files.writeString(_dir.resolve("old-configdef.json"),
            "[\"{\\\"resourceKey\\\":\\\"r\\\",\\\"format\\\":\\\"{}\\\",\\\"formatVersion\\\":\\\"0.8\\\"}\"]");
        new FileConfigStore().getServiceConfigDefinitions("old");
    }
}
