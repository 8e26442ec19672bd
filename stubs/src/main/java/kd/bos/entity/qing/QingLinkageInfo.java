// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

/** A form an analysis chart links to: its key (JSON), display name and primary key field. */
public class QingLinkageInfo {

    private String formKey;
    private String formDisplayName;
    private String formPrimaryKey;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormDisplayName() {
        return formDisplayName;
    }

    public void setFormDisplayName(String formDisplayName) {
        this.formDisplayName = formDisplayName;
    }

    public String getFormPrimaryKey() {
        return formPrimaryKey;
    }

    public void setFormPrimaryKey(String formPrimaryKey) {
        this.formPrimaryKey = formPrimaryKey;
    }
}
