/*
 * Writes audit rows to the link-log entity for link records about to be deleted, both bill-level
 * CtBillLk records and entry-level DynamicObjects. Writing runs only when the tracker context has
 * the log switch on and a log entity type, and all rows are saved in one dbService call. Each row
 * gets a fresh global id, the user, an operation code, entity numbers looked up from table ids,
 * bill numbers from the tracker log, a shared timestamp and a trace description. Any exception
 * while building or saving is caught and logged, so logging never fails the caller.
 * isBotpLinkLogOpen reads the switch from a custom parameter and defaults to on.
 */
package kd.bos.service.ctbotp.track.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtBFTrackerLog;
import kd.bos.service.ctbotp.track.CtBFTrackerResult;
import kd.bos.servicehelper.DBServiceHelper;

import org.apache.commons.collections.MapUtils;

public class CtSaveBotpLinkLog {
   private static final Log log = LogFactory.getLog(CtSaveBotpLinkLog.class);
   private static final String KEY_ID = "id";
   private static final String KEY_USERNAME = "username";
   // 操作名称
   private static final String KEY_OPNAME = "opname";
   // 日志类型
   private static final String KEY_LOGTYPE = "logtype";
   private static final String KEY_UEERID = "userid";
   // A 审核，U 反审核，S 保存/存草稿，I关闭操作，V反关闭操作，D删除
   private static final String KEY_OPTYPE = "optype";
   private static final String KEY_SENTITYNUMBER = "sentitynumber";
   private static final String KEY_STABLEID = "stableid";
   private static final String KEY_SBILLID = "sbillid";
   private static final String KEY_SBILLNO = "sbillno";
   private static final String KEY_SID = "sid";
   private static final String KEY_TENTITYNUMBER = "tentitynumber";
   private static final String KEY_TTABLEID = "ttableid";
   private static final String KEY_TBILLID = "tbillid";
   private static final String KEY_TBILLNO = "tbillno";
   private static final String KEY_TID = "tid";
   private static final String KEY_OPDATE = "opdate";
   private static final String KEY_OPDESC = "opdesc";
   /**
    * Despite its prefix, this is the custom parameter key read by isBotpLinkLogOpen, not a field
    * of the log row.
    */
   private static final String KEY_ISOPEN = "BOS_BOTP_LINK_LOG";

   /**
    * The user id is taken once, when the instance is created, while the user name is read from the
    * request context each time a row is built.
    */
   private long userId = RequestContext.get().getCurrUserId();


   /**
    * Bill-level rows are built before entry-level rows. Nothing is saved when both input lists are
    * null or empty.
    */
   public void addBotpLinkLog(CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult,
                              List<CtBillLk> delBillTrackers, List<DynamicObject> delEntryTrackers, CtBFTrackerDbService dbService, String sTraceId) {
      try {
         // 判断botp删除关联关系日志开关
         if (!trackerContext.isBotpLinkLog()) {
            return;
         }
         MainEntityType botpLinkEntityType = trackerContext.getBotpLinkLogType();
         // 判断实体对象
         if (botpLinkEntityType == null) {
            log.info("实体对象为空");
            return;
         }
         // 构造要记录的数据
         List<DynamicObject> botpLinkLogs = new ArrayList<>();
         // The current request's trace id is combined with the sTraceId argument by buildDesc.
         String traceId = RequestContext.get().getTraceId();
         // A single Date is shared, so every row of one call has the same opdate.
         Date date = new Date();
         // 要删除的头关联数据 构造数据
         if (!CollectionUtils.isEmpty(delBillTrackers)) {
            for (CtBillLk billTracker : delBillTrackers) {
               botpLinkLogs.add(buildBotpLinkLogObj(billTracker, botpLinkEntityType, trackerContext, trackerResult, date, traceId, sTraceId));
            }
         }
         // 要删除的行关联数据 构造数据
         if (!CollectionUtils.isEmpty(delEntryTrackers)) {
            // The tracker types supply the property names used to read ids from each entry tracker
            // object.
            CtTrackerTypes ctTrackerTypes = trackerContext.getTrackerTypes();
            for (DynamicObject dynamicObject : delEntryTrackers) {
               botpLinkLogs.add(buildBotpLinkLogObj(dynamicObject, botpLinkEntityType, trackerContext, trackerResult, ctTrackerTypes,
                       date, traceId, sTraceId));
            }
         }
         if (!CollectionUtils.isEmpty(botpLinkLogs)) {
            dbService.saveBotpLinkLog(trackerContext, botpLinkLogs);
         }
      } catch (Exception e) {
         // A failure drops the whole batch, but the exception does not reach the caller.
         log.info("记录botp删除关联关系记录失败，失败原因：" + e.getMessage());
      }
   }

