/*
 * JAXB root element healthStatus with a required status string, zero or more HealthMessage entries
 * and an optional xs:dateTime expiration, emitted in that element order, plus a required
 * schemaVersion attribute. Binding is on fields, so unmarshalling fills them directly and the
 * accessors only read or replace them.
 */
package com.vmware.sca.jaxb.healthstatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
   "status",
   "message",
   "expiration"
})
@XmlRootElement(name = "healthStatus")
public class HealthStatus {

   @XmlElement(required = true)
   protected String status;
   protected List<HealthMessage> message;

   @XmlSchemaType(name = "dateTime")
   protected XMLGregorianCalendar expiration;

   @XmlAttribute(name = "schemaVersion", required = true)
   protected String schemaVersion;

   public String getStatus() {
      return status;
   }

   public void setStatus(String value) {
      this.status = value;
   }

   // Lazily creates and returns the live list; there is no setter, so messages are added through
   // it.
   public List<HealthMessage> getMessage() {
      if (message == null) {
         message = new ArrayList<HealthMessage>();
      }
      return this.message;
   }

   public XMLGregorianCalendar getExpiration() {
      return expiration;
   }

   public void setExpiration(XMLGregorianCalendar value) {
      this.expiration = value;
   }

   // Reports 1.0 when the attribute was never set or was absent from the XML, without storing that
   // value.
   public String getSchemaVersion() {
      if (schemaVersion == null) {
         return "1.0";
      } else {
         return schemaVersion;
      }
   }

   public void setSchemaVersion(String value) {
      this.schemaVersion = value;
   }
}
