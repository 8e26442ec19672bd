// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.mq;

/** Kinds of messages. AUTO_ASYNC_DEL_RECPAY asks to delete the generated transfer and receipt/payment bills. */
public enum TmcMQTypeEnum {
    AUTO_ASYNC_DEL_RECPAY
}
