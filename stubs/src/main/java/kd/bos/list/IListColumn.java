// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list;

/** A column of a list grid, bound to a list field. */
public interface IListColumn {

    String getKey();

    String getListFieldKey();

    String getFieldName();
}
