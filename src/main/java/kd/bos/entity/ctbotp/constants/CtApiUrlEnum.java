/*
 * Lists each call made to another tenant with its relative path and the class its answer's data is
 * read into, so a caller picks one constant and gets both. Paths are joined after "kapi/", so
 * CTSYNC gives kapi/ctbotp/sync.
 */
package kd.bos.entity.ctbotp.constants;

import java.util.List;

import kd.bos.entity.ctbotp.apiresponse.CtBillLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntryLkDownRes;
import kd.bos.entity.ctbotp.apiresponse.CtEntryLkUpRes;
import kd.bos.entity.ctbotp.apiresponse.CtGetEntityInfoRes;
import kd.bos.entity.ctbotp.apiresponse.CtQuerySyncResultRes;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.ctbotp.runtime.CtSaveOperationResult;

/**
 * The cross-tenant API: the path of each call under "kapi/" on the other tenant's host (the
 * mappings the controllers serve) and the class of the "data" of its answer.
 */
public enum CtApiUrlEnum {
    /**
     * The sync and ctSave calls share one answer class.
     */
    CTSYNC("ctbotp/sync", CtSaveOperationResult.class),
    CTSAVE("ctbotp/ctSave", CtSaveOperationResult.class),
    GETCTDIRTBILLLKDOWN("ctbotp/getCtDirtBillLkDown", CtBillLkRes.class),
    GETCTBILLLKDOWN("ctbotp/getCtBillLkDown", CtBillLkDownRes.class),
    GETCTENTRYLKDOWN("ctbotp/getCtEntryLkDown", CtEntryLkDownRes.class),
    GETCTENTRYLKUP("ctbotp/getCtEntryLkUp", CtEntryLkUpRes.class),
    GETCTBILLLKUP("ctbotp/getCtBillLkUp", CtBillLkUpRes.class),
    /**
     * The raw List class names no element type, so the items of this answer come back without a
     * declared type.
     */
    DELETEBILLS("ctbotp/deleteBills", List.class),
    ADDLINKS("ctbotp/addLinks", String.class),
    ADDSYNCROUTE("ctbotp/addSyncRoute", String.class),
    GETENTITYINFOS("ctbotp/getEntityInfos", CtGetEntityInfoRes.class),
    QUERYSYNCRESULT("ctbotp/querySyncResult", CtQuerySyncResultRes.class),
    GETMAINENTITYINFO("ctbotp/getMainEntityInfo", MainEntityTypeDto.class),
    /**
     * These two paths sit under openapi/, giving for example kapi/openapi/ctbotp/getBillData, and
     * their answers are read as plain strings.
     */
    GETBILLDATA("openapi/ctbotp/getBillData", String.class),
    GETATTACHMENT("openapi/ctbotp/getAttachment", String.class);

    private final String url;
    /**
     * Typed Class<?> because List, String and MainEntityTypeDto do not extend CtBotpApiRes.
     */
    private final Class<?> res;

    CtApiUrlEnum(String url, Class<?> res) {
        this.url = url;
        this.res = res;
    }

    public String getUrl() {
        return url;
    }

    public Class<?> getRes() {
        return res;
    }
}
