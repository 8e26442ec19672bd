// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.forms.HostFormView;

/** The view of a bill form. */
public class BillView extends HostFormView {

    public BillView(FormShowParameter showParameter, IFormView parentView) {
        super(showParameter, parentView);
    }
}
