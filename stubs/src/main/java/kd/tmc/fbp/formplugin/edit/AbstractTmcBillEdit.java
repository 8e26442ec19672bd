// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of the framework's bill edit plug-ins. */
public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
