// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

/** Data model of a bill form: it can load a stored bill by its primary key. */
public interface IBillModel extends IDataModel {
    void load(Object pkId);
}
