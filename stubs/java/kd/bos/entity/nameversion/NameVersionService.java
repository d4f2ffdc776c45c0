// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.nameversion;

import java.util.Date;

/**
 * Names of basedata by date. This stand-in keeps no name history, so no entity is under name
 * version control and there is no versioned name for any date.
 */
public class NameVersionService {

    private static final NameVersionService INSTANCE = new NameVersionService();

    public static NameVersionService getInstance() {
        return INSTANCE;
    }

    public boolean enableNameVersionControl(String entityNumber) {
        return false;
    }

    public NameVersionEntry getNameByDate(String entityNumber, Object pkValue, Date date) {
        return null;
    }
}
