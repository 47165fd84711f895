/*
 * Tests project copying in three ways: SrcProjectUtil.copyProject building a new project from a
 * seeded source, the component-key list filtered by manage type and tender type, and the copy
 * dialog plug-in filling a parent form's bill. seedSource stores a project with a package, a
 * purchase list, an invitation and an attachment, and it sets the flow, node and biztype fields
 * that the assertions use. assertComponentsCopied is shared by the direct copy and the dialog
 * test. It checks both the stored component data and the source-to-target id map in the
 * ExtPluginContext.
 */
package kd.scm.src.common.copycompdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.PlainFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.StoreTestBase;
import kd.scm.src.common.util.SrcProjectUtil;

class SrcProjectCopyTest extends StoreTestBase {

    private DynamicObject flow;
    private DynamicObject node;
    private DynamicObject biztype;

    /** A saved, audited project "Pumps" with a package, a purchase list on it, invited suppliers and an attachment. */
    private DynamicObject seedSource() {
        ExtPluginFactory.getInstance(); // the registrations the host has in its store
        DynamicObject sourceType = saved("pds_sourcetype", "number", "INPUT_PRICE");
        // The flow has managetype 1, which selects the package, purchase-list and invitation
        // components.
        flow = saved("pds_flowconfig", "number", "F1", "enable", "1", "sourcetype", sourceType.getPkValue(), "managetype", "1");
        // The copy is expected to start on this PROJECT node.
        node = saved("pds_biznode", "number", "PROJECT", "name", "Project");
        biztype = saved("bd_biztype", "number", "BT1");
        // Bill no, version, statuses, creator and srcbillno are set so the copy can be seen to
        // reset them; the other fields should carry over.
        DynamicObject source = record("src_project", "bidname", "Pumps", "billno", "P-7", "version", 2, "srctype", flow,
            "sourcetype", sourceType, "org", saved("bos_org", "name", "O"), "currency", saved("bd_currency", "number", "CNY"),
            "biztype", biztype, "taxtype", "1", "tendertype", "1", "managetype", "1", "billstatus", "C", "bizstatus", "C",
            "creator", 77L, "remark", "r1", "srcbillno", "APPLY-1");
        // The copy must reproduce this same three-entry component list.
        for (String compKey : new String[] {"src_projectpackage", "src_purlistcomptpl", "src_supplier_invite"}) {
            row(source, "tplentry", "tmp_bizobject", compKey);
        }
        save(source);
        String sourceId = String.valueOf(source.getPkValue());
        // The package's project is stored as the bare pk value, not as an object.
        DynamicObject pkg = saved("src_packagef7", "packagename", "Lot 1", "project", source.getPkValue());
        DynamicObject purlist = component("src_purlistcomptpl", sourceId);
        row(purlist, "entryentity", "package", pkg.getPkValue(), "qty", 5);
        save(purlist);
        DynamicObject invite = component("src_supplier_invite", sourceId);
        // Supplier 9 is a plain long, read back later with getLong.
        row(invite, "entryentity", "supplier", 9L);
        save(invite);
        saved("bd_attachment", "interid", sourceId, "entitynum", "src_project", "attachkey", "attachmentpanel", "name", "spec.pdf");
        // Reloaded so the returned source reflects its stored tplentry rows.
        return load("src_project", source.getPkValue());
    }

    /**
     * Components of a project are parented by the project id as a string under the src_project
     * entity.
     */
    private static DynamicObject component(String compKey, String parentId) {
        return componentOf(compKey, "src_project", parentId);
    }

    /**
     * Attachments are matched on interid, which holds the bill id as a string.
     */
    private static DynamicObject[] attachmentsOf(Object billId) {
        return BusinessDataServiceHelper.load("bd_attachment", "name", new QFilter("interid", "=", String.valueOf(billId)).toArray());
    }

    /** The purchase list and invitation of the target, its package, and the source-to-target map. */
    private static void assertComponentsCopied(DynamicObject source, long targetId, ExtPluginContext context) {
        DynamicObject pkg = BusinessDataServiceHelper.loadSingle("src_packagef7", "packagename",
            new QFilter("project", "=", targetId).toArray());
        assertEquals("Lot 1", pkg.getString("packagename"));
        DynamicObject purlist = TemplateUtil.getComponentData(String.valueOf(targetId), "src_purlistcomptpl");
        DynamicObject purRow = purlist.getDynamicObjectCollection("entryentity").get(0);
        // The copied purchase-list row points at the target's new package, not the source's Lot 1.
        assertEquals(pkg.getPkValue(), purRow.getDynamicObject("package").getPkValue());
        assertEquals(5, purRow.getInt("qty"));
        DynamicObject invite = TemplateUtil.getComponentData(String.valueOf(targetId), "src_supplier_invite");
        assertEquals(9L, invite.getDynamicObjectCollection("entryentity").get(0).getLong("supplier"));
        // The context maps the source project id to the target id, and the source purchase-list
        // component id to the target's.
        assertEquals(targetId, context.getSourceId_targetIdMap().get((Long) source.getPkValue()));
        assertEquals(purlist.getPkValue(), context.getSourceId_targetIdMap().get(
            (Long) TemplateUtil.getComponentData(String.valueOf(source.getPkValue()), "src_purlistcomptpl").getPkValue()));
    }

