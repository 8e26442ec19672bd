// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * Base of a conversion rule's plug-in. The conversion fires, in order: afterBuildQueryParemeter
 * (the plug-in may ask for more source fields), afterFieldMapping (targets built and mapped),
 * afterConvert (last chance to change the targets before they are handed back).
 */
public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private OperateOption option;

    /** Called by the conversion before any event. */
    public void initialize(MainEntityType srcMainType, MainEntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
