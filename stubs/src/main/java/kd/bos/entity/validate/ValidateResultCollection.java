// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The validators' results of one operation. */
public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }

    /** The results of the validators that reported any message. */
    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> errors = new ArrayList<>();
        for (ValidateResult result : results) {
            if (!result.getAllErrorInfo().isEmpty()) {
                errors.add(result);
            }
        }
        return errors;
    }
}
