// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.formula;

/** An output argument. */
public class OutValue<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
