// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

/** A column of the common (scheme) part of a list's filter panel. */
public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName, LocaleString caption, String defaultValue) {
        super(fieldName, caption, defaultValue);
    }
}
