// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.validate;

/** Level of a validation or operation message; Error excludes the bill, Warning does not. */
public enum ErrorLevel {
    Warning,
    Error
}
