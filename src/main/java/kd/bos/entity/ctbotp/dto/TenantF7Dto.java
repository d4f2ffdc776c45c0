package kd.bos.entity.ctbotp.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of buildF7Pram: settings of the F7 picker of a filter field.
 */
public class TenantF7Dto {

    @Getter @Setter private String refEntityId;
    @Getter @Setter private boolean multiSelect;
    @Getter @Setter private String orgFuncID;
    @Getter @Setter private Object filterValues;
    @Getter @Setter private boolean selectedId;
    private String qFilters;
    @Getter @Setter private Object refPropKey;

    public String getqFilters() {
        return qFilters;
    }

    public void setqFilters(String qFilters) {
        this.qFilters = qFilters;
    }
}
