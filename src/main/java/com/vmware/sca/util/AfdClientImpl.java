/*
 * Supplies lookup-service URLs by asking a VmAfClient bound to localhost for its single LS
 * location. It returns that location as a one-element list for callers that loop over candidate
 * URLs.
 */
package com.vmware.sca.util;

import com.vmware.af.VmAfClient;
import com.vmware.sca.AfdClient;
import com.vmware.sca.exception.InternalException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up LS URLs through the local AFD client.
 *
 */

public class AfdClientImpl implements AfdClient {
    
    private static final Log _log = LogFactory.getLog(AfdClientImpl.class);
    
    private final VmAfClient _afCli = new VmAfClient("localhost");

    @Override
    public List<URI> lookupLsUrls() throws InternalException{
        List<URI> result = new ArrayList<URI>();
        // URI.create throws IllegalArgumentException if the reported location is not valid URI
        // syntax.
        result.add(URI.create(_afCli.getLSLocation()));
        
        return result;
    }

}
