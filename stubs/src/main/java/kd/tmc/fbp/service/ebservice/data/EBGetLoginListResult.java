// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.data;

import java.util.Map;

/** Result of the bank-login list query: login id to bank version name. */
public class EBGetLoginListResult extends EBResult {
    private Map<String, String> loginMap;

    public Map<String, String> getLoginMap() {
        return loginMap;
    }

    public void setLoginMap(Map<String, String> loginMap) {
        this.loginMap = loginMap;
    }
}
