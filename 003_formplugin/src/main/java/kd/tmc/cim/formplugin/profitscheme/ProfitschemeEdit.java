/*
 * Runs an edit form for a profit scheme. It keeps a comma-separated "month" value and a single
 * "day" value in step with checkbox fields ckmonth1..ckmonth12 and ckday1..ckday31, which sit in
 * the popup panels flexpmonths and flexpdays. Ticking a checkbox writes back to "month" or "day",
 * and changing "month" or "day" re-ticks the checkboxes. Changing "period" resets the defaults and
 * the required and visible states of the dependent fields. Checkbox writes are wrapped in
 * beginInit/endInit. afterBindData saves the dirty flag before this sync and restores it after, so
 * loading a record does not mark it as changed.
 */
package kd.tmc.cim.formplugin.profitscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.tmc.cim.common.enums.ProfitCycleEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ProfitschemeEdit extends AbstractBasePlugIn {

    private static final String TMC_CIM_FORMPLUGIN = "tmc-cim-formplugin";
    private static Map<String, String> ckMonthMap = new HashMap<>();
    private static Map<String, String> ckDayMap = new HashMap<>();

    // checkbox key -> month (1..12) / day (1..31) value
    static{
        // Builds keys ckmonth1..ckmonth12 mapped to "1".."12". Because these are HashMaps, every
        // loop over them runs in unspecified order, not numeric order.
        for(int i = 1; i < 13; i++){
            ckMonthMap.put(String.format("%s%s", "ckmonth", i), String.valueOf(i));
        }

        for (int i = 1; i< 32; i++){
            ckDayMap.put(String.format("%s%s", "ckday", i ), String.valueOf(i));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The month and day fields open their popups. flexpmb/flexpmlab and flexpdb/flexpdlab
        // close them. offetday has no case in click, so it falls through to the default branch.
        this.addClickListeners("month", "flexpmb", "flexpmlab", "day", "flexpdb", "flexpdlab", "offetday");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record gets the defaults for whatever period it starts with. resetInterest returns
        // at once if the period is blank.
        resetInterest();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // "days" is required only for a day-based period. The popups are shown only when the enum
        // allows month/day selection for this period.
        TmcViewInputHelper.registerMustInput(getView(), ProfitCycleEnum.isDay((String)getModel().getValue("period")), new String[]{"days"});
        String period = (String)getModel().getValue("period");
        getView().setVisible(ProfitCycleEnum.isShowMonthDay(period), new String[]{"flexpmonths","flexpdays"});
        boolean isChanged = getModel().getDataChanged();
        setSelectCkMonth();
        setSelectCkDay();
        registerIntInfoMustInput();
        this.getModel().setDataChanged(isChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();

        // Only checkbox fields carry these prefixes. Setting "month" or "day" here is a plain
        // setValue, so it can come back through this method under the "month" or "day" case and
        // re-tick the boxes from the stored string.
        if (propName.startsWith("ckmonth")) {
            model.setValue("month", getSelectMonth());
            this.getView().updateView("month");
        } else if (propName.startsWith("ckday")){
            model.setValue("day", getSelectDay(propName));
            this.getView().updateView("day");
        }
        // This switch runs after the prefix branch. A checkbox name never matches any of its
        // cases.
        switch (propName){
            case "month":
                setSelectCkMonth();
                break;
            case "day":
                setSelectCkDay();
                break;
            case "period":
                resetInterest();
                break;
            default:
                break;
        }
    }

    private String loadKDString(String desc, String resourceID) {
        // Loads a localized string from this project's resources, falling back to desc.
        return ResManager.loadKDString(desc, resourceID, TMC_CIM_FORMPLUGIN, new Object[0]);
    }

    private void setControlVisible(Boolean isVisible, String... controls) {
        this.getView().setVisible(isVisible, controls);
    }

    private void updateView(String... propNames) {
        IFormView view = this.getView();
        for (String propName : propNames) {
            view.updateView(propName);
        }
    }

    /**
     * Applies the defaults for the current period. For a day-based period, days becomes 1 and is
     * required; otherwise days is cleared. For a cycle period, month gets the enum's default, day
     * gets "20" and drawmonthsettle gets false; otherwise all three are nulled. offetday becomes 1
     * only for a to-cycle period.
     */
    private void resetInterest() {
        IDataModel model = this.getModel();
        String profitCycle = (String) model.getValue("period");
        if (StringUtils.isBlank(profitCycle)) {
            return;
        }
        IFormView view = this.getView();
        TmcViewInputHelper.registerMustInput(view, ProfitCycleEnum.isDay(profitCycle), new String[]{"days"});
        if (ProfitCycleEnum.isDay(profitCycle)) {
            this.getModel().setValue("days", Integer.valueOf(1));
            this.getView().updateView("days");
        } else {
            this.getModel().setValue("days", null);
        }

        boolean isCycle = ProfitCycleEnum.isCycle(profitCycle);
        TmcViewInputHelper.registerMustInput(view, isCycle, new String[]{"month", "day"});
        TmcViewInputHelper.registerVisibleStatus(view, new String[]{"month", "day", "flexpmonths", "flexpdays"}, isCycle);
        this.getModel().setValue("month", isCycle ? ProfitCycleEnum.getDefValueByType(profitCycle) : null);
        this.getModel().setValue("day", isCycle ?  "20" : null);
        this.getModel().setValue("drawmonthsettle", isCycle ? Boolean.FALSE : null);

        boolean isToCycle = ProfitCycleEnum.isToCycle(profitCycle);
        this.getModel().setValue("offetday", isToCycle ? Integer.valueOf(1) : null);

        // Refreshes month and day on screen, then re-ticks the checkboxes so they match the new
        // defaults.
        this.updateView("month", "day");
        setSelectCkMonth();
        setSelectCkDay();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        IFormView view = this.getView();
        switch (clickKey){
            case "month":
                // A popup opens only after a period is chosen, because the enable limits in
                // setCkMonthEnable depend on the period.
                if(EmptyUtil.isEmpty(this.getModel().getValue("period"))) {
                    view.showTipNotification(this.loadKDString("请先选择收益周期。", "ProfitschemeEdit_0"));
                    return;
                }
                setControlVisible(Boolean.TRUE, "flexpmonths");
                break;
            case "flexpmb":
            case "flexpmlab":
                setControlVisible(Boolean.FALSE, "flexpmonths");
                break;
            case "day":
                if(EmptyUtil.isEmpty(this.getModel().getValue("period"))) {
                    view.showTipNotification(this.loadKDString("请先选择收益周期。", "ProfitschemeEdit_0"));
                    return;
                }
                setControlVisible(Boolean.TRUE, "flexpdays");
                break;
            case "flexpdb":
            case "flexpdlab":
                setControlVisible(Boolean.FALSE, "flexpdays");
                break;
            default:
                break;
        }
    }

    // single-select: checking one day clears the other day checkboxes
    private String getSelectDay(String propName){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        boolean isSelect = (boolean)model.getValue(propName);
        String ckDay = StringUtils.EMPTY;
        String selectDay = StringUtils.EMPTY;
        // Clears the other boxes inside init, so those writes do not re-enter propertyChanged as
        // further ckday changes.
        model.beginInit();
        for (Map.Entry<String, String> cbox : ckDayMap.entrySet()) {
            ckDay = cbox.getKey(); 
            if(isSelect && ckDay.equals(propName)){
                selectDay = cbox.getValue();
            }
            if(isSelect && (boolean)model.getValue(ckDay) && !ckDay.equals(propName)){
                model.setValue(ckDay, false);
            }
        }
        model.endInit();
        view.updateView("flexpmonths");
        return selectDay ;
    }


    /**
     * Joins the values of every ticked month box and reapplies the enable limits. Example: with
     * ckmonth3 and ckmonth9 ticked, the result is "3,9" or "9,3", depending on map iteration.
     */
    private String getSelectMonth() {
        IDataModel model = this.getView().getModel();
        StringJoiner monthsJoiner = new StringJoiner(",");
        List<String> selectKeys = new ArrayList<>();
        for (Map.Entry<String, String> cbox : ckMonthMap.entrySet()) {
            if ((boolean)model.getValue(cbox.getKey())) {
                selectKeys.add(cbox.getKey());
                monthsJoiner.add(cbox.getValue());
            }
        }
        setCkMonthEnable(selectKeys);
        return monthsJoiner.toString();
    }

    /**
     * Rebuilds all twelve month checkboxes from the stored string. Example: "3,9" ticks ckmonth3
     * and ckmonth9 and unticks the rest. It then applies the same enable limits as a manual tick.
     */
    private void setSelectCkMonth() {
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        String selectMonths = (String)model.getValue("month");
        String[] ckMonthKeys = null;
        if (StringUtils.isNotBlank(selectMonths)) {
            ckMonthKeys = selectMonths.split(",");
        }
        List<String> selectKeys = new ArrayList<>(16);
        model.beginInit();
        for (Map.Entry<String, String> cbox : ckMonthMap.entrySet()) {
            if (StringUtils.equalsAny(cbox.getValue(), ckMonthKeys)) {
                model.setValue(cbox.getKey(), true);
                selectKeys.add(cbox.getKey());
            } else {
                model.setValue(cbox.getKey(), false);
            }
        }
        model.endInit();
        setCkMonthEnable(selectKeys);
        view.updateView("flexpmonths");
    }
    
    // once the number of months allowed by the cycle is reached, the unselected month checkboxes are disabled
    private void setCkMonthEnable(List<String> selectKeys){
        String profitCycle = (String) this.getModel().getValue("period");
        int keySize = selectKeys.size();
        // For a monthly period, once all 12 boxes are ticked, every selected key is disabled and
        // the method returns before the limits below.
        if (keySize > 11 && ProfitCycleEnum.isMonth(profitCycle)){
            TmcViewInputHelper.registerDisableStatus(this.getView(), selectKeys.toArray(new String[]{}));
            return;
        }
        boolean cleDisEnable = true;
        // Sets the maximum number of ticked months per period: year 1, half-year 2, quarter 4.
        // Reaching the limit switches to the partial-disable branch.
        if ((keySize > 0 && ProfitCycleEnum.isYear(profitCycle))
                || (keySize > 1 && ProfitCycleEnum.isHalfYear(profitCycle))
                || (keySize > 3 && ProfitCycleEnum.isQuarter(profitCycle))) {
            cleDisEnable = false;
        }
        String[] keys = ckMonthMap.keySet().toArray(new String[]{});
        if (cleDisEnable){
            // Below the limit, all twelve boxes are re-enabled, which undoes any earlier
            // disabling.
            this.getView().setEnable(true, keys);
        } else {
            // At the limit, the ticked boxes stay enabled so they can be unticked, and the rest
            // are disabled. Example: a quarter period with 4 ticked disables the other 8.
            List<String> unSelectKeys = Arrays.stream(keys).filter(v -> !selectKeys.contains(v)).collect(Collectors.toList());
            this.getView().setEnable(true, selectKeys.toArray(new String[]{}));
            TmcViewInputHelper.registerDisableStatus(this.getView(), unSelectKeys.toArray(new String[]{}));
        }
    }

    private void setSelectCkDay(){
        IDataModel model = this.getView().getModel();
        String day = (String)model.getValue("day");
        model.beginInit();
        for (Map.Entry<String, String> cbox : ckDayMap.entrySet()) {
            // Ticks exactly the box whose value equals "day". Example: "20" ticks ckday20 only.
            model.setValue(cbox.getKey(), StringUtils.equals(day,cbox.getValue()));
        }
        model.endInit();
        this.getView().updateView("flexpdays");
    }

    /**
     * Runs on load; for a cycle with months it fills a blank stored month with the cycle's default
     * value, inside init so no change event fires.
     */
    private void registerIntInfoMustInput() {
        IDataModel model = this.getModel();
        String profitCycle = (String) model.getValue("period");
        if (StringUtils.isBlank(profitCycle)) {
            return;
        }
        IFormView view = this.getView();
        model.beginInit();
        if (ProfitCycleEnum.isCycle(profitCycle)) {
            // For a cycle period, month and day are shown and required. Only a blank month is
            // filled; day is left as stored.
            TmcViewInputHelper.registerShowingStatus(view, new String[]{"month", "day"});
            TmcViewInputHelper.registerMustInput(view, new String[]{"month", "day"});
            if (StringUtils.isBlank((String) model.getValue("month"))) {
                model.setValue("month", ProfitCycleEnum.getDefValueByType(profitCycle));
            }
        } else {
            // For a non-cycle period, month and day are made optional and hidden along with both
            // popups.
            TmcViewInputHelper.registerMustInput(view, false, new String[]{"month", "day"});
            TmcViewInputHelper.registerVisibleStatus(view, new String[]{"month", "day", "flexpmonths", "flexpdays"}, false);
        }
        model.endInit();
    }

}