   /**
    * Returns true when the parameter map is null or empty, when the value is empty, or when
    * reading throws. Otherwise it uses Boolean.parseBoolean, so "TRUE" gives true and "yes" or "1"
    * give false.
    */
   public boolean isBotpLinkLogOpen() {
      try {
         ParameterReaderServiceImpl parameterReaderService = new ParameterReaderServiceImpl();
         CustomParam customParam = new CustomParam();
         Set<String> keySets = new HashSet<>(1);
         keySets.add(KEY_ISOPEN);
         customParam.setSearchKeySet(keySets);
         Map<String, String> customParams = parameterReaderService.loadCustomParameterFromCache(customParam);
         if (!MapUtils.isNotEmpty(customParams)) {
            return true;
         }
         String value = customParams.get(KEY_ISOPEN);
         if (StringUtils.isEmpty(value)) {
            return true;
         }
         return Boolean.parseBoolean(value);

      } catch (Exception e) {
         log.error(e);
         return true;
      }
   }

   /**
    * A bill-level row has no sid or tid, because CtBillLk carries only table and bill ids.
    */
   private DynamicObject buildBotpLinkLogObj(CtBillLk billTracker, MainEntityType botpLinkEntityType, CtBFTrackerContext trackerContext,
                                             CtBFTrackerResult trackerResult, Date date, String traceId, String sTraceId) {
      DynamicObject trackerObj = new DynamicObject(botpLinkEntityType);
      long id = DBServiceHelper.genGlobalLongId();
      trackerObj.set(KEY_ID, id);
      trackerObj.set(KEY_USERNAME, RequestContext.get().getUserName());
      trackerObj.set(KEY_UEERID, userId);
      trackerObj.set(KEY_OPTYPE, getOpType(trackerContext));
      trackerObj.set(KEY_SENTITYNUMBER, getEntityNumber(billTracker.getSTableId()));
      trackerObj.set(KEY_STABLEID, billTracker.getSTableId());
      trackerObj.set(KEY_SBILLID, billTracker.getSBillId());
      trackerObj.set(KEY_SBILLNO, trackerResult.getTrackerLog().getBillNo(billTracker.getSTableId(), billTracker.getSBillId()));
      trackerObj.set(KEY_TENTITYNUMBER, getEntityNumber(billTracker.getTTableId()));
      trackerObj.set(KEY_TTABLEID, billTracker.getTTableId());
      trackerObj.set(KEY_TBILLID, billTracker.getTBillId());
      trackerObj.set(KEY_TBILLNO, trackerResult.getTrackerLog().getBillNo(billTracker.getTTableId(), billTracker.getTBillId()));
      trackerObj.set(KEY_OPDATE, date);
      trackerObj.set(KEY_OPDESC, buildDesc(traceId, sTraceId));
      return trackerObj;
   }


