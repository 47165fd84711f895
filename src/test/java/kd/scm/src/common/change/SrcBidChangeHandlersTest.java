/*
 * Tests the bid-change handlers against the in-memory store that StoreTestBase provides. Each test
 * seeds records with saved, record, row and fill, then creates a src_bidchange bill with its
 * component. It runs a handler through run, which reloads that bill and wraps it in a HandleEvent,
 * and then checks what the handler stored. The fields project, change, flow and sup hold the
 * seeded records that the seed helpers and the assertions share within one test. changeBill (or a
 * direct save into change) must happen before run, because run reads the change field.
 */
package kd.scm.src.common.change;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.StoreTestBase;

class SrcBidChangeHandlersTest extends StoreTestBase {

    /**
     * Id of the terminal business node: each test that ends a project saves a pds_biznode with
     * exactly this id first and later expects the project's currentnode.id to equal it.
     */
    private static final long END_NODE = 1291999207766400000L;
    private DynamicObject project;
    private DynamicObject change;
    private DynamicObject flow;
    /**
     * Filled by seedReplenish: supplier 0 is given an existing bill in assertReplenished, and
     * supplier 1 is the one expected to receive a newly created bill.
     */
    private final DynamicObject[] sup = new DynamicObject[2];

    /** A change bill of the project, with the given component (parentid = change id). */
    private DynamicObject changeBill(Object projectId, String compKey, Object... values) {
        // Sets the change field that run later reloads; creator 77 and remark "add S1" reappear as
        // the successor's creator.id and the replenished bill's remark.
        change = saved("src_bidchange", "project", projectId, "creator", 77L, "remark", "add S1");
        // The component's parent is the change bill's id; callers save the result after adding
        // their values or rows.
        return fill(componentOf(compKey, "src_bidchange", change.getPkValue()), values);
    }

    private HandleResult run(IDataHandleService handler) {
        // Reloading from the store lets the handler see components and rows saved after changeBill
        // returned, not just the in-memory bill.
        return handler.handle(new HandleEvent(load("src_bidchange", change.getPkValue())));
    }

