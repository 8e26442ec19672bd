// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** What a report form is opened with. */
public class ReportShowParameter extends FormShowParameter {
}
