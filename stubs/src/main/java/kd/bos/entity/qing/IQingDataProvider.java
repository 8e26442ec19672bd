// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

import java.util.List;

/** A form plug-in that gives an analysis chart its columns, rows and linked forms. */
public interface IQingDataProvider {

    QingMeta getMeta(String metaId);

    /** Rows from start (1 is the first page); null when there are no more. */
    QingData getData(String metaId, int start, int limit);

    List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey);

    void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId);
}
