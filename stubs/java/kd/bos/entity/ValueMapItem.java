// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: value and name. */
public class ValueMapItem {

    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
