// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** A control of a form's layout. */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
