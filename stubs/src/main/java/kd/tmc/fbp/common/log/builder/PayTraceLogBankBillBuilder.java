// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.log.builder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Builds one trace log entry per bill: level, step, the bill, the message, the error text and the exception. */
public class PayTraceLogBankBillBuilder {
    private final List<DynamicObject> bills;
    private final String level;
    private final String step;
    private final String message;
    private final String errorMessage;
    private final Exception exception;

    public PayTraceLogBankBillBuilder(List<DynamicObject> bills, String level, String step, String message,
                                      String errorMessage, Exception exception) {
        this.bills = bills;
        this.level = level;
        this.step = step;
        this.message = message;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public List<String> build() {
        List<String> entries = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            StringBuilder entry = new StringBuilder();
            entry.append('[').append(level).append("][").append(step).append("] ")
                    .append(bill.getDynamicObjectType().getName()).append(' ')
                    .append(bill.containsProperty("billno") ? bill.getString("billno") : String.valueOf(bill.getPkValue()))
                    .append(": ").append(message);
            if (errorMessage != null) {
                entry.append(" - ").append(errorMessage);
            }
            if (exception != null) {
                StringWriter trace = new StringWriter();
                exception.printStackTrace(new PrintWriter(trace));
                entry.append(System.lineSeparator()).append(trace);
            }
            entries.add(entry.toString());
        }
        return entries;
    }
}
