/*
 * Covers SrcPurListUtil on purchase-list rows: recomputing the confirmed quantity or the order
 * ratio when qty, cfmqty or orderratio is edited, and defaulting decision rows by how many winners
 * a purchase-list row has. It also tests for zero quantities in editable components, builds query
 * filters for row, material and category pickers, and rebuilds a decision's rows for quick
 * purchase. Forms are driven through PlainFormView and FormDataModel, with the edited value set on
 * the model before the util is called. Filters are checked by querying records tagged with a note
 * and comparing the sets of notes returned.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.PlainFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.StoreTestBase;

/** Purchase-list rows: quantity/ratio editing, decision default, qty check, row filters, quick purchase. */
class SrcPurListRowsTest extends StoreTestBase {

    private static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** A purchase-list component form of a project of the ratio type: one row qty 100, ratio 25, unit of 2 places. */
    private static PlainFormView editForm(String ratioType) {
        // Ratio type 1 keeps the ratio as entered and derives cfmqty; type 9 is the share mode,
        // where a new quantity recomputes the ratio instead. The unit's precision of 2 sets the
        // scale of derived values.
        long project = id(saved("src_project", "ratiotype", ratioType));
        long unit = id(saved("bd_measureunits", "precision", 2));
        DynamicObject comp = record("src_purlistcomptpl", "projectf7", project);
        row(comp, "entryentity", "unit", unit, "qty", dec("100"), "cfmqty", dec("0"), "orderratio", dec("25"));
        return new PlainFormView("src_purlistcomptpl", new FormDataModel(comp));
    }

    /** The host sets the edited value, then its propertyChanged hands the field to the util. */
    private static DynamicObject edit(PlainFormView view, String field, String value) {
        // The util reads the value already in the model, so it must be set first; the last
        // argument is passed as null.
        view.getModel().setValue(field, dec(value), 0);
        SrcPurListUtil.purlistEntryEditHandle(view, 0, field, null);
        return view.getModel().getEntryRowEntity("entryentity", 0);
    }

    @Test
    void editQtyCfmQtyAndRatioByRatioType() {
        PlainFormView view = editForm("1");
        // Type 1 trace: qty 120 with ratio 25 gives 120 * 25 / 100 = 30.00 confirmed; then cfmqty
        // 45 of qty 120 gives 45 / 120 * 100 = 37.50 percent.
        assertEquals(dec("30.00"), edit(view, "qty", "120").getBigDecimal("cfmqty"));
        assertEquals(dec("37.50"), edit(view, "cfmqty", "45").getBigDecimal("orderratio"));
        // 33.333 * 120 / 100 = 39.9996, at the unit's 2 places
        assertEquals(dec("40.00"), edit(view, "orderratio", "33.333").getBigDecimal("cfmqty"));
        // A zero quantity yields a zero confirmed quantity rather than a failed division.
        assertEquals(0, edit(view, "qty", "0").getBigDecimal("cfmqty").signum());
        // share mode: a new quantity recomputes the ratio
        view = editForm("9");
        edit(view, "cfmqty", "45");
        DynamicObject row = edit(view, "qty", "150");
        // Share mode trace: cfmqty 45 of the new qty 150 gives 45 / 150 * 100 = 30.00, and cfmqty
        // keeps its entered value and scale.
        assertEquals(dec("30.00"), row.getBigDecimal("orderratio"));
        assertEquals(dec("45"), row.getBigDecimal("cfmqty"));
        // In share mode a zero quantity yields a zero ratio rather than a failed division.
        assertEquals(0, edit(view, "qty", "0").getBigDecimal("orderratio").signum());
    }

    /** Decision rows: L1 has one winning row (the "3" result does not count), L2 has two. */
    private static List<DynamicObject> decide(String ratioType) {
        long project = id(saved("src_project", "ratiotype", ratioType));
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", project);
        row(comp, "entryentity", "project", project);
        row(comp, "entryentity", "project", project);
        long l1 = id(save(comp).getDynamicObjectCollection("entryentity").get(0));
        long l2 = id(comp.getDynamicObjectCollection("entryentity").get(1));
        DynamicObject decision = record("src_decision");
        List<DynamicObject> rows = new ArrayList<>();
        // Each pair is a purchase-list row id and a result; every decision row gets qty 10.
        Object[][] data = {{l1, "1"}, {l1, "3"}, {l2, "1"}, {l2, "2"}};
        for (Object[] d : data) {
            rows.add(row(decision, "entryentity", "project", project, "purlist", d[0], "result", d[1], "qty", dec("10")));
        }
        // The util updates the given rows in place, which is why the caller reads the defaults
        // back from the same row objects.
        SrcPurListUtil.validatorMaterialNaneSupplier(decision.getDynamicObjectCollection("entryentity"));
        return rows;
    }

