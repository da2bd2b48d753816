package com.vmware.sca;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main class required by vMon to launch the SCA process
 */
public class Main {

    private static final Log _log = LogFactory.getLog(Main.class);

    /**
     * vMon reads a null return as success, so success cannot be a number here.
     */
    private static final Integer RET_SUCCESS = null; // vMon expects return code of nil to indicate success
    private static final Integer RET_FAILURE = 1;

    /**
     * The main method required by vMon
     * @param args application arguments
     */
    public static void main(String[] args) {
        if (_log.isTraceEnabled()) {
            _log.trace("main: Entering");
        }
        MainVmon vmon = new MainVmon();
        // The code returned by start is dropped here; only vMon's own call to MainVmon.start sees
        // it.
        vmon.start(args);
        if (_log.isTraceEnabled()) {
            _log.trace("main: Leaving");
        }
    }

    /**
     * The class that vMon looks for
     */
    public static class MainVmon {

        private Application _theApp;

        /**
         * Used by vMon to start the SCA application
         * @param args application arguments
         * @return null if success; otherwise error code
         */
        public Integer start(String[] args) {
            _log.trace("start: Entering (vMon)");

            try {
                _theApp = new Application();
                // start is static. The Application instance above is not what gets started or
                // stopped.
                Application.start(args);

                // The hook is registered only when start returns normally, so a failed start
                // installs no stop logic.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        _log.info("shutdownHook: Shutting down the application");

                        try {
                            Application.stop();
                        } catch (Exception e) {
                            _log.error("shutdownHook: SCA failed to stop", e);
                        }
                    }
                });
            } catch (Exception e) {
                _log.error("start: SCA failed to start", e);
                return RET_FAILURE;
            }

            _log.trace("start: Leaving (vMon)");
            return RET_SUCCESS;
        }
    }
}
