// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A decimal field with its scale; controlPropName names the field (e.g. a currency) whose precision controls it. */
public class DecimalProp extends DynamicSimpleProperty {

    private int scale = 10;
    private String controlPropName;
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    public DecimalProp() {
        this.propertyType = BigDecimal.class;
        this.defaultValue = BigDecimal.ZERO;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}
