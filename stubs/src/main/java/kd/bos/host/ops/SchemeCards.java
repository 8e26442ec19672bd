// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.host.forms.FormMetadata;

/**
 * Scheme cards saved with their bill. An entry that entities.json declares with
 * {"scheme": {"entity": "scheme entity", "owner": "its field naming the bill"}} holds one card per
 * row, whose child row 0 of "c_entry" is the scheme itself: on the bill's save the scheme with the
 * card's c_schemeid is stored (new or updated) with each c_ field the scheme entity declares under
 * its name without the prefix, status A when new and the bill as its owner; the bill's "entry"
 * then holds one row per card (e_schemeid), the rows of schemes no longer on a card dropped, a new
 * row selected as its card is (selecttag). A bill without cards keeps its entry as it is.
 */
final class SchemeCards {
    private SchemeCards() {
    }

    static void save(String entityName, DynamicObject[] bills) {
        JSONObject decl = Metadata.entity(entityName);
        JSONObject entries = decl == null ? null : decl.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        for (String cardEntry : entries.keySet()) {
            JSONObject scheme = entries.getJSONObject(cardEntry).getJSONObject("scheme");
            if (scheme != null) {
                for (DynamicObject bill : bills) {
                    save(bill, cardEntry, scheme.getString("entity"), scheme.getString("owner"));
                }
            }
        }
    }

    private static void save(DynamicObject bill, String cardEntry, String schemeEntity, String owner) {
        DynamicObjectCollection cards = bill.getDynamicObjectCollection(cardEntry);
        if (cards.isEmpty()) {
            return;
        }
        Set<String> schemeFields = FormMetadata.entity(schemeEntity).fields.keySet();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        Set<Long> onCards = new HashSet<>();
        for (DynamicObject card : cards) {
            DynamicObjectCollection quotes = card.getDynamicObjectCollection("c_entry");
            long id = quotes.isEmpty() ? 0L : quotes.get(0).getLong("c_schemeid");
            if (id == 0L) {
                continue;
            }
            DynamicObject scheme = Store.load(schemeEntity, id);
            if (scheme == null) {
                scheme = Store.newObject(schemeEntity);
                scheme.set("id", id);
                scheme.set("status", "A");
            }
            for (IDataEntityProperty prop : quotes.get(0).getDynamicObjectType().getProperties()) {
                String field = prop.getName().startsWith("c_") ? prop.getName().substring(2) : null;
                if (field != null && schemeFields.contains(field)) {
                    scheme.set(field, quotes.get(0).get(prop.getName()));
                }
            }
            scheme.set(owner, bill);
            Store.save(scheme);
            if (onCards.add(id) && rows.stream().noneMatch(row -> row.getLong("e_schemeid") == id)) {
                DynamicObject row = rows.addNew();
                row.set("e_schemeid", id);
                row.set("e_isselect", card.getBoolean("selecttag"));
            }
        }
        rows.removeIf(row -> !onCards.contains(row.getLong("e_schemeid")));
    }
}
