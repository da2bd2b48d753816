package com.vmware.vim.binding.sca.control;

/**
 * How a service starts, held as the name of a StartupTypeChoice.
 */
public class StartupType {
    public String choice;

    /**
     * The startup types.
     */
    public enum StartupTypeChoice {
        AUTOMATIC, MANUAL, DISABLED
    }

    public StartupType() {
    }

    public StartupType(String choice) {
        this.choice = choice;
    }

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }
}
