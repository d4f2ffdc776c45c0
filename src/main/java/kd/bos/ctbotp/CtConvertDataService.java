package kd.bos.ctbotp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Table definitions (table id of an entity or entry of a bill) used by conversion and write-back.
 */
public class CtConvertDataService {

    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
    }

    public TableDefine loadTableDefine(Long tableId) {
        return EntityMetadataCache.loadTableDefine(tableId);
    }
}
