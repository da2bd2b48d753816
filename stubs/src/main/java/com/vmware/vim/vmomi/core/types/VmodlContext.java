package com.vmware.vim.vmomi.core.types;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the vmomi vmodl context: the binding packages whose types the process knows.
 */
public class VmodlContext {
    private static final VmodlContext _context = new VmodlContext();

    private final Set<String> _packages = new CopyOnWriteArraySet<>();

    /**
     * Adds the packages (and their subpackages) to the known types.
     * @return the context
     */
    public static VmodlContext initContext(String[] packages) {
        for (String p : packages) {
            _context._packages.add(p);
        }
        return _context;
    }

    /**
     * @return the initialized package that the class belongs to
     * @throws IllegalArgumentException if it belongs to none
     */
    static String getPackage(Class<?> clazz) {
        String name = clazz.getName();
        for (String p : _context._packages) {
            if (name.startsWith(p + ".")) {
                return p;
            }
        }
        throw new IllegalArgumentException("Not a type of an initialized vmodl package: " + name);
    }
}
