package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A target bill, entry row or link row as sent to the target tenant: its fields and its child rows
 * by entity key ("billhead_lk" and "<entity>_lk" hold the link rows).
 */
@Getter
@Setter
@NoArgsConstructor
public class CtDataEntity {
    private Long id;
    private int seq;
    private String entityKey;
    /** Path of the entity, e.g. "billhead|" or "billhead|entryentity". */
    private String entityKeys;
    private List<CtDataEntityField> fields = new ArrayList<>();
    private Map<String, List<CtDataEntity>> childEntitys = new LinkedHashMap<>();
    private CtBillTypeInfo billTypeInfo;
    private List<Map<String, Object>> attachmentPanelMapList = new ArrayList<>();
    /** The target bill already exists and is overwritten (mirror cover push). */
    private boolean conver;
    private boolean firstBatch;
    private boolean existNextBatch;
    private Long srcBillId;

    public CtDataEntity(String entityKey, String entityKeys) {
        this.entityKey = entityKey;
        this.entityKeys = entityKeys;
    }

    public void initProp(String entityKey, String entityKeys) {
        this.entityKey = entityKey;
        this.entityKeys = entityKeys;
    }

    /** Child rows of one entity; an empty list when there are none. */
    public List<CtDataEntity> getChildEntity(String key) {
        List<CtDataEntity> rows = childEntitys == null ? null : childEntitys.get(key);
        return rows == null ? new ArrayList<>() : rows;
    }

    public void addChildEntitys(String key, String entityKeys, CtDataEntity child) {
        if (childEntitys == null) {
            childEntitys = new LinkedHashMap<>();
        }
        if (child.getEntityKey() == null) {
            child.initProp(key, entityKeys);
        }
        childEntitys.computeIfAbsent(key, k -> new ArrayList<>()).add(child);
    }

    /** Appends count empty rows under key, numbered on from the rows already there. */
    public void createChildEntitys(String key, String entityKeys, int count) {
        int seq = getChildEntity(key).size();
        for (int i = 0; i < count; i++) {
            CtDataEntity child = new CtDataEntity(key, entityKeys);
            child.setSeq(++seq);
            addChildEntitys(key, entityKeys, child);
        }
    }

    public void setBillTypeInfo(CtBillTypeInfo billTypeInfo) {
        this.billTypeInfo = billTypeInfo;
    }

    public void setBillTypeInfo(CtDataEntity dataEntity, Long srcBillTypeId, Long billTypeId) {
        dataEntity.setBillTypeInfo(new CtBillTypeInfo(srcBillTypeId, billTypeId));
    }

    /** The source bill of this target bill: as set, else the sBillId of its first head link row. */
    public Long getSrcBillId() {
        if (srcBillId != null) {
            return srcBillId;
        }
        for (CtDataEntity link : getChildEntity("billhead_lk")) {
            for (CtDataEntityField field : link.getFields()) {
                if ("sBillId".equals(field.getName()) && field.getValue() != null && field.getValue().getValue() != null) {
                    return Long.valueOf(field.getValue().getValue());
                }
            }
        }
        return null;
    }
}
