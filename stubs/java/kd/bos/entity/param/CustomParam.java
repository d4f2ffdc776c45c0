// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

/** The keys of custom parameters to read. */
public class CustomParam {
    private Set<String> searchKeySet = new HashSet<>();

    public CustomParam() {
    }

    public CustomParam(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
