/*
 * List plugin for notice release bills, tied to the cim_noticedeposit form and the notice
 * investment type. Before the commitbe operation runs, it re-reads the selected release and
 * cancels unless the bill is audited, uses the online trade channel, and has a temporary release
 * type or an agreed-on type with isautodraw false. For an agreed-on release whose accountdate is
 * still in the future, it cancels and shows a yes/no confirmation. Choosing Yes stores
 * passCommitBe in the page cache and invokes commitbe again, and that second pass skips the
 * prompt.
 */
package kd.tmc.cim.formplugin.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 通知解活列表插件扩展类
 */
public class NoticeReleaseList extends AbstractReleaseList {


    /**
     * 获取存款单单据标识
     */
    @Override
    public String chooseDepositFormId() {
        return "cim_noticedeposit";
    }


    /**
     * 获取 投资类型
     */
    @Override
    public String[] chooseInvestType() {
        return new String[]{InvestTypeEnum.notice.getValue()};
    }

    /**
     * 在操作执行之前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only commitbe gets extra checks here. Every other operation is left to the superclass's
        // handling.
        switch (operateKey) {
            case "commitbe":
                validateCommitBe(args);
                break;
            default:
        }
    }

    private void validateCommitBe(BeforeDoOperationEventArgs args) {
        // When nothing is selected, the method returns without cancelling, so the operation goes
        // ahead unchecked.
        boolean passCommitBe = this.getPageCache().getAll().containsKey("passCommitBe");
        this.getPageCache().remove("passCommitBe");
        Long selectedId = this.getSelectedId();
        if (EmptyUtil.isEmpty(selectedId)) {
            return;
        }
        // Reads the release's current status, channel, type, auto-draw flag and account date from
        // storage by id.
        DynamicObjectCollection releaseCol = QueryServiceHelper.query("cim_noticerelease",
                "id,billstatus,tradechannel,releasetype,isautodraw,accountdate",
                new QFilter[]{new QFilter("id", "=", selectedId)});
        if (EmptyUtil.isEmpty(releaseCol)) return;
        DynamicObject release = releaseCol.get(0);
        // Either failure shows a tip and cancels the operation, and no further checks run.
        if (!BillStatusEnum.isAudit(release.getString("billstatus"))
                || !TradeChannelEnum.ONLINE.getValue().equals(release.getString("tradechannel"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已审核且交易渠道是银企直联的单据。", "NoticeReleaseList_1", "tmc-cim-formplugin"));
            args.setCancel(true);
            return;
        }
        //校验解活类型：非约定解活，或约定解活且自动支取为否
        String releaseType = release.getString("releasetype");
        // Allowed combinations are a temporary release whatever its auto-draw flag, or an
        // agreed-on release with isautodraw false. Anything else goes to the else branch and is
        // rejected.
        if (ReleaseTypeEnum.isTemporary(releaseType) || (ReleaseTypeEnum.isAgreeon(releaseType) && !release.getBoolean("isautodraw"))) {
            // 未到预约支取日期时需用户确认
            if (ReleaseTypeEnum.isAgreeon(releaseType) && !release.getBoolean("isautodraw")
                    && DateUtils.getCurrentDate().compareTo(release.getDate("accountdate")) < 0 && !passCommitBe) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("尚未到达预约支取日期，请问是否继续?", "NoticeReleaseList_3", "tmc-cim-formplugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("commitBeCall", this));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择解活类型为非约定解活或者解活类型为约定解活&自动支取为否的单据。", "NoticeReleaseList_2", "tmc-cim-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 消息框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Answering No, or closing the box, leaves the earlier cancellation in place.
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "commitBeCall":
                // The key has to be stored before invokeOperation, so that the re-run of
                // validateCommitBe finds it and does not prompt a second time.
                this.getPageCache().put("passCommitBe", "true");
                this.getView().invokeOperation("commitbe");
                break;
            default:
        }
    }
}
