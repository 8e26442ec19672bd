// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

/** An amount field, which may carry tips shown beside it. */
public class AmountEdit extends FieldEdit {
    private final List<Tips> tips = new ArrayList<>();

    public AmountEdit(String key) {
        super(key);
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
