// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

/** An operation asked of a form: its key, type and option. */
public class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final OperateOption option;

    public FormOperate(String operateKey, String operateType, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type (save, submit, ..., or the key itself for a form-only operation). */
    public String getOperateType() {
        return operateType;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }
}
