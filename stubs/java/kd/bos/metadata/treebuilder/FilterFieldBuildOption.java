// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.treebuilder;

import java.util.HashSet;
import java.util.Set;

/** Which fields a filter column list holds: those of the selected entities (all when none). */
public class FilterFieldBuildOption {
    private final Set<String> selectedEntity = new HashSet<>();
    private boolean compatibleProductMode;

    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