    @Test
    void copyProjectCreatesANewProjectWithItsComponentsAndAttachment() {
        DynamicObject source = seedSource();

        ExtPluginContext context = SrcProjectUtil.copyProject((Long) source.getPkValue());

        long targetId = (Long) context.getProjectObj().getPkValue();
        assertNotEquals(source.getPkValue(), targetId);
        DynamicObject target = load("src_project", targetId);
        // The copy gets a new non-empty bill no, version 1, billstatus A, bizstatus B, the current
        // USER as creator, an empty srcbillno and the PROJECT node.
        assertNotEquals("", target.getString("billno"));
        assertNotEquals("P-7", target.getString("billno"));
        assertEquals(1, target.getInt("version"));
        assertEquals("A", target.getString("billstatus"));
        assertEquals("B", target.getString("bizstatus"));
        assertEquals(USER, target.getLong("creator"));
        assertEquals("", target.getString("srcbillno"));
        assertEquals(node.getPkValue(), target.getLong("currentnode"));
        for (String field : new String[] {"bidname", "org.id", "currency.id", "taxtype", "tendertype", "managetype", "remark"}) {
            assertEquals(source.getString(field), target.getString(field), field);
        }
        assertEquals(biztype.getPkValue(), target.getLong("biztype.id"));
        assertEquals(TemplateUtil.getCompKeyListByTplEntry(source), TemplateUtil.getCompKeyListByTplEntry(target));
        assertComponentsCopied(source, targetId, context);
        assertEquals("spec.pdf", attachmentsOf(targetId)[0].getString("name"));
        // The source keeps its own single attachment.
        assertEquals(1, attachmentsOf(source.getPkValue()).length);
    }

    @Test
    void componentKeysFollowManageTypeAndTenderType() {
        ExtPluginFactory.getInstance(); // the registrations the host has in its store
        // With no project the list holds all five keys in this order.
        List<String> all = SrcCopyCompDataUtils.getValidCompKeyList();
        assertEquals(Arrays.asList("src_projectpackage", "src_purlistcomptpl", "src_supplier_invite",
            "src_supplier_select", "src_itemsupplier"), all);

        // Manage type 1 with tender type 1 keeps the package, purchase list and invitation; manage
        // type 3 with tender type 2 drops the invitation and adds the supplier selection and
        // item-supplier components.
        assertEquals(Arrays.asList("src_projectpackage", "src_purlistcomptpl", "src_supplier_invite"),
            SrcCopyCompDataUtils.getValidCompKeyList(record("src_project", "managetype", "1", "tendertype", "1")));
        assertEquals(Arrays.asList("src_projectpackage", "src_purlistcomptpl", "src_supplier_select", "src_itemsupplier"),
            SrcCopyCompDataUtils.getValidCompKeyList(record("src_project", "managetype", "3", "tendertype", "2")));
    }

    /** The copy dialog over a new project's form fills that form's bill from the chosen project and refreshes the form. */
    @Test
    void copyDialogFillsTheParentBill() {
        DynamicObject source = seedSource();
        // Creates and stores an empty project under the flow and returns its id, the bill the
        // dialog will fill.
        long targetId = SrcProjectUtil.createNewBillId("src_project", "INPUT_PRICE", (Long) flow.getPkValue());
        DynamicObject bill = load("src_project", targetId);
        // Set only in memory; the plug-in keeps the form's own bidname and bill no while taking
        // org, remark and components from the chosen project.
        bill.set("bidname", "Valves");
        String billno = bill.getString("billno");
        PlainFormView projectForm = new PlainFormView("src_project", new FormDataModel(bill));
        PlainFormView dialog = new PlainFormView("src_copycompdata", new FormDataModel(record("src_copycompdata", "project", source)));
        // The dialog is the child view, so the plug-in reaches the project form as its parent.
        projectForm.addChildView(dialog);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(dialog);

        ExtPluginFactory.executeExtplugin("SrcCopyCompBeginCopyData", context, true);

        DynamicObject saved = load("src_project", targetId);
        assertEquals("Valves", saved.getString("bidname"));
        assertEquals(billno, saved.getString("billno"));
        assertEquals(source.getString("org.id"), saved.getString("org.id"));
        assertEquals("r1", saved.getString("remark"));
        // The three component entries of the source are copied into the target's tplentry.
        assertEquals(3, saved.getDynamicObjectCollection("tplentry").size());
        assertComponentsCopied(source, targetId, context);
        assertEquals(1, attachmentsOf(targetId).length);
        // Afterwards the plug-in refreshes the parent project form.
        assertTrue(projectForm.getInvokedOperations().contains("refresh"));
    }
}
