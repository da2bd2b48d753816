package com.vmware.sca.vlsi.util;

import com.vmware.vim.vmomi.core.types.VmodlContext;

public class VmodlInitializer {
    private static VmodlContext _context;

    // SCA package to init context with
    private static final String VMODL_PACKAGE =
        "com.vmware.vim.binding.sca";

    /**
     * Call to initialize global Vmodl context. Returns that context, or
     * the already existing context.  The context will be initialized with all types
     * in the package com.vmware.vim.binding.sca
     *
     * @return VmodlContext The context created or returned.
     */
    public static synchronized VmodlContext initVmodlContext() {
        // The synchronized method guarantees concurrent first calls create only one context. Later
        // calls return the same instance.
        if (_context == null) {
            _context = VmodlContext.initContext(new String[] { VMODL_PACKAGE });
        }
        return _context;
    }
}
