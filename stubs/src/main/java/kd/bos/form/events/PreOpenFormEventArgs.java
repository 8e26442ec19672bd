// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** A form is about to open; plug-ins may change its show parameter. */
public class PreOpenFormEventArgs extends EventObject {
    private final FormShowParameter formShowParameter;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
