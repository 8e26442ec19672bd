// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A column of a list's filter panel. Its field name is a query path ("billno", "org.name"); a
 * non-empty default value filters the list when it opens.
 */
public class FilterColumn {

    private final String fieldName;
    private LocaleString caption;
    private String defaultValue;

    public FilterColumn(String fieldName, LocaleString caption, String defaultValue) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The path the filter compares; the same as the field name here. */
    public String getFilterFieldName() {
        return fieldName;
    }


    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return fieldName + (defaultValue == null || defaultValue.isEmpty() ? "" : "=" + defaultValue);
    }
}
