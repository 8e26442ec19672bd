/*
 * Binds the shared online-processing list to current-to-notice deposit bills (cim_noticedeposit),
 * the same notice investment type, status form and dialog as the notice-to-current list.
 */
package kd.tmc.cim.formplugin.online;

import kd.bos.dataentity.resource.ResManager;

/**
 * 活期转通知在线处理页面的插件类
 */
public class CurrentToNoticeList extends NoticeToCurrentList {

    @Override
    protected String[] getQueryAttributes() {
        return new String[]{"id", "billno", "bebankstatus", "org", "submittime", "finorginfo",
                "currency", "amount", "surplusamount", "finaccountf7", "isresubmit", "returnmsg"};
    }

    @Override
    protected String getEntityName() {
        return "cim_noticedeposit";
    }

    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("活期转通知", "CurrentToNoticeList_0", "tmc-cim-formplugin", new Object[0]);
    }
}
