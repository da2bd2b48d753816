/*
 * Reports one service's control and health status, their messages and a receive time, with both
 * statuses held as strings that name constants of the nested enums. Setters store values and
 * getters return them, and nothing checks a status string against its enum.
 */
package com.vmware.vim.binding.sca.control;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.util.Calendar;

/**
 * The control and health status of a service, with their messages, as names of
 * ControlStatus and HealthStatus.
 */
public class ServiceState {
    /**
     * Unlike the other fields, these two are public, so code may set them directly or through the
     * setters with the same effect.
     */
    public String serviceId;
    public String controlStatus;
    private String _healthStatus;
    private LocalizableMessage[] _controlMessages;
    private LocalizableMessage[] _healthMessages;
    /**
     * A mutable Calendar, stored as given.
     */
    private Calendar _timeReceived;

    /**
     * Whether a service runs, as its control script reports it.
     */
    public enum ControlStatus {
        RUNNING, STOPPED, STARTING, STOPPING, STOPPED_ABNORMAL, STATUS_UNKNOWN
    }

    /**
     * The health a service reports.
     */
    public enum HealthStatus {
        /**
         * Inside ServiceState, the simple name HealthStatus means this enum, not the JAXB class
         * that HealthStatusParser returns.
         */
        GREEN, YELLOW, RED, HEALTH_UNKNOWN
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getControlStatus() {
        return controlStatus;
    }

    public void setControlStatus(String controlStatus) {
        this.controlStatus = controlStatus;
    }

    public String getHealthStatus() {
        return _healthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        _healthStatus = healthStatus;
    }

    public LocalizableMessage[] getControlMessages() {
        return _controlMessages;
    }

    public void setControlMessages(LocalizableMessage[] controlMessages) {
        _controlMessages = controlMessages;
    }

    public LocalizableMessage[] getHealthMessages() {
        return _healthMessages;
    }

    public void setHealthMessages(LocalizableMessage[] healthMessages) {
        _healthMessages = healthMessages;
    }

    public Calendar getTimeReceived() {
        return _timeReceived;
    }

    public void setTimeReceived(Calendar timeReceived) {
        _timeReceived = timeReceived;
    }
}