    @Test
    void decisionDefaultGivesSingleWinnerTheWholeOrder() {
        List<DynamicObject> rows = decide("1");
        // Type 1: the lone winner of L1 gets ratio 100 and its own qty 10 as cfmqty, while the L2
        // rows, with two winners, keep zero ratio and zero cfmqty.
        assertEquals(100, rows.get(0).getInt("orderratio"));
        assertEquals(dec("10"), rows.get(0).getBigDecimal("cfmqty"));
        assertEquals(0, rows.get(2).getBigDecimal("cfmqty").signum());
        assertEquals(0, rows.get(2).getBigDecimal("orderratio").signum());
        // share mode: the ratio only
        rows = decide("9");
        assertEquals(100, rows.get(0).getInt("orderratio"));
        // Share mode sets the 100 percent ratio but leaves cfmqty at zero.
        assertEquals(0, rows.get(0).getBigDecimal("cfmqty").signum());
    }

    @Test
    void qtyIsZeroOnlyWhereQtyIsEditable() {
        DynamicObject tpl = record("pds_tplconfig");
        DynamicObject compRow = row(tpl, "compentry", "bizobject", "src_purlistcomptpl");
        // Marks the qty field of src_purlistcomptpl's entryentity as editable in the template the
        // purchase list points to.
        row(compRow, "fieldentry", "entrykey", "entryentity", "fieldkey", "qty", "isedit", true);
        DynamicObject project = saved("src_project");
        saved("src_purlist", "id", project.getPkValue(), "template", id(save(tpl)));
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", project.getPkValue());
        row(comp, "entryentity", "project", project.getPkValue(), "qty", dec("5"));
        DynamicObject bizItems = componentOf("src_purlistbizitem", "src_purlist", project.getPkValue());
        // This component's qty field is not marked editable, so its zero quantity does not make
        // the check true.
        row(bizItems, "entryentity", "project", project.getPkValue(), "qty", dec("0"));
        save(comp);
        save(bizItems);
        // The editable component's only row has qty 5, so no zero is found; the zero row added
        // next flips the result.
        assertFalse(SrcPurListUtil.purlistQtyIsZero(project));
        row(comp, "entryentity", "project", project.getPkValue(), "qty", dec("0"));
        save(comp);
        assertTrue(SrcPurListUtil.purlistQtyIsZero(project));
    }

    /**
     * Collects the note of each matching record into a sorted set, so filter results compare as
     * sets of row tags regardless of query order.
     */
    private static Set<String> notes(String entity, QFilter filter) {
        Set<String> notes = new TreeSet<>();
        QueryServiceHelper.query(entity, "note", filter.toArray()).forEach(r -> notes.add(r.getString("note")));
        return notes;
    }

    private static Set<String> picked(long project, String parentEntity, boolean handleOk) {
        return notes("src_purlistf7", SrcNegotiateUtil.getFilter(new Object[] {project}, parentEntity, handleOk));
    }

    @Test
    void purlistRowFiltersByUserTypeStatusAndSupplier() {
        // Links a business partner to the current user; s1 belongs to that partner and s2 does
        // not, which decides what a supplier-side user sees below.
        long partner = id(saved("bd_bizpartner"));
        saved("bd_bizpartneruser", "bizpartner", partner, "user", USER);
        long s1 = id(saved("bd_supplier", "bizpartner", partner));
        long s2 = id(saved("bd_supplier"));
        long p = id(saved("src_project"));
        // Each entry is note, entrystatus and supplier; a supplier of 0L leaves the row without
        // one. The other project's row, x, must never appear.
        Object[][] rows = {{"a", "A", 0L}, {"b", "B", s1}, {"c", "C", s1}, {"d", "C", s2}, {"e", "D", s1}};
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", p);
        for (Object[] r : rows) {
            row(comp, "entryentity", "project", p, "note", r[0], "entrystatus", r[1], "supplier", r[2]);
        }
        save(comp);
        long other = id(saved("src_project"));
        DynamicObject otherComp = componentOf("src_purlistcomptpl", "src_purlist", other);
        row(otherComp, "entryentity", "project", other, "note", "x", "entrystatus", "C");
        save(otherComp);
        // For the default user type: rows of status C with a supplier, and handleOk adds status D
        // (e). The status A and B rows are left out.
        assertEquals(Set.of("c", "d"), picked(p, "src_decision", false));
        assertEquals(Set.of("c", "d", "e"), picked(p, "src_decision", true));
        // Changes the user type for the rest of this test; later calls see rows of the user's own
        // supplier s1 only, and status B (b) now counts.
        RequestContext.get().setUserType("3");
        assertEquals(Set.of("b", "c"), picked(p, "src_decision", false));
        assertEquals(Set.of("b", "c", "e"), picked(p, "src_decision", true));
        // For tnd_apply the only match is a, the status A row with no supplier.
        assertEquals(Set.of("a"), picked(p, "tnd_apply", false));
        // rows of packages still valid: a supplier and a status other than to-quote or ended
        assertEquals(Set.of("c", "d", "e"), notes("src_purlistf7", SrcPurListUtil.getValidPackageFilter(p)));
    }

