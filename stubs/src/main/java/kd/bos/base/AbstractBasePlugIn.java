// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of basedata form plug-ins. */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
