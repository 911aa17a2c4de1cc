/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code.
 */
package au.net.dalnomex.android.AAICJournal;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="au.net.dalnomex.android.AAICJournal.permission.C2D_MESSAGE";
    }
}
