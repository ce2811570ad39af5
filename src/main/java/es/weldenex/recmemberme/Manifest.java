/*
 * Declares the app's custom permission names as string constants for code to reference.
 */
package es.weldenex.recmemberme;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="es.weldenex.recmemberme.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="es.weldenex.recmemberme.permission.MAPS_RECEIVE";
    }
}
