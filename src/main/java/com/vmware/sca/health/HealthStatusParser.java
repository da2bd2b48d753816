package com.vmware.sca.health;

import com.vmware.sca.jaxb.healthstatus.HealthStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.HttpResponse;

/**
 * Reads a healthStatus XML document, from a health file or from the entity of
 * a health URL's response, into its JAXB object.
 */
public class HealthStatusParser {
    private static JAXBContext _context;

    public HealthStatus parse(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    public HealthStatus parse(HttpResponse response) throws Exception {
        try (InputStream in = response.getEntity().getContent()) {
            return parse(in);
        }
    }

    private static HealthStatus parse(InputStream in) throws Exception {
        // The JDK's own StAX parser: the xerces 1 jar on the class path would
        // otherwise be picked as JAXB's SAX parser.
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        try {
            return (HealthStatus) getContext().createUnmarshaller().unmarshal(reader);
        } finally {
            reader.close();
        }
    }

    private static synchronized JAXBContext getContext() throws JAXBException {
        if (_context == null) {
            _context = JAXBContext.newInstance(HealthStatus.class);
        }
        return _context;
    }
}
