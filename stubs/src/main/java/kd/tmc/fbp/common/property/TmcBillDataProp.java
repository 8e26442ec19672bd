// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.property;

/** Base of the bill field-key constant classes. */
public class TmcBillDataProp {
}
