// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.common;

import java.util.HashMap;

/** The parameter handed to a distributed-transaction branch: named values. */
public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
