// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.KDBizException;

/** The bank answered with an error, so the outcome of the request is not confirmed; carries the bank's error code. */
public class EBBizNCException extends KDBizException {
    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public EBBizNCException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
