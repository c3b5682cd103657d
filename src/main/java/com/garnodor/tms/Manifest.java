/*
 * Holds the custom push-message permission name as a constant string.
 */
package com.garnodor.tms;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE = "com.garnodor.tms.permission.JPUSH_MESSAGE";

    }

}
