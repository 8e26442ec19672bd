// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data model of a form: one object of the form's entity, its entries and their focused rows. */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    Object getValue(String key, int rowIndex, int parentRowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    void beginInit();

    void endInit();
}
