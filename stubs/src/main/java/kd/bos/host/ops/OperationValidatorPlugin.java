// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;

/** A validator the operation engine runs; the framework's validator base implements it. */
public interface OperationValidatorPlugin {
    /** Called once before validate with the running operation. */
    void bind(OperationContext context);

    List<String> getSelector();

    /** Called before validate with the same bills. */
    void setDataEntities(ExtendedDataEntity[] dataEntities);

    void validate(ExtendedDataEntity[] dataEntities);

    /** What validate found. */
    ValidateResult getValidateResult();
}
