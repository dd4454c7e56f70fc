/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.qualetra.warcards;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.qualetra.warcards.permission.C2D_MESSAGE";
    }
}
