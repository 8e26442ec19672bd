// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.org.model;

/** Which organisation view a tree query reads. */
public class OrgTreeParam {
    private String orgViewNumber;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}
