package com.vmware.vim.vmomi.core.types;

/**
 * Stand-in for the vmomi map from binding classes to the vmodl version that defines them.
 */
public class VmodlVersionMap {
    private static final VmodlVersionMap _instance = new VmodlVersionMap();

    /**
     * @return the version of the initialized package the class belongs to
     * @throws IllegalArgumentException for a class outside them
     */
    public VmodlVersion getVersion(Class<?> clazz) {
        return new VmodlVersion(VmodlContext.getPackage(clazz));
    }

    /** Gives the version map of the process. */
    public static class Factory {
        public static VmodlVersionMap getVmodlVersionMap() {
            return _instance;
        }
    }
}
