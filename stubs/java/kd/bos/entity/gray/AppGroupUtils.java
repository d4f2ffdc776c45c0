// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.gray;

public class AppGroupUtils {
    /** The app group this host serves (setting ctbotp.app.group, default "defaultGroup"). */
    public static String getCurrentAppGroup() {
        return System.getProperty("ctbotp.app.group", "defaultGroup");
    }
}
