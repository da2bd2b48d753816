/*
 * Registry JAXB consults to create HealthStatus and HealthMessage instances for this package.
 */
package com.vmware.sca.jaxb.healthstatus;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

   public ObjectFactory() {
   }

   public HealthStatus createHealthStatus() {
      return new HealthStatus();
   }

   public HealthMessage createHealthMessage() {
      return new HealthMessage();
   }

}
