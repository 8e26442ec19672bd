// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Bill numbers from the code rules. */
public final class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /** The next number of the entity's code rule for the organisation; defaultNumber when the rule gives none. */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String defaultNumber) {
        String number = CodeRuleServiceHelper.getNumber(entity, bill, orgId);
        return number == null || number.isEmpty() ? defaultNumber : number;
    }
}
