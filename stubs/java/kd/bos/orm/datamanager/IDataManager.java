// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm.datamanager;

import java.util.List;

/** Reads stored data entities of one type by key (references are not loaded). */
public interface IDataManager {

    List<Object> select(List<?> pks);

    Object[] read(Object[] pks);

    void setSelectHeadOnly(boolean selectHeadOnly);
}