    @Test
    void materialAndItemFilters() {
        // The demand's rows carry these two source types, row 0 DIRECT_PUR and row 1 INPUT_PRICE;
        // sceneitem true makes its materials come from scene items.
        long direct = id(saved("pds_sourcetype", "number", "DIRECT_PUR"));
        long input = id(saved("pds_sourcetype", "number", "INPUT_PRICE"));
        DynamicObject demand = record("src_demand", "sceneitem", true);
        row(demand, "entryentity", "purtype", direct);
        row(demand, "entryentity", "purtype", input);
        demand = load("src_demand", id(save(demand)));
        for (int i = 0; i < 2; i++) {
            long item = id(saved("src_demandf7two", "note", "scene" + i));
            // Ties one scene item record, noted scene0 or scene1, to each demand row by the row's
            // id.
            saved("src_decisionitem", "entryid", demand.getDynamicObjectCollection("entryentity").get(i).getPkValue(), "fbasedataid", item);
        }
        long other = id(saved("src_demand"));
        // A demand without scene items, whose own material record points back to it through
        // source.
        saved("src_demandf7two", "note", "demand", "source", other);
        DynamicObject project = record("src_project", "source", id(demand));
        // With no type only the item of the INPUT_PRICE row matches; with DIRECT_PUR only the item
        // of that row does.
        assertEquals(Set.of("scene1"), notes("src_demandf7two", SrcPurListUtil.getBidMaterialFilter(project, null)));
        assertEquals(Set.of("scene0"), notes("src_demandf7two", SrcPurListUtil.getBidMaterialFilter(project, "DIRECT_PUR")));
        project.set("source", other);
        // For the demand without scene items the filter matches the records whose source is that
        // demand.
        assertEquals(Set.of("demand"), notes("src_demandf7two", SrcPurListUtil.getBidMaterialFilter(project, null)));

        long g1 = id(saved("bd_materialgroup"));
        long g2 = id(saved("bd_materialgroup"));
        saved("bd_material", "note", "m1", "group", g1);
        saved("bd_material", "note", "m2", "group", g2);
        DynamicObject scene = record("src_demandscene");
        row(scene, "category", "fbasedataid", g1);
        row(scene, "category", "fbasedataid", g2);
        project.set("scene", id(save(scene)));
        // The category ids are read from the category entries of the scene the project references.
        assertEquals(Set.of(g1, g2), SrcPurListUtil.getCategoryIds(project));
        row(project, "entryentity", "category", g2);
        ListShowParameter picker = new ListShowParameter();
        // Row 0's category g2 narrows the picker to materials of that group, so m2 matches and m1
        // does not.
        SrcPurListUtil.setMaterialFilter(new FormDataModel(project), 0, picker);
        assertEquals(Set.of("m2"), notes("bd_material", picker.getListFilterParameter().getFilter()));
    }

    /**
     * Quick purchase: purchase-list rows R1 (package K1) and R2 (K2); tendered pairs K1|S1 and K2|S2 (K2|S3
     * abandoned); the decision grid holds K2|S3 (to go) and K1|S1 (kept), so R2 is added for S2.
     */
    @Test
    void quickPurchaseRebuildsRowsPerPackageAndSupplier() {
        long p = quickProject();
        long k1 = id(saved("src_packagef7", "packagename", "P1"));
        long k2 = id(saved("src_packagef7", "packagename", "P2"));
        long[] sups = {id(saved("bd_supplier", "name", "Sup1")), id(saved("bd_supplier", "name", "Sup2")),
            id(saved("bd_supplier", "name", "Sup3"))};
        long m2 = id(saved("bd_material"));
        saved("src_bidopensupplier", "billid", p, "package", k1, "supplier", sups[0], "istender", true);
        saved("src_bidopensupplier", "billid", p, "package", k2, "supplier", sups[1], "istender", true);
        // S3 tendered for K2 but is marked abandoned, so its row in the decision grid is expected
        // to go.
        saved("src_bidopensupplier", "billid", p, "package", k2, "supplier", sups[2], "istender", true, "isabandon", true);
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", p);
        row(comp, "entryentity", "package", k1, "qty", dec("10"));
        row(comp, "entryentity", "package", k2, "material", m2, "qty", dec("20"), "entrystatus", "B", "billtype", "1");
        save(comp);
        DynamicObject decisionComp = record("src_purlistcomptpl", "parentid", String.valueOf(p), "pentitykey", "src_decision");
        row(decisionComp, "entryentity", "package", k2, "supplier", sups[2]);
        row(decisionComp, "entryentity", "package", k1, "supplier", sups[0]);
        // The kept K1|S1 row comes back untouched, so its unset fields print as empty, 0 or null;
        // the abandoned K2|S3 row is dropped and a new row for S2 copies R2's material and qty 20
        // but gets status C and billtype 2 rather than R2's B and 1.
        assertEquals(List.of(k1 + "|Sup1||0|null|null|null", k2 + "|Sup2|Sup2|" + m2 + "|20|C|2"),
                quickRebuild(record("src_decision", "id", p), decisionComp));
    }

