// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * One bank-interface call, run by {@link kd.tmc.fbp.service.ebservice.utils.BeServiceHelper#execute}:
 * validate, beforeRequest, send the builder's request, then exactly one of handleResultBody
 * (bank accepted), handleEBException (bank error or unhandled answer) or rollback (not sent or
 * refused before acceptance); getEBResult gives the outcome.
 */
public interface IEBService<T extends EBResult> {

    boolean validate();

    void beforeRequest();

    void rollback(String errMsg, Exception e);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void handleResultBody(String resultBody);

    IEBRequestBuilder getRequestBuilder();

    String getEntityName();

    BankLogInfo getBankLogInfo();

    T getEBResult();

    Long getBankCateId();
}
