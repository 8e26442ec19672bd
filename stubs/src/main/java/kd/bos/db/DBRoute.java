// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.db;

/** Names the database a statement goes to; the stand-in has one store for every route. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
