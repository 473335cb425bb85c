// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.db;

/** A route names a database; the stand-in has one for all routes. */
public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