    /** Manage type 3: R1 has no item supplier, so no supplier gets it; R2 is allowed for Sup1 only. */
    @Test
    void quickPurchaseByItemGivesRowsOnlyToTheirItemSuppliers() {
        long p = quickProject();
        long k = id(saved("src_packagef7", "packagename", "ByItem"));
        long s1 = id(saved("bd_supplier", "name", "Sup1"));
        saved("src_bidopensupplier", "billid", p, "package", k, "supplier", s1, "istender", true);
        saved("src_bidopensupplier", "billid", p, "package", k, "supplier", id(saved("bd_supplier", "name", "Sup2")), "istender", true);
        DynamicObject comp = componentOf("src_purlistcomptpl", "src_purlist", p);
        row(comp, "entryentity", "package", k, "qty", dec("1"));
        row(comp, "entryentity", "package", k, "qty", dec("2"));
        DynamicObject items = componentOf("src_itemsupplier", "src_decision", p);
        // The item-supplier row points at R2's purchase-list row id and lists s1 in its supplier
        // sub entry.
        row(row(items, "entryentity", "purlist", save(comp).getDynamicObjectCollection("entryentity").get(1).getPkValue()),
                "supplier", "fbasedataid", s1);
        save(items);
        DynamicObject decisionComp = record("src_purlistcomptpl", "parentid", String.valueOf(p), "pentitykey", "src_decision");
        // Sup2 tendered for the package but is no row's item supplier, so it gets nothing, and R1
        // with qty 1 goes to nobody.
        assertEquals(List.of(k + "|Sup1|Sup1|0|2|C|2"), quickRebuild(record("src_decision", "id", p, "managetype", "3"), decisionComp));
    }

    /** A quick-purchase project whose purchase list has the component src_purlistcomptpl. */
    private static long quickProject() {
        // The project's source class carries the same number that isQuickPur treats as quick
        // purchase.
        long p = id(saved("src_project", "sourceclass", id(saved("pds_sourceclass", "number", "C011401"))));
        DynamicObject purlist = record("src_purlist", "id", p);
        // The purchase list, keyed by the project's id, names src_purlistcomptpl among its
        // components.
        row(purlist, "tplentry", "tmp_bizobject", "src_purlistcomptpl");
        save(purlist);
        return p;
    }

    /** The decision's purchase-list form, rebuilt for quick purchase: package|supplier|name|material|qty|status|billtype of its rows. */
    private static List<String> quickRebuild(DynamicObject decision, DynamicObject decisionComp) {
        // The decision form is the parent; the util is handed only the child component form and
        // reaches the decision through this parent link, so addChildView must come before the
        // call.
        PlainFormView parent = new PlainFormView("src_decision", new FormDataModel(decision));
        PlainFormView view = new PlainFormView("src_purlistcomptpl", new FormDataModel(load("src_purlistcomptpl", id(save(decisionComp)))));
        // The grid declares the columns through which the rebuilt rows are written.
        EntryGrid grid = new EntryGrid("entryentity");
        for (String key : "package,material,qty,supplier,suppliername,entrystatus,billtype".split(",")) {
            grid.getItems().add(new Control(key));
        }
        view.addControl(grid);
        parent.addChildView(view);
        SrcPurListUtil.quickBuildPurListData(view);
        List<String> got = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("entryentity")) {
            // Unset references read as id 0, an unset name as empty and other unset fields as
            // null, which is what the expected strings encode.
            got.add(r.getLong("package.id") + "|" + r.getString("supplier.name") + "|" + r.getString("suppliername") + "|"
                    + r.getLong("material.id") + "|" + r.get("qty") + "|" + r.get("entrystatus") + "|" + r.get("billtype"));
        }
        return got;
    }
}
