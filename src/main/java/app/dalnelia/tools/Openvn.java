/*
 * Loads the openvn native library and declares two static native methods returning strings.
 */
package app.dalnelia.tools;

public class Openvn {

    static {
        System.loadLibrary("openvn");
    }

    public native static String a(String username);

    public static native String b(int index);

}
