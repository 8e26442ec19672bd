// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;

/**
 * The host side of an analysis chart: it opens the chart's form (whose plug-in provides the
 * data), asks the plug-in for the columns and for all rows, page after page, and passes link
 * clicks back to it. Forms the plug-in shows are recorded on {@link #getView()}.
 */
public final class QingAnalysis {

    private static final int PAGE_SIZE = 1000;

    private final String formId;
    private final HostFormView view;
    private final IQingDataProvider provider;

    private QingAnalysis(String formId, HostFormView view, IQingDataProvider provider) {
        this.formId = formId;
        this.view = view;
        this.provider = provider;
    }

    /** Opens the chart form; one of its plug-ins must provide analysis data. */
    public static QingAnalysis open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        HostFormView view = Forms.open(parameter, null);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof IQingDataProvider) {
                return new QingAnalysis(formId, view, (IQingDataProvider) plugin);
            }
        }
        throw new IllegalArgumentException("form " + formId + " has no analysis data plug-in");
    }

    public HostFormView getView() {
        return view;
    }

    public QingMeta getMeta() {
        return provider.getMeta(formId);
    }

    /** All rows: pages from start 1 until the plug-in gives none; the data index of the first page. */
    public QingData getData() {
        QingData all = new QingData();
        List<Object[]> rows = new ArrayList<>();
        int start = 1;
        while (true) {
            QingData page = provider.getData(formId, start, PAGE_SIZE);
            if (page == null || page.getRows() == null || page.getRows().isEmpty()) {
                break;
            }
            if (start == 1) {
                all.setDataindex(page.getDataindex());
            }
            rows.addAll(page.getRows());
            start += page.getRows().size();
        }
        all.setRows(rows);
        return all;
    }

    public List<QingLinkageInfo> getLinkageInfo(String ctrKey) {
        return provider.getLinkageInfo(view.getPageId(), ctrKey);
    }

    /** The user clicks chart items (by primary key) to open the linked form. */
    public void fireLinkage(List<String> ids, String linkedFormId, String appId) {
        provider.fireLinkageInfo(ids, view.getPageId(), linkedFormId, appId);
    }
}
