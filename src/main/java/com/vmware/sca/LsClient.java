package com.vmware.sca;

import java.net.URI;
import java.util.List;

public interface LsClient {

    /**
     * Plain holder; both public fields start out null until a lookup fills them.
     */
    static class SsoUrls {
        public URI admin;
        public URI sts;
    }

    /**
     * returns a list of URLs for Single Sign-on.
     */
    List<SsoUrls> lookupSsoUrls() throws Exception;
}
