// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Base of the operations a view runs; the event source of before/afterDoOperation. */
public abstract class AbstractOperate extends FormOperate {

    protected AbstractOperate(String operateKey, String operateType, OperateOption option, String operateName) {
        super(operateKey, operateType, option, operateName);
    }
}
