// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.instance;

public class Instance {
    /** The name of this host's application (setting ctbotp.app.name, default "ctbotp"). */
    public static String getAppName() {
        return System.getProperty("ctbotp.app.name", "ctbotp");
    }
}
