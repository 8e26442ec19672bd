// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

/** The operation object a host view passes to its plug-ins as the source of before/afterDoOperation. */
public class HostOperate extends AbstractOperate {

    public HostOperate(String operateKey, String operateType, OperateOption option, String operateName) {
        super(operateKey, operateType, option, operateName);
    }
}
