package com.vmware.sca.servicecontrol;

import com.vmware.vim.binding.sca.control.ServiceState;
import com.vmware.vim.binding.sca.control.StartupType;

/**
 * Request and response holders exchanged between the service-control layer and its handlers.
 */
public class ServiceControlTypes {

    /**
     * Pairs a health status with its localizable messages. Both are null until set.
     */
    public static class HealthStatusObj {
        protected ServiceState.HealthStatus hs;
        protected com.vmware.vim.binding.vmodl.LocalizableMessage[] messages;

        /**
         * Gets the value of the hs property.
         * 
         * @return
         *     possible object is
         *     {@link ServiceState.HealthStatus }
         *     
         */
        public ServiceState.HealthStatus getHealthStatus() {
            return hs;
        }

        /**
         * Gets the localizable messages.
         */
        public com.vmware.vim.binding.vmodl.LocalizableMessage[] getLocalizableMessages() {
            return messages;
        }
        
        /**
         * Sets the value of the hs property.
         * 
         * @param value
         *     allowed object is
         *     {@link ServiceState.HealthStatus }
         *     
         */
        public void setHealthStatus(ServiceState.HealthStatus value) {
            this.hs = value;
        }

        /**
         * @param messages
         */
        public void setLocalizableMessages(com.vmware.vim.binding.vmodl.LocalizableMessage[] messages) {
            this.messages = messages;
        }
    }
    
    /**
     * Pairs a control status with its localizable messages. checkHealth is false unless
     * setCheckHealth(true) is called.
     */
    public static class ControlStatusObj {
        protected ServiceState.ControlStatus cs;
        protected com.vmware.vim.binding.vmodl.LocalizableMessage[] messages;
        protected boolean checkHealth;

        /**
         * Gets the value of the cs property.
         * 
         * @return
         *     possible object is
         *     {@link ServiceState.ControlStatus }
         *     
         */
        public ServiceState.ControlStatus getControlStatus() {
            return cs;
        }

        /**
         * Gets the localizable messages.
         */
        public com.vmware.vim.binding.vmodl.LocalizableMessage[] getLocalizableMessages() {
            return messages;
        }

        public boolean checkHealth() {
            return this.checkHealth;
        }

        /**
         * Sets the value of the cs property.
         * 
         * @param value
         *     allowed object is
         *     {@link ServiceState.ControlStatus }
         *     
         */
        public void setControlStatus(ServiceState.ControlStatus value) {
            this.cs = value;
        }

        /**
         * @param messages
         */
        public void setLocalizableMessages(com.vmware.vim.binding.vmodl.LocalizableMessage[] messages) {
            this.messages = messages;
        }
        
        public void setCheckHealth(boolean checkHealth) {
            this.checkHealth = checkHealth;
        }

    }

    /**
     * Outcome of one control request. Until set, success is false and result is null.
     */
    public static class ControlResponse {
        protected String result;
        protected boolean success;
        
        /**
         * Gets the value of the result property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getResult() {
            return result;
        }

        /**
         * Gets the value of the success property.
         */
        public boolean isSuccess() {
            return success;
        }

        /**
         * Sets the value of the result property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setResult(String value) {
            this.result = value;
        }

        /**
         * Sets the value of the success property.
         */
        public void setSuccess(boolean value) {
            this.success = value;
        }

    }
    
	/**
	 * Describes one control action for one service. A null startupType means no startup-type
	 * argument is sent, and timeout is 0 until set.
	 */
	public static class ControlRequest { 
		protected ActionId action;
		protected String serviceId;
		protected String serviceOsName;
		protected StartupType startupType;
		/**
		 * Passed unchanged to ScaServletUtils.executeScript by ScriptControlHandler.
		 */
		protected long timeout;
		
        /**
         * Gets the value of the action property.
         * 
         * @return
         *     possible object is
         *     {@link ActionId }
         *     
         */
		public ActionId getActionId() {
			return action;
		}

		/**
		 * Sets the value of the action property. 
		 */
		public void setAction(ActionId action) {
			this.action = action;
		}

        /**
         * Gets the value of the serviceId property. 
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
		public String getServiceId() {
			return serviceId;
		}

        /**
         * Sets the value of the serviceId property. 
         *
         */
		public void setServiceId(String serviceId) {
			this.serviceId = serviceId;
		}

		/**
         * Gets the OS-level name of the service.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
		public String getServiceOsName() {
			return serviceOsName;
		}

        /**
         * Sets the OS-level name of the service.
         *
         */
		public void setServiceOsName(String serviceName) {
			this.serviceOsName = serviceName;
		}
		
        /**
         * Gets the value of the timeout property. 
         */
		public long getTimeout() {
			return this.timeout;
		}

        /**
         * Sets the value of the timeout property. 
         *
         */
		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}
		
        /**
         * Set the startup type of a service
         *
         */
		public void setStartupType(StartupType startup) {
			this.startupType = startup;
		}
		
        /**
         * Gets the startup type of the request. 
         * 
         * @return
         *     possible object is
         *     {@link StartupType }
         *     
         */
        public StartupType getStartupType() {
            return startupType;
        }

	}
	
	/**
	 * Each value() token is the literal action argument handed to control scripts, so changing a
	 * token changes the script command line.
	 */
	public enum ActionId {
		START("start"), STOP("stop"),  STATUS("status"), RESTART("restart"), SET_STARTUPTYPE("setstartuptype"), GET_STARTUPTYPE("getstartuptype");
		private final String value;

		ActionId(String v) {
			this.value = v;
		}

		public String value() {
			return this.value;
		}

		/**
		 * Exact, case-sensitive match on the token, so "Start" or " start" is rejected. Null or
		 * unknown input throws IllegalArgumentException.
		 */
		public static ActionId fromValue(String v) {
			for (ActionId c : ActionId.values()) {
				if (c.value.equals(v)) {
					return c;
				}
			}
			throw new IllegalArgumentException(v);
		}		
	}
	
}
