// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.errorcode;

/** One error of the bank interface, with its message. */
public class EBErrorCode {
    private final String message;

    public EBErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
