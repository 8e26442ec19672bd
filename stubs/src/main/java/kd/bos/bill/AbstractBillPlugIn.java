// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill form plug-ins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
