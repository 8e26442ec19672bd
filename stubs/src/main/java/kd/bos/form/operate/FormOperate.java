// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

/** An operation asked of a form: its key, type, name and option. */
public class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final OperateOption option;
    private final String operateName;

    /** @param operateName the operation's name in the metadata, or null (then its key) */
    public FormOperate(String operateKey, String operateType, OperateOption option, String operateName) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option;
        this.operateName = operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type (save, submit, ..., or the key itself for a form-only operation). */
    public String getOperateType() {
        return operateType;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateName == null ? operateKey : operateName);
    }

    public OperateOption getOption() {
        return option;
    }
}