   private DynamicObject buildBotpLinkLogObj(DynamicObject dynamicObject, MainEntityType botpLinkEntityType,
                                             CtBFTrackerContext trackerContext, CtBFTrackerResult trackerResult, CtTrackerTypes ctTrackerTypes, Date date,
                                             String traceId, String sTraceId) {
      DynamicObject trackerObj = new DynamicObject(botpLinkEntityType);
      long id = DBServiceHelper.genGlobalLongId();
      // Each id stays null when the property is null and is otherwise parsed from its string form.
      // A non-numeric value throws NumberFormatException, which addBotpLinkLog catches, and the
      // batch is then lost.
      Long stableId = dynamicObject.get(ctTrackerTypes.getTC_sTableIdProp()) == null ? null : Long.parseLong(dynamicObject.get(ctTrackerTypes.getTC_sTableIdProp()).toString());
      Long ttableId = dynamicObject.get(ctTrackerTypes.getTC_tTableIdProp()) == null ? null : Long.parseLong(dynamicObject.get(ctTrackerTypes.getTC_tTableIdProp()).toString());
      Long sbillId = dynamicObject.get(ctTrackerTypes.getTC_sBillIdProp()) == null ? null : Long.parseLong(dynamicObject.get(ctTrackerTypes.getTC_sBillIdProp()).toString());
      Long tbillId = dynamicObject.get(ctTrackerTypes.getTC_tBillIdProp()) == null ? null : Long.parseLong(dynamicObject.get(ctTrackerTypes.getTC_tBillIdProp()).toString());
      trackerObj.set(KEY_ID, id);
      trackerObj.set(KEY_USERNAME, RequestContext.get().getUserName());
      trackerObj.set(KEY_UEERID, userId);
      trackerObj.set(KEY_OPTYPE, getOpType(trackerContext));
      trackerObj.set(KEY_SENTITYNUMBER, getEntityNumber(stableId));
      trackerObj.set(KEY_STABLEID, stableId);
      trackerObj.set(KEY_SBILLID, sbillId);
      trackerObj.set(KEY_SBILLNO, trackerResult.getTrackerLog().getBillNo(stableId, sbillId));
      // Row ids are stored as read, without converting them to Long.
      trackerObj.set(KEY_SID, dynamicObject.get(ctTrackerTypes.getTC_sIdProp()));
      trackerObj.set(KEY_TENTITYNUMBER, getEntityNumber(ttableId));
      trackerObj.set(KEY_TTABLEID, ttableId);
      trackerObj.set(KEY_TBILLID, tbillId);
      trackerObj.set(KEY_TBILLNO, trackerResult.getTrackerLog().getBillNo(ttableId, tbillId));
      trackerObj.set(KEY_TID, dynamicObject.get(ctTrackerTypes.getTC_tIdProp()));
      trackerObj.set(KEY_OPDATE, date);
      trackerObj.set(KEY_OPDESC, buildDesc(traceId, sTraceId));
      return trackerObj;
   }

   /**
    * With traceId "t1" and sTraceId "t2" the result is "traceId:t1;sTraceId:t2". An empty
    * sTraceId, or one equal to traceId, gives just "traceId:t1".
    */
   private String buildDesc(String traceId, String sTraceId) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("traceId:");
      stringBuilder.append(traceId);
      if (StringUtils.isNotEmpty(sTraceId) && !sTraceId.equals(traceId)) {
         stringBuilder.append(";");
         stringBuilder.append("sTraceId:");
         stringBuilder.append(sTraceId);
      }
      return stringBuilder.toString();
   }

   /**
    * 获取操作符
    * <p>
    * | {@link Save, 'S'}
    * | {@link Draft, 'S'} // 存草稿时，S
    * | {@link Delete, 'D'}
    * | {@link Audit, 'A'}
    * | {@link UnAudit, 'U'}
    * | {@link Cancel, 'I'}
    * | {@link UnCancel, 'V'}
    */
   private String getOpType(CtBFTrackerContext bfTrackerContext) {
      // Returns an empty string for any operation type not listed below.
      String opType = "";
      String opMetaType = null;
      if (bfTrackerContext.getOpMeta() != null) {
         opMetaType = (String) bfTrackerContext.getOpMeta().get("type");
      }

      // The "type" value in the operation metadata wins when CtBFTrackerLog.OPTYPES has it; only
      // then does the context's operation type decide.
      if (StringUtils.isNotBlank(opMetaType) && CtBFTrackerLog.OPTYPES.containsKey(opMetaType)) {
         return CtBFTrackerLog.OPTYPES.get(opMetaType);
      }
      switch (bfTrackerContext.getOpType()) {
         case Save:
            opType = "S";
            break;
         // Saving a draft is logged with the same code as Save.
         case Draft:
            opType = "S";
            break;
         case Delete:
            opType = "D";
            break;
         case Audit:
            opType = "A";
            break;
         case UnAudit:
            opType = "U";
            break;
         case UnCancel:
            opType = "V";
            break;
         case Cancel:
            opType = "I";
            break;
         default:
            break;
      }
      return opType;
   }

   /**
    * Returns an empty string when no table definition is found for the id.
    */
   private String getEntityNumber(Long tableId) {
      TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
      if (tableDefine != null) {
         return tableDefine.getEntityNumber();
      } else {
         return "";
      }
   }

}
