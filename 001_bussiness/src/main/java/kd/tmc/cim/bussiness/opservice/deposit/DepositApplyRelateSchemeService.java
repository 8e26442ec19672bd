/*
 * Links inquiry deposit applications to their shortlisted deposit schemes and copies the chosen
 * scheme's terms onto the application. process gathers scheme ids from the entry rows of inquiry
 * bills that are not yet related, and sets relatescheme to whether any row is selected. It then
 * loads those schemes in one call. syncSchemeInfo maps the loaded schemes by id and, for each
 * inquiry bill, overwrites the bill's trade, organisation, amount, date, term and rate fields from
 * the scheme of its first selected row.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 通知存款申请关联入围方案服务
 */
public class DepositApplyRelateSchemeService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("inquiry");
        selector.add("entry");
        selector.add("e_isselect");
        selector.add("relatescheme");
        selector.add("e_schemeid");
        selector.add("e_isselect");
        selector.add("relatescheme");
        selector.add("tradechannel");
        selector.add("org");
        selector.add("finorginfo");
        selector.add("prenoticeday");
        selector.add("amount");
        selector.add("intdate");
        selector.add("term");
        selector.add("deadline");
        selector.add("expiredate");
        selector.add("interesttype");
        selector.add("interestrate");
        selector.add("referencerate");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("expireredeposit");
        selector.add("currency");
        selector.add("investvarieties");
        selector.add("rangemin");
        selector.add("rangesign");
        selector.add("rangemax");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> schemeIds = new ArrayList<>();
        for (DynamicObject depositApply : dataEntities) {
            // Bills already marked relatescheme are skipped here, so their scheme ids are not
            // collected and their flag stays as it is.
            if (depositApply.getBoolean("inquiry") && !depositApply.getBoolean("relatescheme")) {
                DynamicObjectCollection entryList = depositApply.getDynamicObjectCollection("entry");
                if (!CollectionUtils.isEmpty(entryList)) {
                    for (DynamicObject row : entryList) {
                        Long schemeId = row.getLong("e_schemeid");
                        schemeIds.add(schemeId);
                    }
                    // relatescheme becomes true only when at least one row is selected. A bill
                    // with rows but none selected stays unrelated and is collected again on the
                    // next run.
                    depositApply.set("relatescheme", entryList.stream().anyMatch(v -> v.getBoolean("e_isselect")));
                }
            }
        }

        // Only schemes referenced by the bills collected above are loaded, so the map below holds
        // nothing else.
        DynamicObject[] depositSchemes = TmcDataServiceHelper.load(schemeIds.toArray(),
                EntityMetadataCache.getDataEntityType("cim_depositscheme"));
        syncSchemeInfo(dataEntities, depositSchemes);
    }

    private void syncSchemeInfo(DynamicObject[] dataEntities, DynamicObject[] depositSchemes) {
        // Mapping scheme id to loaded scheme lets each bill find its chosen scheme from the row's
        // e_schemeid.
        Map<Long, DynamicObject> schemeMap = Arrays.stream(depositSchemes).collect(Collectors.toMap(v -> v.getLong("id"), o -> o));
        for (DynamicObject depositApply : dataEntities) {
            // This check looks only at inquiry, not relatescheme. A bill that was already related
            // before this run is therefore synced only if its selected scheme was loaded for some
            // other bill; otherwise the lookup misses and nothing is copied.
            if (depositApply.getBoolean("inquiry")) {
                DynamicObjectCollection schemeEntry = depositApply.getDynamicObjectCollection("entry");
                // When several rows are selected, only the first in entry order is used.
                Optional<DynamicObject> selectEntryOptional = schemeEntry.stream().filter(v -> v.getBoolean("e_isselect")).findFirst();
                if (selectEntryOptional.isPresent()) {
                    // The value is known to be present here, so orElseGet never calls its
                    // supplier.
                    DynamicObject selectEntry = selectEntryOptional.orElseGet(null);
                    if(!EmptyUtil.isEmpty(selectEntry)) {
                        DynamicObject selectScheme = schemeMap.get(selectEntry.getLong("e_schemeid"));
                        // A scheme that was not loaded leaves the bill's fields unchanged.
                        if(!EmptyUtil.isEmpty(selectScheme)) {
                            //同步所选入围内容至申请单
                            depositApply.set("tradechannel", selectScheme.getString("tradechannel"));
                            depositApply.set("org", selectScheme.getDynamicObject("org"));
                            depositApply.set("finorginfo", selectScheme.getDynamicObject("finorginfo"));
                            depositApply.set("investvarieties", selectScheme.getDynamicObject("investvarieties"));
                            depositApply.set("prenoticeday", selectScheme.getString("prenoticeday"));
                            depositApply.set("currency", selectScheme.getDynamicObject("currency"));
                            depositApply.set("amount", selectScheme.getBigDecimal("amount"));
                            // lastamount is reset together with amount, so both equal the scheme
                            // amount after linking.
                            depositApply.set("lastamount", selectScheme.getBigDecimal("amount"));
                            depositApply.set("intdate", selectScheme.getDate("intdate"));
                            depositApply.set("term", selectScheme.getString("term"));
                            depositApply.set("deadline", selectScheme.getString("deadline"));
                            depositApply.set("expiredate", selectScheme.getDate("expiredate"));
                            depositApply.set("interesttype", selectScheme.getString("interesttype"));
                            depositApply.set("interestrate", selectScheme.getString("interestrate"));
                            depositApply.set("referencerate", selectScheme.getDynamicObject("referencerate"));
                            depositApply.set("ratesign", selectScheme.getString("ratesign"));
                            depositApply.set("ratefloatpoint", selectScheme.get("ratefloatpoint"));
                            depositApply.set("expireredeposit", selectScheme.getString("expireredeposit"));
                            // The range test uses the interest type just copied from the scheme.
                            // For other types the bill keeps whatever range values it already had.
                            if (InterestTypeEnum.isRange(depositApply.getString("interesttype"))) {
                                depositApply.set("rangemin", selectScheme.getBigDecimal("rangemin"));
                                depositApply.set("rangesign", selectScheme.getString("rangesign"));
                                depositApply.set("rangemax", selectScheme.getBigDecimal("rangemax"));
                            }
                        }
                    }
                }
            }
        }
    }
}
