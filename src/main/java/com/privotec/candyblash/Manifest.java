/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.privotec.candyblash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.privotec.candyblash.permission.C2D_MESSAGE";
    }
}
