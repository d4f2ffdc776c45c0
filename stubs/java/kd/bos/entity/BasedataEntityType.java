// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** The head entity of a basedata: its number, name and master id fields. */
public class BasedataEntityType extends MainEntityType {

    protected String numberProperty = "number";
    protected String nameProperty = "name";
    protected String masteridPropName;
    protected int masteridType;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    /** The field holding the master id (blank when the basedata has no master). */
    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    /** How the master id is given (0: none). */
    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }
}
