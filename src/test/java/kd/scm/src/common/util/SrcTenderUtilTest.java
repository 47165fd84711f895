/*
 * Tests SrcTenderUtil's creation of tender bills, its tendered check and its deletion. Before each
 * test, seedSuppliers sets up three suppliers and a flow whose tnd_tenderbill node uses a template
 * of the two bid-document components. project builds a package-managed project on that flow, and
 * bills and rows read back each supplier's tnd_tenderbill and the component copies attached to it.
 * Cases vary the merge flag, whether a bid document exists, a host supplier list under required
 * application, item management with a failed aptitude check, per-project change bills, and audit
 * and delete.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.src.common.StoreTestBase;

class SrcTenderUtilTest extends StoreTestBase {

    private final DynamicObject[] sup = new DynamicObject[3];
    /**
     * Set as every project's srctype; its tnd_tenderbill node gives new bills tenderTpl as their
     * template.
     */
    private DynamicObject flow;
    private DynamicObject tenderTpl;

    /** Suppliers 0-2 (users 500-502); the flow gives tender bills a template of the two bid-document components. */
    @BeforeEach
    void seedSuppliers() {
        DynamicObject tax = saved("bd_taxrate", "taxrate", new BigDecimal("13"));
        for (int i = 0; i < 3; i++) {
            DynamicObject partner = saved("bd_bizpartner", "name", "BP" + i);
            saved("bd_bizpartneruser", "bizpartner", partner.getPkValue(), "user", 500L + i);
            sup[i] = saved("bd_supplier", "name", "S" + i, "bizpartner", partner, "taxrate", tax);
        }
        tenderTpl = record("pds_tplconfig", "name", "tender");
        // The compentry order, src_biddoc_src then src_biddoc_tnd, is the order of the first two
        // keys in a bill's tplentry.
        row(tenderTpl, "compentry", "bizobject", "src_biddoc_src");
        row(tenderTpl, "compentry", "bizobject", "src_biddoc_tnd");
        save(tenderTpl);
        // isneedbiddoc true is expected to be copied onto each tender bill.
        flow = record("pds_flowconfig", "isneedbiddoc", true);
        row(flow, "entrynode", "bizobject", "tnd_tenderbill", "template", tenderTpl);
        save(flow);
    }

    /**
     * A published project: packages A (purchase-list rows 1, 2) and B (row 3); supplier 0 invited for all,
     * supplier 1 for B. The src_biddoc_src component (a row per package) is the bid document's, or
     * without withDoc the project's (which then lists the purchase list too).
     */
    private DynamicObject project(boolean withDoc) {
        // Each call makes a fresh project with its own packages, so one test can build several
        // independent projects.
        DynamicObject project = saved("src_project", "managetype", "2", "srctype", flow);
        Object pid = project.getPkValue();
        DynamicObject pkgA = saved("src_packagef7", "packagename", "A", "project", project);
        DynamicObject pkgB = saved("src_packagef7", "packagename", "B", "project", project);
        save(fill(pkgA, "package", pkgA));
        save(fill(pkgB, "package", pkgB));
        // The bid document shares the project's id and is saved even without withDoc, so the
        // fallback project still has a src_biddoc record unless a test deletes it.
        DynamicObject doc = record("src_biddoc", "id", pid, "ismustapply", false, "srctype", flow);
        DynamicObject owner = withDoc ? doc : project;
        row(owner, "tplentry", "tmp_bizobject", "src_biddoc_src");
        if (!withDoc) {
            // Only the fallback project lists the purchase list itself, with tenderTpl as
            // template; its bills are still expected to use the purchase list's own template.
            row(project, "tplentry", "tmp_bizobject", "src_purlistcomptpl", "tmp_template", tenderTpl);
        }
        save(doc);
        save(project);
        DynamicObject docComp = comp("src_biddoc_src", owner);
        // One document row per package, with note a for A and b for B, so a copy's notes show
        // which packages a supplier received.
        row(docComp, "entryentity", "package", pkgA, "packnote", "a", "packfilename", "f");
        row(docComp, "entryentity", "package", pkgB, "packnote", "b", "packfilename", "f");
        save(docComp);

        DynamicObject purlist = record("src_purlist", "id", pid, "managetype", "2",
            "template", saved("pds_tplconfig", "name", "quote"));
        // The purchase list shares the project's id, and its tplentry reuses its own quote
        // template.
        row(purlist, "tplentry", "tmp_template", purlist.get("template"), "tmp_bizobject", "src_purlistcomptpl");
        save(purlist);
        DynamicObject comp = comp("src_purlistcomptpl", purlist);
        for (DynamicObject pkg : new DynamicObject[] {pkgA, pkgA, pkgB}) {
            row(comp, "entryentity", "package", pkg);
        }
        save(comp);
        DynamicObject invite = comp("src_supplier_invite", project);
        // Supplier 0 has no package, so it is invited for all; supplier 1 is limited to B.
        row(invite, "entrysupplier", "supplier", sup[0], "isinvite", true);
        row(invite, "entrysupplier", "supplier", sup[1], "package", pkgB, "isinvite", true);
        save(invite);
        // Reloaded so the returned project includes the tplentry rows saved above.
        return load("src_project", pid);
    }

    private static DynamicObject comp(String key, DynamicObject parent) {
        // A component's parent is given by entity name and primary key, so one helper serves
        // projects, documents, purchase lists and change bills.
        return componentOf(key, parent.getDataEntityType().getName(), parent.getPkValue());
    }

    /** The tender bills of the project by supplier id. */
    private Map<Long, DynamicObject> bills(DynamicObject project) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("tnd_tenderbill", "id",
            new QFilter("project", "=", project.getPkValue()).toArray())) {
            bills.put(bill.getLong("supplier"), bill);
        }
        return bills;
    }

    private static List<DynamicObject> purRows(DynamicObject bill) {
        return rows(bill, "src_purlistcomptpl");
    }

    /** The rows of the bill's copy of the component, or null; bid-document copies are of src_biddoc_src. */
    private static List<DynamicObject> rows(DynamicObject bill, String key) {
        // Both bid-document copies are stored in the src_biddoc_src entity and differ only by
        // entitykey. For example, the key src_biddoc_tnd loads from src_biddoc_src with entitykey
        // src_biddoc_tnd.
        String entity = key.startsWith("src_biddoc") ? "src_biddoc_src" : key;
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("parentid", "=",
            String.valueOf(bill.getPkValue())).and("entitykey", "=", key).and("pentitykey", "=", "tnd_tenderbill").toArray());
        // null when the bill has no copy of that component, which the no-merge test checks for the
        // purchase list.
        return comp == null ? null : comp.getDynamicObjectCollection("entryentity");
    }

    private static List<String> tplKeys(DynamicObject bill) {
        List<String> keys = new ArrayList<>();
        // Keeps tplentry order, so assertions can compare the key sequence exactly.
        bill.getDynamicObjectCollection("tplentry").forEach(r -> keys.add(r.getString("tmp_bizobject")));
        return keys;
    }

    @Test
    void publishCreatesOneTenderBillPerInvitedSupplier() {
        DynamicObject project = project(true);
        // true makes the bills carry the purchase-list component as well; null means no change
        // bills.
        SrcTenderUtil.createTenderBill(new DynamicObject[] {project}, true, null);

        Map<Long, DynamicObject> bills = bills(project);
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(sup[0].getPkValue());
        assertTrue(bill.getString("billno").startsWith("TND_TENDERBILL-"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("B", bill.getString("bizstatus"));
        assertEquals(tenderTpl.getPkValue(), bill.getLong("template.id"));
        assertTrue(bill.getBoolean("isneedbiddoc"));
        assertEquals(500L, bill.getDynamicObjectCollection("supplieruser").get(0).getLong("fbasedataid"));
        // First the two template components in compentry order, then the purchase list.
        assertEquals(Arrays.asList("src_biddoc_src", "src_biddoc_tnd", "src_purlistcomptpl"), tplKeys(bill));
        assertEquals(3, purRows(bill).size());
        List<DynamicObject> tnd = rows(bill, "src_biddoc_tnd");
        assertEquals(2, tnd.size());
        // The src_biddoc_tnd copy has one row per package but leaves the notes and files empty,
        // while the src_biddoc_src copy keeps them.
        assertEquals("", tnd.get(0).getString("packnote"));
        assertNull(tnd.get(0).get("packfilename"));
        assertEquals("a", rows(bill, "src_biddoc_src").get(0).getString("packnote"));

        // supplier 1 is invited for package B only
        DynamicObject bill1 = bills.get(sup[1].getPkValue());
        assertEquals(1, purRows(bill1).size());
        // Supplier 1's only document row is B's, note b.
        assertEquals("b", rows(bill1, "src_biddoc_src").get(0).getString("packnote"));
    }

    @Test
    void projectWithoutDocumentFallsBackAndTemplateRowsDependOnTheSupplierAlone() {
        DynamicObject withDoc = project(true);
        DynamicObject without = project(false);
        DynamicObject noRecord = project(false);
        // noRecord loses its src_biddoc record yet is still expected to get both bills.
        DeleteServiceHelper.delete("src_biddoc", new QFilter("id", "=", noRecord.getPkValue()).toArray());
        SrcTenderUtil.createTenderBill(new DynamicObject[] {withDoc, without, noRecord}, true, null);

        assertEquals(2, bills(withDoc).size());
        assertEquals(2, bills(noRecord).size());
        Map<Long, DynamicObject> bills = bills(without);
        assertEquals(2, bills.size());
        long purlistTpl = load("src_purlist", without.getPkValue()).getLong("template.id");
        for (DynamicObject bill : bills.values()) {
            assertNotNull(rows(bill, "src_biddoc_src"));
            // The third tplentry row is the purchase list, and its template is the purchase
            // list's, not the tenderTpl set on the project's own row.
            DynamicObject purRow = bill.getDynamicObjectCollection("tplentry").get(2);
            assertEquals("src_purlistcomptpl", purRow.getString("tmp_bizobject"));
            assertEquals(purlistTpl, purRow.getLong("tmp_template.id"));
        }
    }

    @Test
    void withoutMergeTheBillsCarryTheDocumentOnly() {
        DynamicObject project = project(true);
        // false: bills are expected to hold only the two bid-document components.
        SrcTenderUtil.createTenderBill(new DynamicObject[] {project}, false, null);

        Map<Long, DynamicObject> bills = bills(project);
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(sup[0].getPkValue());
        assertEquals(Arrays.asList("src_biddoc_src", "src_biddoc_tnd"), tplKeys(bill));
        assertNull(purRows(bill));
        assertEquals(2, rows(bill, "src_biddoc_src").size());
    }

    @Test
    void aSupplierListNeedsConfirmationWhenApplicationIsRequired() {
        DynamicObject project = project(true);
        // With ismustapply true, an invited supplier that has not confirmed is expected to get no
        // bill.
        save(fill(load("src_biddoc", project.getPkValue()), "ismustapply", true));
        DynamicObject pkgA = BusinessDataServiceHelper.loadSingle("src_packagef7", "id",
            new QFilter("packagename", "=", "A").toArray());
        DynamicObject list = record("src_supplier_invite");
        // Supplier 0 is confirmed for A, supplier 1 is unconfirmed and supplier 2 is a purchasing
        // agent; only suppliers 0 and 2 are expected to get bills.
        SrcTenderUtil.createTenderBill(new DynamicObject[] {project}, Arrays.asList(
            row(list, "entrysupplier", "supplier", sup[0], "package", pkgA, "isinvite", true, "isconfirm", true),
            row(list, "entrysupplier", "supplier", sup[1], "isinvite", true),
            row(list, "entrysupplier", "supplier", sup[2], "isinvite", true, "ispuragent", true)), true);

        Map<Long, DynamicObject> bills = bills(project);
        assertEquals(2, bills.size());
        // Supplier 0, confirmed for A, gets A's two rows; supplier 2 has no package and gets all
        // three.
        assertEquals(2, purRows(bills.get(sup[0].getPkValue())).size());
        assertEquals(3, purRows(bills.get(sup[2].getPkValue())).size());
    }

    @Test
    void itemManagedProjectsGroupByPurchaseListRows() {
        DynamicObject project = project(true);
        Object pid = project.getPkValue();
        save(fill(project, "managetype", "3"));
        save(fill(load("src_purlist", pid), "managetype", "3"));
        DynamicObject comp = BusinessDataServiceHelper.loadSingle("src_purlistcomptpl", "id",
            new QFilter("parentid", "=", String.valueOf(pid)).toArray());
        DynamicObject items = comp("src_itemsupplier", project);
        for (int i = 0; i < 3; i++) {
            DynamicObject row = comp.getDynamicObjectCollection("entryentity").get(i);
            // Each row's src_purlistf7 record shares the row's id.
            row.set("purlist", load("src_purlistf7", row.getPkValue()));
            DynamicObject item = row(items, "entryentity", "purlist", row.get("purlist"));
            // row 3 is for suppliers 1 and 2 only; supplier 2 failed the aptitude check
            for (int s = i == 2 ? 1 : 0; s < 3; s++) {
                row(item, "supplier", "fbasedataid", sup[s]);
            }
        }
        save(comp);
        save(items);
        // An isaptitude value of 2 on supplier 2's bid-opening record is expected to leave it
        // without a bill, so only 2 bills exist.
        saved("src_bidopensupplier", "billid", pid, "supplier", sup[2], "isaptitude", "2");
        SrcTenderUtil.createTenderBill(new DynamicObject[] {load("src_project", pid)}, true, null);

        Map<Long, DynamicObject> bills = bills(project);
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(sup[0].getPkValue());
        // Supplier 0 gets its two item rows but still both document rows, one per package.
        assertEquals(2, purRows(bill).size());
        assertEquals(2, rows(bill, "src_biddoc_src").size());
        assertEquals(3, purRows(bills.get(sup[1].getPkValue())).size());
    }

    @Test
    void eachProjectReadsItsOwnChangeBill() {
        DynamicObject first = project(true);
        DynamicObject second = project(true);
        DynamicObject[] projects = {first, second};
        // The first run gives each project its 2 initial bills.
        SrcTenderUtil.createTenderBill(projects, true, null);
        // the first project's change bill changes no suppliers; the second's adds supplier 2
        DynamicObject noChange = saved("src_bidchange", "project", first);
        DynamicObject change = saved("src_bidchange", "project", second);
        DynamicObject chg = comp("src_invitesupplier_chg", change);
        for (DynamicObject s : sup) {
            row(chg, "entrysupplier", "supplier", s, "isinvite", true);
        }
        save(chg);
        // Each project must take the change bill that names it: the first gains nothing and keeps
        // 2 bills, and the second gains supplier 2 for 3.
        SrcTenderUtil.createTenderBill(projects, true, new DynamicObject[] {noChange, change});

        assertEquals(2, bills(first).size());
        assertEquals(3, bills(second).size());
    }

    @Test
    void auditedBillsCountAsTenderedAndDeleteRemovesBillsWithComponents() {
        DynamicObject project = project(true);
        SrcTenderUtil.createTenderBill(new DynamicObject[] {project}, true, null);
        // New bills (status A) do not count as tendered; auditing one bill (C) makes the project
        // tendered.
        assertFalse(SrcTenderUtil.isSupplierTendered(project));
        save(fill(bills(project).get(sup[0].getPkValue()), "billstatus", "C"));
        assertTrue(SrcTenderUtil.isSupplierTendered(project));

        assertTrue(SrcTenderUtil.deleteTenderBill(new DynamicObject[] {project}).isSuccess());
        assertTrue(bills(project).isEmpty());
        // Only the project's own purchase-list and bid-document components remain; every bill copy
        // is deleted with its bill.
        assertEquals(1, BusinessDataServiceHelper.load("src_purlistcomptpl", "id", null).length);
        assertEquals(1, BusinessDataServiceHelper.load("src_biddoc_src", "id", null).length);
        assertFalse(SrcTenderUtil.isSupplierTendered(project));
    }
}
