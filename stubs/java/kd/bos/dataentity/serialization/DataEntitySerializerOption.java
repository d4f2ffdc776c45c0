// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.serialization;

/** What DataEntitySerializer writes besides the simple values. */
public class DataEntitySerializerOption {

    private boolean includeCollectionProperty = true;
    private boolean includeComplexProperty = true;
    private boolean includeDataEntityState;
    private boolean includeType = true;

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }

    public boolean isIncludeType() {
        return includeType;
    }

    public void setIncludeType(boolean includeType) {
        this.includeType = includeType;
    }
}
