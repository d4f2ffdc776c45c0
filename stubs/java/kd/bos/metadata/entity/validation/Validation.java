// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.entity.validation;

import java.util.HashMap;
import java.util.Map;

/** A validation set on an operation; createValidate() gives the settings of its validator. */
public abstract class Validation {

    /** Base settings; subclasses add "class" (the validator class name) and their own keys. */
    public Map<String, Object> createValidate() {
        return new HashMap<>();
    }
}
