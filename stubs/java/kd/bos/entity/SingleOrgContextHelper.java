// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Single-org mode (org fields hidden); the stand-in runs with several orgs, so nothing is hidden. */
public class SingleOrgContextHelper {

    public static boolean isFieldNeedHide(IDataEntityProperty property) {
        return false;
    }
}
