/*
 * Checks StaticSpaceValidator.validateProperty against descriptors built from an XML Schema type
 * name and facet pairs. A valid value gives null. Otherwise the error's message key tells a bad
 * value apart from a bad facet. The cases cover a built-in type's own range, facets that narrow a
 * type, enumerations, and an unknown type name treated as a string.
 */
package com.vmware.sca.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.sca.configuration.Parameter;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.sca.configuration.response.ResponseError;

import org.junit.Test;

/**
 * The static value-space check of a parameter against its type and facets.
 */
public class StaticSpaceValidatorTest {

    /**
     * facets alternate choice and value, so "MININCLUSIVE","1","MAXINCLUSIVE","1000" gives two
     * facets. The integer division drops an odd trailing name.
     */
    private static PropertyDescriptor property(String type, String... facets) {
        PropertyDescriptor p = new PropertyDescriptor();
        p.setName("p");
        TypeDescriptor t = new TypeDescriptor();
        t.setName(type);
        p.setType(t);
        XSFacet[] space = new XSFacet[facets.length / 2];
        for (int i = 0; i < space.length; i++) {
            space[i] = new XSFacet();
            XSFacetType ft = new XSFacetType();
            ft.setChoice(facets[2 * i]);
            space[i].setType(ft);
            space[i].setValue(facets[2 * i + 1]);
        }
        p.setStaticValueSpace(space);
        return p;
    }

    private static String errorKey(PropertyDescriptor p, String value) {
        // The parameter carries the descriptor's name, p, and the value under test.
        ResponseError err = StaticSpaceValidator.validateProperty(p, new Parameter("p", value));
        return err == null ? null : err.getMsg().getKey();
    }

    @Test
    public void facetsOfDerivedTypesAreKept() {
        PropertyDescriptor port = property("integer", "MININCLUSIVE", "1", "MAXINCLUSIVE", "1000");
        assertNull(errorKey(port, "443"));
        // 1001 is a valid integer but exceeds MAXINCLUSIVE 1000.
        assertEquals("cis.cm.scm.error.invalidDatatypeValue", errorKey(port, "1001"));
        // byte holds -128 to 127, so 300 fails with no facet at all.
        assertEquals("cis.cm.scm.error.invalidDatatypeValue", errorKey(property("byte"), "300"));
        // Two ENUMERATION facets allow either value, and anything else is a bad value.
        PropertyDescriptor mode = property("string", "ENUMERATION", "fast", "ENUMERATION", "safe");
        assertNull(errorKey(mode, "safe"));
        assertEquals("cis.cm.scm.error.invalidDatatypeValue", errorKey(mode, "slow"));
        assertNull(errorKey(property("boolean", "PATTERN", "true|false"), "TRUE"));
        assertEquals("cis.cm.scm.error.invalidDatatypeValue", errorKey(property("double"), "abc"));
    }

    @Test
    public void invalidFacetIsReported() {
        // x is not an integer, so the facet itself is reported, not the value 1.
        assertEquals("cis.cm.scm.error.invalidDatatypeFacet", errorKey(property("integer", "MAXINCLUSIVE", "x"), "1"));
    }

    @Test
    public void unknownTypeIsAString() {
        // uuid is handled as a string, so MAXLENGTH 4 accepts four characters and rejects five.
        assertNull(errorKey(property("uuid", "MAXLENGTH", "4"), "abcd"));
        assertEquals("cis.cm.scm.error.invalidDatatypeValue", errorKey(property("uuid", "MAXLENGTH", "4"), "abcde"));
    }
}
