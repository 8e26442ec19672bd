// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/** Database routes. */
public final class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
    public static final DBRoute SYS = DBRoute.of("sys");

    private DBRouteConst() {
    }
}
