// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo box: id, value and caption. */
public class ComboItem {

    private String id;
    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
