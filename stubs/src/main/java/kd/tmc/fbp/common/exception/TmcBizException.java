// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

/** Business exception whose message is the error code's message filled with the arguments. */
public class TmcBizException extends KDBizException {

    public TmcBizException(TmcErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
