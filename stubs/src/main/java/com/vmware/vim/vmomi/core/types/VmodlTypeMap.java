package com.vmware.vim.vmomi.core.types;

/**
 * Stand-in for the vmomi map from binding classes to their vmodl types.
 */
public class VmodlTypeMap {
    private static final VmodlTypeMap _instance = new VmodlTypeMap();

    /**
     * @return the vmodl type of a class of an initialized package
     * @throws IllegalArgumentException for a class outside them
     */
    public VmodlType getVmodlType(Class<?> clazz) {
        VmodlContext.getPackage(clazz);
        return new VmodlType(clazz.getSimpleName());
    }

    /** Gives the type map of the process. */
    public static class Factory {
        public static VmodlTypeMap getTypeMap() {
            return _instance;
        }
    }

    /** A vmodl type. */
    public static class VmodlType {
        private final String _wsdlName;

        VmodlType(String wsdlName) {
            _wsdlName = wsdlName;
        }

        /** @return the type's name on the wire: the simple name of its class */
        public String getWsdlName() {
            return _wsdlName;
        }
    }
}
