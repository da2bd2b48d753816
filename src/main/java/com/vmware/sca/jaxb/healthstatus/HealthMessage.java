/*
 * JAXB-bound health message with a required messageKey attribute, an optional defaultMessage
 * attribute and a list of param strings written as child elements in list order. Fields are bound
 * directly, so the accessors add no conversion.
 */
package com.vmware.sca.jaxb.healthstatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "healthMessage", propOrder = { "param" })
public class HealthMessage {
   protected List<String> param;

   @XmlAttribute(name = "messageKey", required = true)
   protected String messageKey;

   @XmlAttribute(name = "defaultMessage")
   protected String defaultMessage;

   // Creates the list on first call and returns the live list; there is no setter, so callers add
   // parameters through it.
   public List<String> getParam() {
      if (param == null) {
         param = new ArrayList<String>();
      }
      return this.param;
   }

   public String getMessageKey() {
      return messageKey;
   }

   public void setMessageKey(String value) {
      this.messageKey = value;
   }

   public String getDefaultMessage() {
      return defaultMessage;
   }

   public void setDefaultMessage(String value) {
      this.defaultMessage = value;
   }
}
