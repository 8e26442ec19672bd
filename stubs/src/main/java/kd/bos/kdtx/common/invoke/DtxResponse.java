// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.common.invoke;

/** What a branch service hands back when it has run. */
public interface DtxResponse {
}
