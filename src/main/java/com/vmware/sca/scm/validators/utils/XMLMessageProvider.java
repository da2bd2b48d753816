/*
 * Contract for building a localized message string from a major and minor section number plus
 * format arguments.
 */
package com.vmware.sca.scm.validators.utils;

import java.util.Locale;

public interface XMLMessageProvider {
   public void setLocale(Locale locale);
   public Locale getLocale();
   public String createMessage(final Locale locale, final int majorSection, final int minorSection, final Object[] args);
}
