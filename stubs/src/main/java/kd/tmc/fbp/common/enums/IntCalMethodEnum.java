// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Interest calculation method: periodcallint counts days by whole 30-day months, totalcallint counts actual days. */
public enum IntCalMethodEnum {
    periodcallint, totalcallint
}
