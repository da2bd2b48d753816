package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * The kind of an XML-Schema facet, held as the name of an XSFacetTypeChoice.
 */
public class XSFacetType {
    private String _choice;

    /**
     * The XML-Schema facets.
     */
    public enum XSFacetTypeChoice {
        PATTERN, ENUMERATION, LENGTH, MINLENGTH, MAXLENGTH, TOTALDIGITS, FRACTIONDIGITS,
        MININCLUSIVE, MINEXCLUSIVE, MAXINCLUSIVE, MAXEXCLUSIVE, WHITESPACE
    }

    public String getChoice() {
        return _choice;
    }

    public void setChoice(String choice) {
        _choice = choice;
    }
}
