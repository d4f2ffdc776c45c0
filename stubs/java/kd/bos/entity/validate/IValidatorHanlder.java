// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.validate;

/** A field whose values can be compared. */
public interface IValidatorHanlder {

    ValueComparator getValueComparator();

    /** Compares a stored value with another one. */
    interface ValueComparator {
        boolean compareValue(Object value);
    }
}