    /**
     * Returns every record of entity whose field equals value; tests mostly use the array length
     * as a count.
     */
    private static DynamicObject[] query(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray());
    }

    @Test
    void endNodeMovesTheProjectToTheTerminalNode() {
        save(record("pds_biznode", "id", END_NODE, "name", "Ended"));
        DynamicObject notify = saved("pds_biznode", "number", "NOTIFY", "name", "Notify");
        // The project starts on the NOTIFY node with openstatus B, so every field checked below
        // must have been changed by the handler.
        project = saved("src_project", "currentnode", notify, "currentnodename", "Notify", "openstatus", "B");
        // Saved directly rather than through changeBill, so this change bill has no component at
        // all.
        change = saved("src_bidchange", "project", project);

        HandleResult result = run(new SrcBidProjectEndHandleCurrentNode());

        assertTrue(result.isSuccess());
        DynamicObject ended = load("src_project", project.getPkValue());
        // The handler moves currentnode to END_NODE, takes the node's name, keeps the former
        // NOTIFY node as terminalnode and sets openstatus from B to D.
        assertEquals(END_NODE, ended.getLong("currentnode.id"));
        assertEquals("Ended", ended.getString("currentnodename"));
        assertEquals(notify.getPkValue(), ended.getLong("terminalnode.id"));
        assertEquals("D", ended.getString("openstatus"));
        // The handler's result message is also written to a src_bidchangelog record keyed by the
        // change bill's id.
        assertEquals(result.getMessage(), query("src_bidchangelog", "billid", change.getPkValue())[0].getString("message"));
    }

    /** A saved project "Pumps" with a package, a purchase list and an attachment, ended by a change bill with issource. */
    private DynamicObject seedEnd(String issource) {
        ExtPluginFactory.getInstance(); // the registrations the host has in its store
        DynamicObject sourceType = saved("pds_sourcetype", "number", "INPUT_PRICE");
        flow = saved("pds_flowconfig", "number", "F1", "enable", "1", "sourcetype", sourceType.getPkValue());
        saved("pds_biznode", "number", "PROJECT", "name", "Project");
        // Values the successor should either keep (org, currency, biztype, taxtype, tendertype,
        // srcbillno) or take from the end component (bidname, billno, version).
        project = record("src_project", "bidname", "Pumps", "billno", "P-7", "version", 2, "srctype", flow,
            "sourcetype", sourceType, "org", saved("bos_org", "name", "O"), "currency", saved("bd_currency", "number", "CNY"),
            "biztype", saved("bd_biztype", "number", "BT1"), "taxtype", "1", "tendertype", "1", "managetype", "1",
            "billstatus", "C", "srcbillno", "APPLY-1");
        // Listing the package and purchase-list components in tplentry is what makes them eligible
        // to be copied to a successor.
        row(project, "tplentry", "tmp_bizobject", "src_projectpackage");
        row(project, "tplentry", "tmp_bizobject", "src_purlistcomptpl");
        save(project);
        String pid = String.valueOf(project.getPkValue());
        DynamicObject pkg = saved("src_packagef7", "packagename", "Lot 1", "project", project);
        // The purchase-list component hangs off the project's id as a string; its single row has
        // qty 5 on package Lot 1.
        DynamicObject purlist = componentOf("src_purlistcomptpl", "src_project", pid);
        row(purlist, "entryentity", "package", pkg.getPkValue(), "qty", 5);
        save(purlist);
        // The attachment's interid is the project id as a string, which is the key the later
        // queries count copies by.
        saved("bd_attachment", "interid", pid, "entitynum", "src_project", "attachkey", "attachmentpanel", "name", "spec.pdf");
        // The src_projectend component carries issource and the successor's requested name Pumps
        // II, bill no P-7 and version 3.
        return save(changeBill(project.getPkValue(), "src_projectend", "issource", issource, "srctype", flow,
            "bidname", "Pumps II", "billno", "P-7", "version", 3));
    }

    @Test
    void endCreatorCreatesTheSuccessorProject() {
        // With issource "2" the creator gives the successor a fresh bill no and copies the
        // purchase list and package but not the attachment.
        DynamicObject endObj = seedEnd("2");

        HandleResult result = run(new SrcProjectEndProjectCreator());

        assertTrue(result.isSuccess());
        endObj = load("src_projectend", endObj.getPkValue());
        // The creator writes the successor's id into the end component's newproject field.
        DynamicObject successor = load("src_project", endObj.getLong("newproject"));
        assertNotEquals("P-7", successor.getString("billno"));
        // The freshly generated bill no is written back onto the end component.
        assertEquals(successor.getString("billno"), endObj.getString("billno"));
        assertEquals("Pumps II", successor.getString("bidname"));
        // The creator comes from the change bill (77), not from the ended project.
        assertEquals(77L, successor.getLong("creator.id"));
        for (String field : new String[] {"org.id", "currency.id", "biztype.id", "taxtype", "tendertype", "srcbillno"}) {
            assertEquals(project.getString(field), successor.getString(field), field);
        }
        DynamicObject purlist = TemplateUtil.getComponentData(String.valueOf(successor.getPkValue()), "src_purlistcomptpl");
        assertEquals(5, purlist.getDynamicObjectCollection("entryentity").get(0).getInt("qty"));
        // Exactly one package now points at the successor, copied from the ended project.
        assertEquals(1, query("src_packagef7", "project", successor.getPkValue()).length);
        // Attachments are left to SrcProjectEndAttachHandler, so the creator alone copies none.
        assertEquals(0, query("bd_attachment", "interid", String.valueOf(successor.getPkValue())).length);
    }

    @Test
    void endAttachHandlerCopiesTheAttachmentsToTheSuccessor() {
        DynamicObject endObj = seedEnd("2");
        // The successor is made by hand and linked through newproject, so the attach handler runs
        // without the creator.
        DynamicObject successor = saved("src_project", "bidname", "Pumps II");
        save(fill(endObj, "newproject", successor.getPkValue()));

        HandleResult result = run(new SrcProjectEndAttachHandler());

        assertTrue(result.isSuccess());
        assertEquals("spec.pdf", query("bd_attachment", "interid", String.valueOf(successor.getPkValue()))[0].getString("name"));
        // The ended project still holds its attachment, so the handler copies rather than moves.
        assertEquals(1, query("bd_attachment", "interid", String.valueOf(project.getPkValue())).length);
    }

    /** In the host's order: end node, successor, attachments. "1" makes no successor; "3" keeps bill no and version. */
    @Test
    void projectEndFollowsIssource() {
        // Traced per value: "1" ends the node but the creator and attach handler both fail,
        // leaving one project; "3" succeeds in all three steps, copies package and attachment and
        // keeps bill no P-7 and version 3; "4" creates a successor, the attach handler fails,
        // nothing is copied, and the version is 1.
        for (String issource : new String[] {"1", "3", "4"}) {
            // The store is cleared each round so the project count at the end starts from zero
            // again.
            MemoryStore.clear();
            // Clearing removed the terminal node too, so it is saved again before seedEnd.
            save(record("pds_biznode", "id", END_NODE, "name", "Ended"));
            DynamicObject endObj = seedEnd(issource);

            assertTrue(run(new SrcBidProjectEndHandleCurrentNode()).isSuccess());
            assertEquals(!"1".equals(issource), run(new SrcProjectEndProjectCreator()).isSuccess(), issource);
            assertEquals("3".equals(issource), run(new SrcProjectEndAttachHandler()).isSuccess(), issource);

            assertEquals(END_NODE, load("src_project", project.getPkValue()).getLong("currentnode.id"));
            endObj = load("src_projectend", endObj.getPkValue());
            // A null filter loads all projects: the ended one, plus the successor unless issource
            // is "1".
            assertEquals("1".equals(issource) ? 1 : 2, BusinessDataServiceHelper.load("src_project", "id", null).length, issource);
            if ("1".equals(issource)) {
                // With "1" no successor exists, so newproject stays 0 and the remaining checks are
                // skipped.
                assertEquals(0L, endObj.getLong("newproject"));
                continue;
            }
            DynamicObject successor = load("src_project", endObj.getLong("newproject"));
            // Only issource "3" copies the package and attachment; "2" and "4" copy neither here.
            int copied = "3".equals(issource) ? 1 : 0;
            assertEquals(copied, query("src_packagef7", "project", successor.getPkValue()).length, issource);
            assertEquals(copied, query("bd_attachment", "interid", String.valueOf(successor.getPkValue())).length, issource);
            assertEquals(successor.getString("billno"), endObj.getString("billno"), issource);
            assertEquals("3".equals(issource), "P-7".equals(successor.getString("billno")), issource);
            // Issource "3" keeps the requested version 3; the other values restart the successor
            // at version 1.
            assertEquals("3".equals(issource) ? 3 : 1, successor.getInt("version"), issource);
        }
    }

    /**
     * A published project whose flow has the bill node (tnd_quotebill or tnd_tenderbill): one package on the
     * purchase list and the bid document; a change bill inviting suppliers 0 and 1.
     */
    private void seedReplenish(String billNode) {
        // Partner i gets user 500 + i, so supplier 1's contact user is 501, which the added bill
        // must list.
        for (int i = 0; i < 2; i++) {
            DynamicObject partner = saved("bd_bizpartner", "name", "BP" + i);
            saved("bd_bizpartneruser", "bizpartner", partner.getPkValue(), "user", 500L + i);
            sup[i] = saved("bd_supplier", "name", "S" + i, "bizpartner", partner);
        }
        // The flow row below names the bill entity, tnd_quotebill or tnd_tenderbill, that the
        // handler should create.
        project = record("src_project", "managetype", "2", "opentype", "2");
        row(project, "entrymainflow", "bizobject", billNode);
        save(project);
        String pid = String.valueOf(project.getPkValue());
        DynamicObject pkg = saved("src_packagef7", "packagename", "A", "project", project);
        // The bid document shares the project's id and lists the package in its src_biddoc_src
        // component.
        DynamicObject doc = record("src_biddoc", "id", project.getPkValue(), "ismustapply", false);
        row(doc, "tplentry", "tmp_bizobject", "src_biddoc_src");
        save(doc);
        DynamicObject docComp = componentOf("src_biddoc_src", "src_biddoc", pid);
        row(docComp, "entryentity", "package", pkg);
        save(docComp);
        DynamicObject tpl = saved("pds_tplconfig", "name", "T");
        // The purchase list also shares the project's id and carries a template, the source type
        // and a back reference to the project.
        DynamicObject purlist = record("src_purlist", "id", project.getPkValue(), "template", tpl, "managetype", "2",
            "sourcetype", saved("pds_sourcetype", "number", "INPUT_PRICE"), "projectf7", project);
        row(purlist, "tplentry", "tmp_template", tpl, "tmp_bizobject", "src_purlistcomptpl");
        save(purlist);
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", pid);
        row(comp, "entryentity", "package", pkg, "qty", 1);
        save(comp);
        // The change's supplier-invite component invites both suppliers on package A.
        DynamicObject chg = changeBill(project.getPkValue(), "src_invitesupplier_chg");
        for (DynamicObject s : sup) {
            row(chg, "entrysupplier", "supplier", s, "package", pkg, "isinvite", true);
        }
        save(chg);
    }

    /** The bills of the project by supplier id. */
    private Map<Long, DynamicObject> bills(String billEntity) {
        // Keyed by supplier id, so a second bill for the same supplier would replace the first and
        // size counts distinct suppliers.
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : query(billEntity, "project", project.getPkValue())) {
            bills.put(bill.getLong("supplier.id"), bill);
        }
        return bills;
    }

    /** Nothing is re-created without a bill; with supplier 0's bill, supplier 1 gets one, and both a payment entry. */
    private void assertReplenished(String billEntity) {
        SrcBidReplenishPublishService handler = new SrcBidReplenishPublishService();
        // With no bill yet for any supplier the handler fails, creates no bill and writes no
        // change log.
        assertFalse(run(handler).isSuccess());
        assertTrue(bills(billEntity).isEmpty());
        assertEquals(0, query("src_bidchangelog", "billid", change.getPkValue()).length);

        // Supplier 0's existing bill lets the second run succeed and create a bill only for
        // supplier 1.
        DynamicObject first = saved(billEntity, "project", project, "supplier", sup[0]);
        HandleResult result = run(handler);

        assertTrue(result.isSuccess());
        Map<Long, DynamicObject> bills = bills(billEntity);
        assertEquals(2, bills.size());
        // The existing bill is kept as it was rather than replaced.
        assertEquals(first.getPkValue(), bills.get(sup[0].getPkValue()).getPkValue());
        DynamicObject added = bills.get(sup[1].getPkValue());
        // The new bill's remark is copied from the change bill.
        assertEquals("add S1", added.getString("remark"));
        // The supplier's contact user comes from its business partner's user, 501 for supplier 1.
        assertEquals(501L, added.getDynamicObjectCollection("supplieruser").get(0).getLong("fbasedataid"));
        // The new bill gets its own purchase-list component, parented by its id as a string, with
        // the single package row.
        DynamicObject addedComp = BusinessDataServiceHelper.loadSingle("src_purlistcomptpl", "id",
            new QFilter("parentid", "=", String.valueOf(added.getPkValue())).toArray());
        assertEquals(1, addedComp.getDynamicObjectCollection("entryentity").size());
        // Two payment records exist for the project, one for each supplier's bill.
        assertEquals(2, query("pds_feepayment", "project", project.getPkValue()).length);
        // Only the successful run writes a change log entry.
        assertEquals(1, query("src_bidchangelog", "billid", change.getPkValue()).length);
    }

    @Test
    void replenishCreatesTheNewSuppliersQuoteBill() {
        seedReplenish("tnd_quotebill");
        assertReplenished("tnd_quotebill");
    }

    @Test
    void replenishCreatesTheNewSuppliersTenderBill() {
        seedReplenish("tnd_tenderbill");
        assertReplenished("tnd_tenderbill");
    }
}
