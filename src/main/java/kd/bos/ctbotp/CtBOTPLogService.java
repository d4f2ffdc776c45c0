/*
 * Loads write-back log records by id or by parent id; both go through query, which copies each
 * result row into a CtBOTPLog field by field. The JSON detail is handed to readDetail, whose
 * result class depends on the log type read from the same row.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.ctbotp.log.CtTCLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWBLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWFLogDetailInfo;
import kd.bos.entity.ctbotp.log.CtWVLogDetailInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the write-back logs (entity bos_ctbotp_log). The detail of a log is kept as JSON, its class
 * given by the log type: T tracker rows, W write-back, F write-back finished, V values written.
 */
public class CtBOTPLogService {

    private static final String FORMID = "bos_ctbotp_log";

    /**
     * Each name here is read back by the same name in query, and detailinfo_tag carries the JSON
     * detail.
     */
    private static final String FIELDS = "id,parentid,taskid,logtype,optype,status,remark,userid,starttime,"
            + "sentitynumber,stableid,sbillid,sbillno,tentitynumber,ttableid,tbillid,tbillno,detailinfo_tag";

    /**
     * Logs with the given ids.
     */
    public CtBOTPLog[] load(String dbRouteKey, Long[] ids) {
        return query(new QFilter("id", "in", ids));
    }

    /**
     * Logs whose parent log is one of the given ids.
     */
    public CtBOTPLog[] loadByParentIds(String dbRouteKey, Long[] parentIds) {
        // Only one level is read, so children of the returned logs need a further call.
        return query(new QFilter("parentid", "in", parentIds));
    }

    private CtBOTPLog[] query(QFilter filter) {
        // One filter, so the result holds each log whose id or parent id is in the array, in query
        // order.
        DynamicObjectCollection rows = QueryServiceHelper.query(FORMID, FIELDS, new QFilter[]{filter});
        List<CtBOTPLog> logs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            CtBOTPLog log = new CtBOTPLog();
            log.setId(row.getLong("id"));
            log.setParentId(row.getLong("parentid"));
            log.setTaskId(row.getLong("taskid"));
            log.setLogType(row.getString("logtype"));
            log.setOpType(row.getString("optype"));
            log.setStatus(row.getString("status"));
            log.setRemark(row.getString("remark"));
            log.setUserId(row.getLong("userid"));
            log.setStartTime(row.getDate("starttime"));
            log.setSentityNumber(row.getString("sentitynumber"));
            log.setSTableId(row.getLong("stableid"));
            log.setSBillId(row.getLong("sbillid"));
            log.setSBillno(row.getString("sbillno"));
            log.setTentityNumber(row.getString("tentitynumber"));
            log.setTTableId(row.getLong("ttableid"));
            log.setTBillId(row.getLong("tbillid"));
            log.setTBillno(row.getString("tbillno"));
            // The log type is set before this line because readDetail chooses the detail class
            // from it.
            log.setDetailInfo(readDetail(log.getLogType(), row.getString("detailinfo_tag")));
            logs.add(log);
        }
        // An empty query result gives an empty array, not null.
        return logs.toArray(new CtBOTPLog[0]);
    }

    private static Object readDetail(String logType, String json) {
        // A blank detail or a missing type gives a null detail rather than a parse attempt.
        if (StringUtils.isBlank(json) || logType == null) {
            return null;
        }
        switch (logType) {
            case "T":
                return SerializationUtils.fromJsonString(json, CtTCLogDetailInfo.class);
            case "W":
                return SerializationUtils.fromJsonString(json, CtWBLogDetailInfo.class);
            case "F":
                return SerializationUtils.fromJsonString(json, CtWFLogDetailInfo.class);
            case "V":
                return SerializationUtils.fromJsonString(json, CtWVLogDetailInfo.class);
            // Any other type also gives null, so a new log type needs its own case here to keep
            // its detail.
            default:
                return null;
        }
    }
}
