/*
 * Plain data holders for a service configuration request and its response, as passed to
 * ConfigRequestHandler.executeRequest. A request names a service, an action and a list of resource
 * requests carrying key/value pairs to add or update; a response holds a list of resource results
 * with values, attributes, error messages and a success flag. List-valued properties have no
 * setters: their getters create an empty list on first call and return the live list, so callers
 * fill them by adding to what the getter returns.
 */
package com.vmware.sca.scm;

import java.util.ArrayList;
import java.util.List;

public class ServiceConfigTypes
{
    /**
     * Pairs an ActionId with a free-form string value.
     */
    public static class Action
    {
        protected String value;
        protected ActionId id;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public ActionId getId() {
            return id;
        }

        public void setId(ActionId value) {
            this.id = value;
        }

    }

    /**
     * Each constant carries the lowercase string used for it outside Java.
     */
    public static enum ActionId {
        GET("get"),
        SET("set"),
        TEST("test"),
        CHECKEDSET("checkedset");
        private final String value;

        ActionId(String v) {
            value = v;
        }

        public String value() {
            return value;
        }

        /**
         * Matches exactly and case-sensitively: "set" gives SET, "SET" throws
         * IllegalArgumentException, and null also throws since no value equals null.
         */
        public static ActionId fromValue(String v) {
            for (ActionId c: values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

    }

    /**
     * Error details for one resource: a message key with optional arguments, a fallback message, a
     * param and a commonBundle flag.
     */
    public static class ErrorMessage
    {
        protected List<Object> args;
        protected String messageKey;
        protected String defaultMessage;
        protected String param;
        protected Boolean commonBundle;

        /**
         * Lazily created and returned live; callers add arguments to this list directly.
         */
        public List<Object> getArgs() {
            if (args == null) {
                args = new ArrayList<Object>();
            }
            return this.args;
        }

        public String getMessageKey() {
            return messageKey;
        }

        public void setMessageKey(String value) {
            this.messageKey = value;
        }

        public String getDefaultMessage() {
            return defaultMessage;
        }

        public void setDefaultMessage(String value) {
            this.defaultMessage = value;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String value) {
            this.param = value;
        }

        /**
         * Boxed, so it can be null when never set; unboxing that null throws NullPointerException.
         */
        public Boolean isCommonBundle() {
            return commonBundle;
        }

        public void setCommonBundle(Boolean value) {
            this.commonBundle = value;
        }

    }

    /**
     * Name and value are raw byte arrays rather than strings.
     */
    public static class KeyValue
    {
        protected byte[] value;
        protected byte[] name;

        public byte[] getValue() {
            return value;
        }

        public void setValue(byte[] value) {
            // The cast copies nothing; the caller's array itself is stored, so later changes to it
            // show through here.
            this.value = ((byte[]) value);
        }

        public byte[] getName() {
            return name;
        }

        public void setName(byte[] value) {
            this.name = ((byte[]) value);
        }

    }

    /**
     * One resource's requested changes: pairs to add and pairs to update, under a resource key.
     */
    public static class ResourceRequest
    {
        protected List<KeyValue> add;
        protected List<KeyValue> update;
        protected String resourceKey;

        public List<KeyValue> getAdd() {
            if (add == null) {
                add = new ArrayList<KeyValue>();
            }
            return this.add;
        }

        public List<KeyValue> getUpdate() {
            if (update == null) {
                update = new ArrayList<KeyValue>();
            }
            return this.update;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public void setResourceKey(String value) {
            this.resourceKey = value;
        }

    }

    /**
     * Outcome for one resource; success is a primitive and so reads false until set.
     */
    public static class ResourceResult
    {
        protected List<KeyValue> values;
        protected List<KeyValue> attributes;
        protected List<ErrorMessage> errorMessages;
        protected boolean success;
        protected String resourceKey;

        public List<KeyValue> getValues() {
            if (values == null) {
                values = new ArrayList<KeyValue>();
            }
            return this.values;
        }

        public List<KeyValue> getAttributes() {
            if (attributes == null) {
                attributes = new ArrayList<KeyValue>();
            }
            return this.attributes;
        }

        public List<ErrorMessage> getErrorMessages() {
            if (errorMessages == null) {
                errorMessages = new ArrayList<ErrorMessage>();
            }
            return this.errorMessages;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean value) {
            this.success = value;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public void setResourceKey(String value) {
            this.resourceKey = value;
        }

    }

    /**
     * Top-level request; getRequest follows the same lazy live-list rule as the other list
     * getters.
     */
    public static class ServiceConfigRequest
    {
        protected Action action;
        protected List<ResourceRequest> request;
        protected String schemaVersion;
        protected String serviceId;

        public Action getAction() {
            return action;
        }

        public void setAction(Action value) {
            this.action = value;
        }

        public List<ResourceRequest> getRequest() {
            if (request == null) {
                request = new ArrayList<ResourceRequest>();
            }
            return this.request;
        }

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String value) {
            this.serviceId = value;
        }

    }

    /**
     * Top-level response; results are added through the list that getResponse returns.
     */
    public static class ServiceConfigResponse
    {
        protected List<ResourceResult> response;

        public List<ResourceResult> getResponse() {
            if (response == null) {
                response = new ArrayList<ResourceResult>();
            }
            return this.response;
        }
    }

}
