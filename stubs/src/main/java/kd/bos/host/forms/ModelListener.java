// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** Receives the data model's events; the view passes them on to its plug-ins. */
public interface ModelListener {
    void propertyChanged(PropertyChangedArgs args);

    void afterAddRow(AfterAddRowEventArgs args);

    void beforeDeleteRow(BeforeDeleteRowEventArgs args);
}
