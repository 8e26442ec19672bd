// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel.events;

/** createNewData: a plug-in may supply the new object itself and suppress afterCreateNewData. */
public class BizDataEventArgs {
    private Object dataEntity;
    private boolean fireAfterCreateNewData = true;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public boolean isFireAfterCreateNewData() {
        return fireAfterCreateNewData;
    }

    public void setFireAfterCreateNewData(boolean fireAfterCreateNewData) {
        this.fireAfterCreateNewData = fireAfterCreateNewData;
    }
}
