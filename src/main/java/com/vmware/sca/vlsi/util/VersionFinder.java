package com.vmware.sca.vlsi.util;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

/**
 * Helper class to lookup a given class's VMODL version.
 */
public class VersionFinder {
    /**
     * Queries the process-wide version map on every call; nothing is cached here.
     */
    public VmodlVersion findVersion(Class clazz) {
        VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
        return versionMap.getVersion(clazz);
    }
}
