/*
 * Carries single-bill interest requests, each with its own range, as one serializable argument for
 * the batch services.
 */
package kd.tmc.cim.mservice.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量计息请求
 */
public class BatchCalcBillIntReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, and the setter replaces the whole list.
     */
    private List<CalcBillIntReq> requests = new ArrayList<>();

    public List<CalcBillIntReq> getRequests() {
        return requests;
    }

    public void setRequests(List<CalcBillIntReq> requests) {
        this.requests = requests;
    }
}
