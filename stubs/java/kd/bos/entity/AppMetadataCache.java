// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** Applications: the stand-in knows each application by its number, which is also its id. */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : new AppInfo(appNumber, appNumber);
    }
}
