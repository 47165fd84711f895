/*
 * Tests SrcQuoteUtil against a seeded store. Each test builds a package-managed project through
 * seed and calls createQuoteBill or createQuoteBillBySupCol. It then reads the tnd_quotebill
 * records back by supplier, along with their copies of src_purlistcomptpl, to check which
 * purchase-list rows each supplier received. seed sets project, pid, pkgA, pkgB, sup and compId,
 * which comp, projects, bills and billComp all read, so every test must call seed before anything
 * else. Later cases cover supplier lists, item management, change bills, competitive pushing, the
 * quoted check and deletion.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.src.common.StoreTestBase;

class SrcQuoteUtilTest extends StoreTestBase {

    private DynamicObject project;
    private DynamicObject pkgA;
    private DynamicObject pkgB;
    /**
     * Suppliers 0 to 2, whose business partners BP0 to BP2 carry users 500 to 502; the index is
     * the role given in the seed comment.
     */
    private final DynamicObject[] sup = new DynamicObject[3];
    /**
     * The project's primary key as text, the form that comp passes on as the component's parent.
     */
    private String pid;
    /**
     * Key of the project's own purchase-list component, reloaded by tests that edit its rows or
     * point records at them.
     */
    private Object compId;

    /**
     * A published project (package-managed): packages A (rows 1, 2) and B (row 3) on the purchase
     * list, supplier 0 invited for all packages, supplier 1 for B only, supplier 2 known but not invited.
     */
    private void seed(String sourceType, boolean viePush) {
        // One 13 percent rate shared by all suppliers; the first test expects a copied row to show
        // it as taxrate 13.
        DynamicObject tax = saved("bd_taxrate", "taxrate", new BigDecimal("13"));
        for (int i = 0; i < 3; i++) {
            DynamicObject partner = saved("bd_bizpartner", "name", "BP" + i);
            saved("bd_bizpartneruser", "bizpartner", partner.getPkValue(), "user", 500L + i);
            sup[i] = saved("bd_supplier", "name", "S" + i, "bizpartner", partner, "taxrate", tax);
        }
        // managetype 2 is package management. The publish test expects opentype 2 on the bill, and
        // viePush true leads to submitted, competing bills.
        project = saved("src_project", "managetype", "2", "isviepush", viePush, "opentype", "2");
        pid = String.valueOf(project.getPkValue());
        pkgA = saved("src_packagef7", "packagename", "A", "project", project);
        pkgB = saved("src_packagef7", "packagename", "B", "project", project);
        save(fill(pkgA, "package", pkgA));
        save(fill(pkgB, "package", pkgB));
        saved("src_biddoc", "id", project.getPkValue(), "ismustapply", false);
        DynamicObject tpl = saved("pds_tplconfig", "name", "quote");
        // The purchase list shares the project's id and names the source type passed to seed; with
        // VIE, the delete test expects new bills to be already submitted.
        DynamicObject purlist = record("src_purlist", "id", project.getPkValue(), "template", tpl, "managetype", "2",
            "sourcetype", saved("pds_sourcetype", "number", sourceType), "projectf7", project, "isadd", true);
        row(purlist, "tplentry", "tmp_template", tpl, "tmp_bizobject", "src_purlistcomptpl");
        save(purlist);
        DynamicObject comp = comp("src_purlistcomptpl", "src_purlist");
        // Three rows, A, A and B, so a supplier invited for every package gets 3 rows and one
        // invited for B alone gets 1.
        for (DynamicObject pkg : new DynamicObject[] {pkgA, pkgA, pkgB}) {
            row(comp, "entryentity", "package", pkg, "qty", 1);
        }
        compId = save(comp).getPkValue();
        DynamicObject invite = comp("src_supplier_invite", "src_project");
        // Supplier 0's invite row has no package, which the tests treat as an invitation to every
        // package.
        row(invite, "entrysupplier", "supplier", sup[0], "isinvite", true);
        row(invite, "entrysupplier", "supplier", sup[1], "package", pkgB, "isinvite", true);
        save(invite);
    }

    private DynamicObject comp(String key, String parentEntity) {
        return componentOf(key, parentEntity, pid);
    }

    private DynamicObject[] projects() {
        // Reloaded so the call sees the saved state, including edits made after seed.
        return new DynamicObject[] {load("src_project", project.getPkValue())};
    }

    /** The quote bills of the project by supplier id. */
    private Map<Long, DynamicObject> bills() {
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("tnd_quotebill", "id",
            new QFilter("project", "=", project.getPkValue()).toArray())) {
            // Keyed by supplier, so a second bill for the same supplier would replace the first
            // here; the size checks count distinct suppliers.
            bills.put(bill.getLong("supplier"), bill);
        }
        return bills;
    }

    private DynamicObject billComp(DynamicObject bill) {
        // Matches the parent id as text and the parent entity tnd_quotebill, so the project's own
        // component, which has another parent, never matches.
        return BusinessDataServiceHelper.loadSingle("src_purlistcomptpl", "id",
            new QFilter("parentid", "=", String.valueOf(bill.getPkValue())).and("pentitykey", "=", "tnd_quotebill").toArray());
    }

    @Test
    void publishCreatesOneQuoteBillPerInvitedSupplier() {
        seed("INPUT_PRICE", false);
        // No change bills, so bills follow the project's invite list.
        SrcQuoteUtil.createQuoteBill(projects(), null);

        Map<Long, DynamicObject> bills = bills();
        // Only suppliers 0 and 1 are invited, so supplier 2 gets no bill.
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(sup[0].getPkValue());
        assertTrue(bill.getString("billno").startsWith("TND_QUOTEBILL-"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("B", bill.getString("bizstatus"));
        assertEquals("2", bill.getString("opentype"));
        assertTrue(bill.getBoolean("isadd"));
        assertEquals("BP0", bill.getString("bizpartner.name"));
        assertEquals(500L, bill.getDynamicObjectCollection("supplieruser").get(0).getLong("fbasedataid"));
        assertEquals("src_purlistcomptpl", bill.getDynamicObjectCollection("tplentry").get(0).getString("tmp_bizobject"));
        DynamicObject comp = billComp(bill);
        assertEquals("src_purlistcomptpl", comp.getString("entitykey"));
        assertEquals(3, comp.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = comp.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("S0", row.getString("suppliername"));
        assertEquals(13, row.getBigDecimal("taxrate").intValue());
        // A new bill starts at turn 0 with billstatus A, which isSupplierQuoted does not count, as
        // the last assertion shows.
        assertEquals("0", row.getString("turns"));

        // supplier 1 is invited for package B only: one row, of B
        DynamicObject comp1 = billComp(bills.get(sup[1].getPkValue()));
        assertEquals(1, comp1.getDynamicObjectCollection("entryentity").size());
        assertEquals(pkgB.getPkValue(), comp1.getDynamicObjectCollection("entryentity").get(0).getLong("package.id"));
        assertFalse(SrcQuoteUtil.isSupplierQuoted(project));
    }

    @Test
    void invitedRowsAndSupplierListNarrowTheCopiedRows() {
        seed("INPUT_PRICE", false);
        // Reloaded to get the saved row ids that the src_supplierinvite record names.
        DynamicObject comp = load("src_purlistcomptpl", compId);
        // supplier 0 is named for row 1 of package A only; package B stays open to it
        saved("src_supplierinvite", "project", project, "supplier", sup[0], "package", pkgA,
            "purlist", comp.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        SrcQuoteUtil.createQuoteBill(projects(), null);
        // Supplier 0 keeps row 1 of A and B's row 3, while row 2 drops out: 3 - 1 = 2.
        assertEquals(2, billComp(bills().get(sup[0].getPkValue())).getDynamicObjectCollection("entryentity").size());

        // a supplier list from the host: supplier 2 for package A (new), supplier 1 again (has a bill)
        DynamicObject list = record("src_supplier_invite");
        SrcQuoteUtil.createQuoteBillBySupCol(projects(), Arrays.asList(
            row(list, "entrysupplier", "supplier", sup[2], "package", pkgA, "isinvite", true),
            row(list, "entrysupplier", "supplier", sup[1], "isinvite", true)));
        Map<Long, DynamicObject> bills = bills();
        // Only supplier 2 is new. Supplier 1 still has exactly one component copy, so its existing
        // bill was not rebuilt.
        assertEquals(3, bills.size());
        assertEquals(1, BusinessDataServiceHelper.load("src_purlistcomptpl", "id",
            new QFilter("parentid", "=", String.valueOf(bills.get(sup[1].getPkValue()).getPkValue())).toArray()).length);
        // Supplier 2, named for package A, gets A's two rows.
        assertEquals(2, billComp(bills.get(sup[2].getPkValue())).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void itemManagedProjectsCopyTheSuppliersRows() {
        seed("INPUT_PRICE", false);
        // Both the project and the purchase list switch to managetype 3, item management.
        save(fill(load("src_project", project.getPkValue()), "managetype", "3"));
        save(fill(load("src_purlist", project.getPkValue()), "managetype", "3"));
        DynamicObject comp = load("src_purlistcomptpl", compId);
        DynamicObject items = comp("src_itemsupplier", "src_project");
        for (int i = 0; i < 3; i++) {
            // Each purchase-list row has a src_purlistf7 record with the same id, which the
            // item-supplier rows reference.
            DynamicObject purlist = load("src_purlistf7", comp.getDynamicObjectCollection("entryentity").get(i).getPkValue());
            comp.getDynamicObjectCollection("entryentity").get(i).set("purlist", purlist);
            DynamicObject item = row(items, "entryentity", "purlist", purlist);
            // row 3 is for supplier 1 only
            for (int s = i == 2 ? 1 : 0; s < 2; s++) {
                row(item, "supplier", "fbasedataid", sup[s]);
            }
        }
        save(comp);
        save(items);
        SrcQuoteUtil.createQuoteBill(projects(), null);
        Map<Long, DynamicObject> bills = bills();
        assertEquals(2, bills.size());
        // The item-supplier lists decide here rather than the package invites: supplier 0 is on
        // rows 1 and 2, and supplier 1, though invited for B only, is on all three.
        assertEquals(2, billComp(bills.get(sup[0].getPkValue())).getDynamicObjectCollection("entryentity").size());
        assertEquals(3, billComp(bills.get(sup[1].getPkValue())).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void changeBillCreatesOnlyTheNewSuppliersBill() {
        seed("INPUT_PRICE", false);
        SrcQuoteUtil.createQuoteBill(projects(), null);
        Map<Long, DynamicObject> before = bills();

        // The change bill's remark is expected on the bill it creates.
        DynamicObject change = saved("src_bidchange", "project", project, "remark", "third supplier");
        DynamicObject chg = componentOf("src_invitesupplier_chg", "src_bidchange", change.getPkValue());
        for (DynamicObject s : sup) {
            row(chg, "entrysupplier", "supplier", s, "isinvite", true);
        }
        save(chg);
        // The change bill invites all three suppliers, but suppliers 0 and 1 already have bills.
        SrcQuoteUtil.createQuoteBill(projects(), new DynamicObject[] {load("src_bidchange", change.getPkValue())});

        Map<Long, DynamicObject> after = bills();
        assertEquals(3, after.size());
        for (int i = 0; i < 2; i++) {
            // Existing bills keep their ids, so they were not deleted and recreated.
            assertEquals(before.get(sup[i].getPkValue()).getPkValue(), after.get(sup[i].getPkValue()).getPkValue());
        }
        DynamicObject third = after.get(sup[2].getPkValue());
        assertEquals("third supplier", third.getString("remark"));
        // Supplier 2's change row has no package, so it gets all 3 rows.
        assertEquals(3, billComp(third).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void competitiveProjectsGetSubmittedBills() {
        // With viePush true, the bills are expected to be submitted and marked competing.
        seed("INPUT_PRICE", true);
        SrcQuoteUtil.createQuoteBill(projects(), null);
        assertEquals(2, bills().size());
        for (DynamicObject bill : bills().values()) {
            assertEquals("B", bill.getString("billstatus"));
            assertTrue(bill.getBoolean("iscompete"));
        }
        // Submitted bills of a competitive project already count as quoted.
        assertTrue(SrcQuoteUtil.isSupplierQuoted(project));
    }

    @Test
    void auditedBillsCountAsQuotedAndDeleteRemovesBillsWithComponents() {
        // With the VIE source type, bills start submitted (B), so audit status C is set by hand.
        seed("VIE", false);
        SrcQuoteUtil.createQuoteBill(projects(), null);
        DynamicObject bill = bills().get(sup[0].getPkValue());
        assertEquals("B", bill.getString("billstatus"));
        save(fill(bill, "billstatus", "C"));
        assertTrue(SrcQuoteUtil.isSupplierQuoted(project));

        // deleteQuoteBill is expected to remove every quote bill of the project together with its
        // component copies.
        assertTrue(SrcQuoteUtil.deleteQuoteBill(projects()).isSuccess());
        assertTrue(bills().isEmpty());
        // Only the project's own purchase-list component remains.
        assertEquals(1, BusinessDataServiceHelper.load("src_purlistcomptpl", "id", null).length);
        assertFalse(SrcQuoteUtil.isSupplierQuoted(project));
    }
}
