// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** A form's runtime metadata: its number and the controls of its layout. */
public class FormMetadata {
    private String id;
    private String number;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
