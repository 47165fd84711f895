/*
 * Plays the project form's handlers on a detached view and checks field values, control
 * visibility, required flags and captions. changeSourceType saves a source type of the given
 * number, sets it on the bill and calls the SrcProjectUtil methods the host runs on that change,
 * in order. The other tests cover the business type default, clearing a flow that does not allow
 * the chosen business type, and the manage types offered for a tender type.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.PlainFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.scm.src.common.StoreTestBase;

/** The project form's rules on a change of source type, business type and tender type. */
class SrcProjectFormRulesTest extends StoreTestBase {

    /**
     * Registers only the four controls whose state the tests read; supplieruser is checked through
     * getVisible alone.
     */
    private static PlainFormView form(String entityId, DynamicObject bill) {
        PlainFormView view = new PlainFormView(entityId, new FormDataModel(bill));
        view.addControl(new BasedataEdit("supplier"));
        view.addControl(new BasedataEdit("currency"));
        view.addControl(new ComboEdit("taxtype"));
        view.addControl(new ComboEdit("managetype"));
        return view;
    }

    /** The host's propertyChanged on sourcetype: open status, supplier fields, currency and tax type. */
    private static void changeSourceType(PlainFormView view, String number) {
        DynamicObject bill = view.getModel().getDataEntity();
        // A new source type record is saved on each change, then read back as a DynamicObject for
        // the visibility methods.
        bill.set("sourcetype", saved("pds_sourcetype", "number", number).getPkValue());
        DynamicObject sourceType = bill.getDynamicObject("sourcetype");
        // Open status is set from the number alone, before the visibility methods run.
        SrcProjectUtil.setDefaultOpenStatus(view.getModel(), number);
        SrcProjectUtil.setSupplierVisible(sourceType, view);
        SrcProjectUtil.setBaseInfoVisible(sourceType, view);
    }

    private static BasedataEdit supplier(PlainFormView view) {
        return view.getControl("supplier");
    }

    @Test
    void sourceTypeShowsOrHidesSupplierCurrencyAndTaxType() {
        DynamicObject currency = saved("bd_currency", "number", "CNY");
        DynamicObject org = saved("bos_org", "basecurrency", currency.getPkValue());
        DynamicObject config = record("pds_defaultconfig", "number", "SYS001");
        // The SYS001 row gives taxtype 1, which INPUT_PRICE is expected to copy; the expected
        // currency is the org's base currency.
        row(config, "entryentity", "fieldid", "currency", "defaultvalue", "9");
        row(config, "entryentity", "fieldid", "taxtype", "defaultvalue", "1");
        save(config);

        DynamicObject bill = record("src_project", "org", org.getPkValue());
        PlainFormView view = form("src_project", bill);
        changeSourceType(view, "DELEGATE_BID");
        // DELEGATE_BID shows the supplier fields but keeps supplier optional, with the caption
        // asserted below, sets open status A and hides currency and tax type.
        assertEquals("bd_supplier", bill.get("suppliertype"));
        assertTrue(view.getVisible("supplier") && view.getVisible("supplieruser"));
        assertFalse(supplier(view).isMustInput());
        assertEquals("招标代理机构", supplier(view).getCaption().toString());
        assertEquals("A", bill.get("openstatus"));
        assertFalse(view.getVisible("currency") || view.getVisible("taxtype"));

        // CONFIRM_PRICE keeps the supplier shown and makes it required.
        changeSourceType(view, "CONFIRM_PRICE");
        assertTrue(view.getVisible("supplier"));
        assertTrue(supplier(view).isMustInput());

        // input price: supplier hidden, currency from the org, tax type from SYS001's taxtype row
        changeSourceType(view, "INPUT_PRICE");
        assertFalse(view.getVisible("supplier") || view.getVisible("supplieruser") || supplier(view).isMustInput());
        assertEquals("C", bill.get("openstatus"));
        assertTrue(view.getVisible("currency") && view.getVisible("taxtype"));
        assertTrue(((BasedataEdit) view.getControl("currency")).isMustInput());
        assertEquals(currency.getPkValue(), bill.getDynamicObject("currency").getPkValue());
        assertEquals("1", bill.getString("taxtype"));

        // filled values are kept
        bill.set("taxtype", "2");
        // NET_PUR sets open status B and leaves the filled taxtype 2 in place.
        changeSourceType(view, "NET_PUR");
        assertEquals("2", bill.getString("taxtype"));
        assertEquals("B", bill.get("openstatus"));
    }

    @Test
    void bizTypeDefaultsAndClearsAFlowThatDoesNotAllowIt() {
        long allowed = saved("bd_biztype", "number", "110").getLong("id");
        long other = saved("bd_biztype", "number", "120").getLong("id");
        // The app parameter's biztype value names the allowed type, which setBizTypeDefaultValue
        // on the model picks up.
        saved("scm_appparam", "app", "0DUM2+6E41IA", "key", "biztype", "value",
                Collections.singletonMap("id", String.valueOf(allowed)));
        DynamicObject flow = record("pds_flowconfig", "number", "F1");
        // Only business type 110 is listed in the flow's biztype rows.
        row(flow, "biztype", "fbasedataid", allowed);
        save(flow);

        DynamicObject bill = record("src_project", "srctype", flow.getPkValue());
        PlainFormView view = form("src_project", bill);
        SrcProjectUtil.setBizTypeDefaultValue(view.getModel());
        assertEquals(allowed, bill.getLong("biztype.id"));
        DynamicObject pushed = record("src_project");
        // The two-argument form sets the given type, here 120, which the flow does not list.
        SrcProjectUtil.setBizTypeDefaultValue(pushed, load("bd_biztype", other));
        assertEquals(other, pushed.getLong("biztype.id"));

        // While biztype is the allowed one the flow is kept; after switching to 120 resetSoureFlow
        // clears srctype.
        SrcProjectUtil.resetSoureFlow(view, new PropertyChangedArgs(new ChangeData(bill, 0)));
        assertEquals(flow.getPkValue(), bill.getLong("srctype.id"));
        bill.set("biztype", other);
        SrcProjectUtil.resetSoureFlow(view, new PropertyChangedArgs(new ChangeData(bill, 0)));
        assertNull(bill.get("srctype"));

        // an apply form keeps its flow in srctype2
        DynamicObject apply = record("src_apply", "srctype2", flow.getPkValue(), "biztype", other);
        SrcProjectUtil.resetSoureFlow(form("src_apply", apply),
                new PropertyChangedArgs(new ChangeData(apply, 0)));
        assertNull(apply.get("srctype2"));
    }

    @Test
    void tenderTypeLimitsTheManageTypes() {
        DynamicObject bill = record("src_project", "tendertype", "2", "managetype", "3");
        PlainFormView view = form("src_project", bill);
        // Tender type 2 offers manage types 1 and 2 only, so the current value 3 is replaced by 1.
        SrcProjectUtil.getManageTypeComboByTenderType(bill, view);
        assertEquals(Arrays.asList("1", "2"), ((ComboEdit) view.getControl("managetype")).getComboItems());
        assertEquals("1", bill.getString("managetype"));
    }
}
