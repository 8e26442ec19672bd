// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import kd.bos.context.RequestContext;

/** Sets who is working: the current user and organisation in the request context. */
public final class Session {

    private Session() {
    }

    public static void set(long userId, String userName, long orgId) {
        RequestContext ctx = RequestContext.get();
        ctx.setUserId(String.valueOf(userId));
        ctx.setUserName(userName);
        ctx.setOrgId(orgId);
    }
}
