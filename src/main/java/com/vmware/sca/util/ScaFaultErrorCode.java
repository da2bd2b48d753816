/*
 * Gives each fault kind a fixed integer code, read back through errorCode(). The codes run from 0
 * for UNKNOWN to 10, in declaration order.
 */
package com.vmware.sca.util;

public enum ScaFaultErrorCode {
//VMODL ERROR Codes for SCA
   UNKNOWN (0),
   NOT_READY (1),
   OBJECT_NOT_FOUND (2),
   OPERATION_TIMED_OUT (3),
   ID_NOT_UNIQUE (4),
   UNSUPPORTED_METHOD (5),
   SERVICE_CONFIGURATION_ERROR (6),
   SERVER_BUSY (7),
   SCA_SCRIPT_FILE_MISSING (8),
   SCA_SCRIPT_EXECUTION_FAILURE (9),
   STARTUP_TYPE_CHOICE_INVALID (10);

   private int code;

   ScaFaultErrorCode (int code) {
           this.code = code;
   }

   public int errorCode () {
           return code;
   }
}
