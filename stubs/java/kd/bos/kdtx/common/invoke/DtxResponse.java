// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.kdtx.common.invoke;

/** Answer of a TCC confirm step. */
public class DtxResponse {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
