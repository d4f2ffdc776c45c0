// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity;

/** A pair of values. */
public class Tuple<T1, T2> {

    public T1 item1;
    public T2 item2;

    public Tuple() {
    }

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public T1 getItem1() {
        return item1;
    }

    public T2 getItem2() {
        return item2;
    }
}
