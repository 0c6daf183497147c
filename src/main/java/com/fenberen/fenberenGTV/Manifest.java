/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.fenberen.fenberenGTV;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenberen.fenberenGTV.permission.C2D_MESSAGE";
    }
}
