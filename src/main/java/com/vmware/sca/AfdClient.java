/*
 * Declares one lookup that returns a list of URIs and may fail with InternalException.
 */
package com.vmware.sca;

import com.vmware.sca.exception.InternalException;

import java.net.URI;
import java.util.List;

public interface AfdClient {
    List<URI> lookupLsUrls() throws InternalException;
}
