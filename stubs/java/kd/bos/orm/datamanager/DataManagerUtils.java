// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.OrmStore;

public final class DataManagerUtils {

    private DataManagerUtils() {
    }

    public static IDataManager getDataManager(IDataEntityType type) {
        return new IDataManager() {

            private boolean headOnly;

            @Override
            public List<Object> select(List<?> pks) {
                return OrmStore.load(type, pks.toArray(), headOnly, false);
            }

            @Override
            public Object[] read(Object[] pks) {
                return OrmStore.load(type, pks, headOnly, false).toArray();
            }

            @Override
            public void setSelectHeadOnly(boolean selectHeadOnly) {
                this.headOnly = selectHeadOnly;
            }
        };
    }
}
