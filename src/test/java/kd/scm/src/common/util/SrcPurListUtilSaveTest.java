/*
 * Drives the save-side paths of SrcPurListUtil over a seeded project: updatePurListEntry turns row
 * package names into src_packagef7 records and links each purchase-list row to its package, and
 * createSupDataBySourceList fills the invite component from pm_sourcelist by manage type.
 * createTenderSupEntry produces bid-open supplier records, and several readers report invites,
 * packages and entries. seedProject sets projectId, orgId, rows and mat, which the small helpers
 * read, so a test calls it, or sets projectId itself, before using them. Results are compared as
 * id sets or formatted strings so store order does not matter.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.StoreTestBase;

/** The purchase list on save, invited suppliers from the source list, bid-open supplier records, readers. */
class SrcPurListUtilSaveTest extends StoreTestBase {

    /**
     * Id of the project under test; set by seedProject or directly by the last test.
     */
    private long projectId;
    private long orgId;
    /**
     * Ids of the component's entry rows in entry order; the same ids key the src_purlistf7 records
     * that f7 and set load.
     */
    private final List<Long> rows = new ArrayList<>();
    /**
     * Material ids M0, M1 and M2 for the seeded rows.
     */
    private final long[] mat = new long[3];

    /** Purchase-list rows P1 (org with rate table 77, source 4), P1, P2, "" on materials M0, M0, M1, M2. */
    private void seedProject(String manageType, Object... flowValues) {
        // The extra values are filled onto the flow before saving, letting a test switch flow
        // flags such as isneedinvite.
        DynamicObject flow = save(fill(record("pds_flowconfig", "number", "F1"), flowValues));
        DynamicObject tpl = record("pds_tplconfig");
        row(tpl, "compentry", "bizobject", "src_purlistcomptpl");
        orgId = saved("bos_org", "name", "O").getLong("id");
        DynamicObject project = record("src_project", "template", save(tpl).getPkValue(), "srctype", flow.getPkValue(),
                "org", orgId, "managetype", manageType, "billdate", new Date());
        row(project, "tplentry", "tmp_bizobject", "src_purlistcomptpl");
        projectId = save(project).getLong("id");
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_project", projectId);
        // Names P1, P1, P2 and blank; Math.max(0, i - 1) maps rows 0 to 3 to materials M0, M0, M1
        // and M2.
        String[] names = {"P1", "P1", "P2", ""};
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                mat[i] = saved("bd_material", "name", "M" + i).getLong("id");
            }
            row(comp, "entryentity", "packagename", names[i], "material", mat[Math.max(0, i - 1)]);
        }
        // Saving the component is expected to leave src_purlistf7 records with these ids, which
        // seedProject then edits to give row 0 its own org and reqsource.
        save(comp).getDynamicObjectCollection("entryentity").forEach(r -> rows.add(r.getLong("id")));
        set(0, "org", saved("bos_org", "exratetable", 77L).getPkValue(), "reqsource", "4");
    }

    /**
     * Creates and saves an empty component of the given key for the project.
     */
    private DynamicObject component(String key) {
        return save(componentOf(key, "src_project", projectId));
    }

    private DynamicObject project() {
        return load("src_project", projectId);
    }

    private DynamicObject f7(int i) {
        return load("src_purlistf7", rows.get(i));
    }

    /**
     * Loads purchase-list row i, sets the given field and value pairs and saves it back.
     */
    private void set(int i, Object... values) {
        save(fill(f7(i), values));
    }

    /** Package name -> id of the project's src_packagef7 records. */
    private Map<String, Long> packages() {
        // TreeMap sorts by name; two packages with the same name would keep only the later id.
        Map<String, Long> map = new TreeMap<>();
        QueryServiceHelper.query("src_packagef7", "id,packagename", new QFilter("project", "=", projectId).toArray())
                .forEach(r -> map.put(r.getString("packagename"), r.getLong("id")));
        return map;
    }

    private long supplier(String name) {
        // The linkman is L plus the name, which the invite strings expect, e.g. LS1.
        return saved("bd_supplier", "name", name, "linkman", "L" + name).getLong("id");
    }

    /** package_supplier_name_linkman_isinvite of the invite component's rows. */
    private Set<String> invites() {
        // A row without a package prints package id 0, so package-less invites start with 0_.
        return TemplateUtil.getComponentData(String.valueOf(projectId), "src_supplier_invite")
                .getDynamicObjectCollection("entrysupplier").stream()
                .map(r -> r.getLong("package.id") + "_" + r.getLong("supplier.id") + "_" + r.getString("supname") + "_"
                        + r.getString("linkman") + "_" + r.getBoolean("isinvite"))
                .collect(Collectors.toSet());
    }

    @Test
    void saveBuildsPackagesAndLinksRowsThenFollowsARename() {
        seedProject("2");
        SrcPurListUtil.updatePurListEntry(project());
        Map<String, Long> packages = packages();
        // The blank name yields a package named ByItem alongside P1 and P2.
        assertEquals(Set.of("ByItem", "P1", "P2"), packages.keySet());
        String[] names = {"P1", "P1", "P2", "ByItem"};
        for (int i = 0; i < 4; i++) {
            DynamicObject row = f7(i);
            assertEquals(names[i], row.getString("packagename"));
            assertEquals((long) packages.get(names[i]), row.getLong("package.id"));
            assertEquals(List.of(projectId, rows.get(i)), List.of(row.getLong("project.id"), row.getLong("purlist.id")));
            // Each linked row is expected to start at status A, turn 0, bill type 1 and supplier
            // type bd_supplier.
            assertEquals("A|0|1|bd_supplier", row.getString("entrystatus") + "|" + row.getString("turns") + "|"
                    + row.getString("billtype") + "|" + row.getString("suppliertype"));
        }
        // Row 0 takes rate table 77 from the org seedProject gave it, while row 1 is expected to
        // carry the project's org.
        assertEquals(77L, f7(0).getLong("exratetable_id"));
        assertEquals(orgId, f7(1).getLong("org.id"));
        assertEquals("1", project().getString("ismultipackage"));
        // ByItem is the package reported for rows without a name.
        assertEquals(packages.get("ByItem"), SrcPurListUtil.getNoPackageNameId(projectId));

        // rename P2 to P3: P2 goes, P3 is new, the others keep their ids; still several packages
        set(2, "packagename", "P3");
        SrcPurListUtil.updatePurListEntry(project());
        Map<String, Long> after = packages();
        assertEquals(Set.of("ByItem", "P1", "P3"), after.keySet());
        // Renaming leaves untouched packages with their former ids rather than recreating them.
        assertEquals(List.of(packages.get("P1"), packages.get("ByItem")), List.of(after.get("P1"), after.get("ByItem")));
        assertEquals((long) after.get("P3"), f7(2).getLong("package.id"));
        assertEquals("1", project().getString("ismultipackage"));

        // every name blank: the one package ByItem
        for (int i = 0; i < 4; i++) {
            set(i, "packagename", "");
        }
        SrcPurListUtil.updatePurListEntry(project());
        // With one package left the project is marked single-package, "0".
        assertEquals(Set.of("ByItem"), packages().keySet());
        assertEquals("0", project().getString("ismultipackage"));
    }

    @Test
    void manualPackagesStayBusinessItemsMakeNoPackageAndTypeOneClearsByItem() {
        seedProject("1");
        DynamicObject flow = load("pds_flowconfig", project().getLong("srctype.id"));
        // Turns on manual package creation in the flow's extension parameters, so the package
        // saved next by hand survives the update.
        row(flow, "extparamentry", "paramkey", "isManualCreatePackage", "paramvalue", "true");
        save(flow);
        long manual = saved("src_packagef7", "packagename", "MANUAL", "project", projectId).getLong("id");
        set(2, "packagename", "BIZ", "isbizitem", true);

        // Row 2, now a business item named BIZ, is expected to get no package (id 0), and no BIZ
        // package is made.
        SrcPurListUtil.updatePurListEntry(project());
        Map<String, Long> packages = packages();
        assertEquals(manual, (long) packages.get("MANUAL"));
        assertEquals(Set.of("ByItem", "MANUAL", "P1"), packages.keySet());
        assertEquals(0L, f7(2).getLong("package.id"));

        // For manage type 1 the ByItem name is cleared from row 3 while named rows keep theirs.
        SrcPurListUtil.deletePurlistCompPackage(project());
        assertEquals(List.of("", "P1"), List.of(f7(3).getString("packagename"), f7(0).getString("packagename")));

        // no template: nothing is touched
        set(0, "packagename", "Q");
        // With the project's template cleared the update changes no package: the Q rename creates
        // none.
        SrcPurListUtil.updatePurListEntry(fill(project(), "template", null));
        assertEquals(packages, packages());
    }

    /** Source list: M0 -> S1, M1 -> S1 and S2 (any org), M2 -> S2 in another org; saves the purchase list. */
    private long[] seedSourceList(String manageType) {
        // Row 0 of this seed has its own org; the update runs last so packages exist before
        // invites are built from the source list.
        seedProject(manageType);
        long s1 = supplier("S1");
        long s2 = supplier("S2");
        saved("pm_sourcelist", "material", mat[0], "supplier", s1, "org", orgId);
        saved("pm_sourcelist", "material", mat[1], "supplier", s1, "org", orgId);
        saved("pm_sourcelist", "material", mat[1], "supplier", s2, "org", 0L);
        // Neither the project's org nor any other seeded org, so this entry adds nothing; S2 still
        // comes in through M1.
        saved("pm_sourcelist", "material", mat[2], "supplier", s2, "org", orgId + 9);
        SrcPurListUtil.updatePurListEntry(project());
        return new long[] {s1, s2};
    }

    @Test
    void invitedSuppliersFromTheSourceListByManageType() {
        long[] sup = seedSourceList("1");
        DynamicObject invite = component("src_supplier_invite");
        // An existing invite for supplier 5 that the source-list rebuild is expected to replace.
        row(invite, "entrysupplier", "supplier", 5L, "isinvite", true);
        save(invite);
        // Manage type 1 invites carry no package: 0_supplier_name_linkman_true.
        Set<String> bySupplier = Set.of("0_" + sup[0] + "_S1_LS1_true", "0_" + sup[1] + "_S2_LS2_true");
        SrcPurListUtil.createSupDataBySourceList(project());
        assertEquals(bySupplier, invites());
        assertEquals(Set.of(sup[0], sup[1]), new HashSet<>(SrcPurListUtil.getInviteSupplier(projectId)));

        // Manage type 2 gives every package both suppliers. substring(1) drops the leading 0, so
        // with S1 of id 12 and a package of id 40, "0_12_S1_LS1_true" becomes "40_12_S1_LS1_true".
        save(fill(project(), "managetype", "2"));
        SrcPurListUtil.createSupDataBySourceList(project());
        Set<String> expected = new HashSet<>();
        packages().values().forEach(pkg -> bySupplier.forEach(s -> expected.add(pkg + s.substring(1))));
        assertEquals(expected, invites());

        // type 3: an item-supplier component (rebuilt on a second run), one row per purchase-list row with suppliers
        save(fill(project(), "managetype", "3"));
        SrcPurListUtil.createSupDataBySourceList(project());
        SrcPurListUtil.createSupDataBySourceList(project());
        assertEquals(1, QueryServiceHelper.query("src_itemsupplier", "id", null).size());
        // Keys are purchase-list row ids: rows 0 and 1 (M0) get S1, row 2 (M1) gets S1 and S2, and
        // row 3 (M2) is absent since its only source-list entry is in another org.
        assertEquals(Map.of(rows.get(0), Set.of(sup[0]), rows.get(1), Set.of(sup[0]), rows.get(2), Set.of(sup[0], sup[1])),
                SrcPurListUtil.getItemSupplierMap(project()));
        // Builds package-less invites from the item suppliers, giving the same S1 and S2 rows as
        // type 1.
        SrcPurListUtil.createInviteSupEntryByItemSup(project(),
                TemplateUtil.getComponentData(String.valueOf(projectId), "src_supplier_invite"));
        assertEquals(bySupplier, invites());
    }

    @Test
    void bidOpenSupplierRecordsOncePerPackageAndSupplier() {
        long[] sup = seedSourceList("2");
        component("src_supplier_invite");
        // Type 2 with three packages and two suppliers gives 3 x 2 = 6 invite rows.
        SrcPurListUtil.createSupDataBySourceList(project());
        DynamicObject invite = TemplateUtil.getComponentData(String.valueOf(projectId), "src_supplier_invite");
        // Added in memory only, not saved, with isinvite false.
        row(invite, "entrysupplier", "supplier", supplier("NO"), "package", packages().get("P1"), "isinvite", false);

        List<DynamicObject> objs = new ArrayList<>();
        SrcPurListUtil.createTenderSupEntry(project(), invite.getDynamicObjectCollection("entrysupplier"), objs);
        // Six records: the uninvited row adds none, and all are confirmed.
        assertEquals(6, objs.size());
        assertTrue(objs.stream().allMatch(o -> o.getBoolean("isconfirm")));
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        objs.clear();
        SrcPurListUtil.createTenderSupEntry(project(), invite.getDynamicObjectCollection("entrysupplier"), objs);
        // After saving, the same call finds every package and supplier pair recorded and adds
        // nothing.
        assertEquals(0, objs.size());

        assertEquals(Set.of(sup[0], sup[1]), new HashSet<>(SrcPurListUtil.getInviteSupplier(projectId, packages().get("P1"))));
        List<Map<String, Object>> withPackage = SrcPurListUtil.getInviteSupplierAndPackage(projectId);
        // Each map names its package by package name; three packages times two suppliers gives
        // six.
        assertEquals(6, withPackage.size());
        assertEquals(Set.of("ByItem", "P1", "P2"), withPackage.stream().map(m -> m.get("package")).collect(Collectors.toSet()));
        // A project without records yields null, not an empty list.
        assertNull(SrcPurListUtil.getInviteSupplierAndPackage(projectId + 1));
    }

    @Test
    void noSourceListSupplierKeepsInvitesTypeOneGivesEveryPackageNotifyNodeLeavesUnconfirmed() {
        // Manage type 1 with isneedinvite false; a NOTIFY node is then added to the flow.
        seedProject("1", "isneedinvite", false);
        DynamicObject flow = load("pds_flowconfig", project().getLong("srctype.id"));
        row(flow, "entrynode", "biznode", saved("pds_biznode", "number", "NOTIFY").getPkValue());
        save(flow);
        SrcPurListUtil.updatePurListEntry(project());
        long kept = supplier("K");
        DynamicObject invite = component("src_supplier_invite");
        row(invite, "entrysupplier", "supplier", kept, "isinvite", true);
        save(invite);
        // The only source-list entry is in another org, so no supplier comes from the source list
        // and the hand-made invite K remains.
        saved("pm_sourcelist", "material", mat[0], "supplier", supplier("X"), "org", orgId + 1);
        SrcPurListUtil.createSupDataBySourceList(project());
        assertEquals(List.of(kept), SrcPurListUtil.getInviteSupplier(projectId));
        assertTrue(SrcPurListUtil.getPmSourceListData(project(), Set.of()).isEmpty());

        List<DynamicObject> objs = new ArrayList<>();
        SrcPurListUtil.createTenderSupEntry(project(), invite.getDynamicObjectCollection("entrysupplier"), objs);
        // The package-less invite K yields one record per package, ByItem, P1 and P2, and with
        // this flow none is confirmed.
        assertEquals(new HashSet<>(packages().values()), objs.stream().map(o -> o.getLong("package")).collect(Collectors.toSet()));
        assertTrue(objs.stream().noneMatch(o -> o.getBoolean("isconfirm")));
    }

    @Test
    void componentReaders() {
        seedProject("1");
        SrcPurListUtil.updatePurListEntry(project());
        // The purchase list names two components; only src_purlistcomptpl gets rows here.
        DynamicObject purlist = record("src_purlist", "id", projectId);
        row(purlist, "tplentry", "tmp_bizobject", "src_purlistcomptpl");
        row(purlist, "tplentry", "tmp_bizobject", "src_supplier_invite");
        save(purlist);
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", projectId);
        for (int i = 0; i < 3; i++) {
            // i / 2 points entries 0 and 1 at purchase-list row 0 and entry 2 at row 1, with qty
            // 1, 2 and 3.
            row(comp, "entryentity", "purlist", rows.get(i / 2), "qty", i + 1);
        }
        save(comp);
        Map<String, DynamicObject> entries = SrcPurListUtil.getPurlistAllEntryMap(projectId);
        assertEquals(2, entries.size());
        // Two purchase-list ids, three entries: for the duplicated row 0 the first entry, qty 1,
        // is the one kept.
        assertEquals(1, entries.get(String.valueOf(rows.get(0))).getInt("qty"));

        Map<String, Long> packages = packages();
        set(0, "supplier", 9L, "entrystatus", "C");
        set(2, "supplier", 9L, "entrystatus", "G");
        set(3, "entrystatus", "B");
        // Only P1 qualifies here: row 0 has supplier 9 and status C, while P2's row has status G
        // and ByItem's row status B and no supplier.
        assertEquals(Set.of(packages.get("P1")), SrcPurListUtil.getValidPackageIds(projectId));
        // Only P2 drops out, its single row being at status G; P1 and ByItem remain.
        assertEquals(Set.of(packages.get("P1"), packages.get("ByItem")), SrcPurListUtil.getNotInvalidPackageIds(projectId));
    }

    /** Notes of the rows of the purchase-list component of each supplier's quote bill, by supplier id. */
    private Map<Long, List<String>> quotedNotes() {
        // Loads each quote bill of the project and maps its supplier id to the notes of its
        // purchase-list component rows; a second bill for the same supplier would replace the
        // first.
        Map<Long, List<String>> notes = new TreeMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("tnd_quotebill", "supplier", new QFilter("project", "=", projectId).toArray())) {
            notes.put(bill.getLong("supplier.id"), TemplateUtil.getCompData(bill, "src_purlistcomptpl").getDynamicObjectCollection("entryentity")
                    .stream().map(r -> r.getString("note")).collect(Collectors.toList()));
        }
        return notes;
    }

    @Test
    void rowsEnteredOnTheComponentGetPackagesAndEachSupplierQuotesItsPackagesRows() {
        // Here the rows are entered straight on the component of a src_purlist record, and
        // updatePurListEntry is given that record instead of the project.
        DynamicObject project = saved("src_project", "managetype", "2");
        projectId = project.getLong("id");
        DynamicObject tpl = saved("pds_tplconfig");
        DynamicObject purlist = record("src_purlist", "id", projectId, "template", tpl, "managetype", "2", "projectf7", project);
        row(purlist, "tplentry", "tmp_template", tpl, "tmp_bizobject", "src_purlistcomptpl");
        save(purlist);
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", projectId);
        for (String[] r : new String[][] {{"a1", "PA"}, {"a2", "PA"}, {"b1", "PB"}}) {
            row(comp, "entryentity", "note", r[0], "packagename", r[1]);
        }
        save(comp);
        // Afterwards the component rows themselves hold the package ids, PA, PA and PB in entry
        // order.
        SrcPurListUtil.updatePurListEntry(load("src_purlist", projectId));
        Map<String, Long> packages = packages();
        assertEquals(Set.of("PA", "PB"), packages.keySet());
        assertEquals(List.of(packages.get("PA"), packages.get("PA"), packages.get("PB")),
                load("src_purlistcomptpl", comp.getPkValue()).getDynamicObjectCollection("entryentity").stream()
                        .map(r -> r.getLong("package.id")).collect(Collectors.toList()));

        long sup0 = supplier("S0");
        long sup1 = supplier("S1");
        DynamicObject invite = component("src_supplier_invite");
        // S0 is invited without a package and S1 for PB only.
        row(invite, "entrysupplier", "supplier", sup0, "isinvite", true);
        row(invite, "entrysupplier", "supplier", sup1, "package", packages.get("PB"), "isinvite", true);
        save(invite);
        // The project's bid document, with ismustapply false, is part of the setup for quote-bill
        // creation.
        saved("src_biddoc", "id", projectId, "ismustapply", false);
        SrcQuoteUtil.createQuoteBill(new DynamicObject[] {project()}, null);
        // The package-less invite quotes every row, a1, a2 and b1, and the PB invite quotes only
        // b1.
        assertEquals(Map.of(sup0, List.of("a1", "a2", "b1"), sup1, List.of("b1")), quotedNotes());
    }
}
