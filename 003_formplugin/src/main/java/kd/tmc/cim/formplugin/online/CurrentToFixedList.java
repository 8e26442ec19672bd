/*
 * Binds the shared online-processing list to current-to-fixed deposit bills (cim_deposit), the
 * same fixed group of investment types, status form and dialog as the fixed-to-current list.
 */
package kd.tmc.cim.formplugin.online;

import kd.bos.dataentity.resource.ResManager;

/**
 * 活期转定期在线处理页面的插件类
 */
public class CurrentToFixedList extends FixedToCurrentList {

    @Override
    protected String[] getQueryAttributes() {
        return new String[]{"id", "billno", "bebankstatus", "org", "submittime", "finorginfo",
                "currency", "amount", "surplusamount", "finaccountf7", "isresubmit", "returnmsg"};
    }

    @Override
    protected String getEntityName() {
        return "cim_deposit";
    }

    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("活期转定期", "CurrentToFixedList_0", "tmc-cim-formplugin", new Object[0]);
    }
}
