/*
 * Serves only as a container for BusinessException; the private constructor prevents instances.
 */
package com.zalrevio.liblecheng.device.mobilecommon;

/**
 * Holds the business exception that LeCheng business calls hand back in Message.obj.
 */
public class AppConsume {

    private AppConsume() {
    }

    public static class BusinessException extends Exception {
        public int errorCode;
        public String errorDescription;

        public BusinessException() {
        }

        /**
         * Also stores the description as the exception message, so getMessage returns it.
         */
        public BusinessException(int errorCode, String errorDescription) {
            super(errorDescription);
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }
    }
}
