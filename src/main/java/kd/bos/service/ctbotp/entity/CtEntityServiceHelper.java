/*
 * Builds the response for an entity-info request. Each distinct entity number gets one
 * CtEntityInfo carrying the number and, when metadata is found with a non-blank display name, the
 * locale value of that name. A request with no numbers leaves the info list unset instead of
 * setting an empty list.
 */
package kd.bos.service.ctbotp.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiparam.CtGetEntityInfoReq;
import kd.bos.entity.ctbotp.apiresponse.CtEntityInfo;
import kd.bos.entity.ctbotp.apiresponse.CtGetEntityInfoRes;

import org.apache.commons.collections.MapUtils;

public class CtEntityServiceHelper {
    public static CtGetEntityInfoRes getEntityInfoRes(CtGetEntityInfoReq ctGetEntityInfoReq) {
        CtGetEntityInfoRes ctGetEntityInfoRes = new CtGetEntityInfoRes();
        // Keyed by entity number, so repeated numbers produce one entry. Because it is a HashMap,
        // the output order need not follow the request order.
        Map<String, CtEntityInfo> ctEntityInfoMap = new HashMap<>(8);
        for (String entityNumber : ctGetEntityInfoReq.getEntityNumbers()) {
            //not repeated calculate the same entity.
            if(ctEntityInfoMap.containsKey(entityNumber))
                continue;

            CtEntityInfo ctEntityInfo = new CtEntityInfo();
            ctEntityInfo.setEntityNumber(entityNumber);

            //the display name of entity.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainEntityType != null && StringUtils.isNotBlank(mainEntityType.getDisplayName()))
            {
                ctEntityInfo.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            }

            ctEntityInfoMap.put(entityNumber,ctEntityInfo);
        }
        if (MapUtils.isNotEmpty(ctEntityInfoMap)) {
            ctGetEntityInfoRes.setCtEntityInfos(new ArrayList<>(ctEntityInfoMap.values()));
        }
        return ctGetEntityInfoRes;
    }
}
