// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.errorcode;

/** Errors of the bank-interface calls themselves. */
public class EBBizErrorCode {

    /** The bank interface gave no usable answer. */
    public EBErrorCode ERROR_BEBANKINTER() {
        return new EBErrorCode("银企接口没有返回可用的数据。");
    }
}
