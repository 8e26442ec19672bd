// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.errorcode;

/** Errors and reasons used when a bank-paying status is changed. */
public class BankPayingErrorCode {

    /** The bank status was changed by hand. */
    public EBErrorCode EDITBESTATUS_BYHAND() {
        return new EBErrorCode("手工修改银企状态。");
    }
}
