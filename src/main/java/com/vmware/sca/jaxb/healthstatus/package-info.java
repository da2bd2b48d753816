/**
 * Puts all of this package's elements into one namespace, qualifying local elements too.
 */
@XmlSchema(namespace = "http://www.vmware.com/cis/cm/common/jaxb/healthstatus", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vmware.sca.jaxb.healthstatus;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
