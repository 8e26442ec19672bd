// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.request;

/** Builds the request that a bank-interface service sends. */
public interface IEBRequestBuilder {

    /** The request: business type, sub-type, account, batch and body. */
    EBRequest getEBRequest();
}
