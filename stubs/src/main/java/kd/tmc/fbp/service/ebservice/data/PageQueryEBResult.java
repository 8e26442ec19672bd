// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.data;

/** Result of one page of a paged query; lastPage tells whether more pages follow. */
public class PageQueryEBResult extends EBResult {
    private Boolean lastPage;

    public Boolean getLastPage() {
        return lastPage;
    }

    public void setLastPage(Boolean lastPage) {
        this.lastPage = lastPage;
    }
}
