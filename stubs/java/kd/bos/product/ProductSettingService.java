// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

/** Product settings: no form hides any field here. */
public class ProductSettingService {

    public List<String> getFormDisVisitField(String formNumber) {
        return new ArrayList<>();
    }
}
