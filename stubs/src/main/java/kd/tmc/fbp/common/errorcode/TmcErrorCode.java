// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.errorcode;

/** Error codes of business exceptions; a code's message is a format for the exception's arguments. */
public final class TmcErrorCode {
    /** General error whose message is the single argument. */
    public static final TmcErrorCode COMMON = new TmcErrorCode("%s");

    private final String message;

    private TmcErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
