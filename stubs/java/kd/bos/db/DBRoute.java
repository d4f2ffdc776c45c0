// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.db;

/** Route key of a database. The stand-in keeps one database, so the key is only recorded. */
public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
