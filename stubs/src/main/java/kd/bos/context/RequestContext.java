// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.context;

import java.util.UUID;

/** The request's context: the current user and organisation (the start sets them). */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "0";
    private String userName = "";
    private long orgId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        try {
            return Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The organisation the user logged in to, as its id text. */
    public String getLoginOrg() {
        return String.valueOf(orgId);
    }

    public String getTraceId() {
        return traceId;
    }
}
