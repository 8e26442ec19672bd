// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** A plain list column. */
public class ListColumn implements IListColumn {

    private String key;
    private String listFieldKey;
    private String fieldName;
    /**
     * Caption, filter, order and visibility settings are only stored in this stub and nothing
     * reads them, unlike the platform's list column, where they shape the grid.
     */
    private LocaleString caption;
    private boolean blankFieldCanOrderAndFilter;
    private boolean columnFilter;
    private boolean columnOrder;
    private int visible = 1;

    public ListColumn() {
    }

    public ListColumn(String fieldName, LocaleString caption) {
        this.key = fieldName;
        this.listFieldKey = fieldName;
        this.fieldName = fieldName;
        this.caption = caption;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }


    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }


    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }


    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }


    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }


    public void setVisible(int visible) {
        this.visible = visible;
    }
}
