/*
 * Groups the app's custom permission names as string constants, each prefixed with the package
 * name, under a nested permission class.
 */
package com.jalladex.catcconnect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalladex.catcconnect.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.jalladex.catcconnect.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA="com.jalladex.catcconnect.permission.UA_DATA";
    }
}
