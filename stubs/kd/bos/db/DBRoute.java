// Stand-in for the host platform (kd.bos): names the database a statement runs on; the stand-in has
// one store, so every route leads to it.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
