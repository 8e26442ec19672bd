// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.data;

/** Outcome of one call to the bank interface. */
public enum EBResultStatusCode {
    /** The bank accepted the request and its answer was handled. */
    SUCCESS,
    /** The bank answered with an error, or its answer could not be handled; the outcome is not confirmed. */
    ERROR,
    /** The request was not taken by the bank; nothing happened there. */
    ROLLBACK
}
