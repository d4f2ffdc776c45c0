// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

/** An application: id and number. */
public class AppInfo {

    private String id;
    private String number;

    public AppInfo() {
    }

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
