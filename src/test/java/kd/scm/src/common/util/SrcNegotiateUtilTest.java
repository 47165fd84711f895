/*
 * Tests SrcNegotiateUtil, which starts negotiation turns from rows picked in an online-bid grid,
 * spreads each turn into per-supplier quote bills, messages and detail rows, and answers whether a
 * negotiation, competition or decision is still open. seed builds one project with two suppliers,
 * two packages and two purchase-list components, and mounts a COMP view under a project view.
 * startTurn then plays the host's button: it selects grid rows and passes the last turn bill and
 * its turns to createNegotiateBill. Later tests read the saved bills back by the project id, the
 * supplier id or the turn.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.PlainFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.StoreTestBase;
import kd.scm.src.common.negopen.SrcNegOpenContext;

class SrcNegotiateUtilTest extends StoreTestBase {

    private static final String COMP = "src_purlistcomptpl";
    private static final String ITEM = "src_purlistbizitem";
    private static final String NEG = "src_negotiatebill";

    private long pid;
    /**
     * Suppliers S0 and S1, indexed as in seed; quoteBills keys the quote bills by their ids.
     */
    private final DynamicObject[] sup = new DynamicObject[2];
    /**
     * COMP form whose grid the tests select rows in; seed gives it the project form as parent.
     */
    private PlainFormView bidView;
    private EntryGrid grid;

    /**
     * A project with opened quote bills: purchase-list components COMP and ITEM, packages A, B,
     * suppliers S0, S1; the online-bid view (a component form under the project's) lists the price
     * rows S0/A, S0/B, S1/A (COMP) and S1/B (ITEM).
     */
    @BeforeEach
    void seed() {
        // billno and bidname reappear in the content of the supplier message.
        DynamicObject project = saved("src_project", "org", saved("bos_org", "name", "O"), "billno", "P-1", "bidname", "Pumps");
        pid = (Long) project.getPkValue();
        DynamicObject tpl = record("pds_tplconfig");
        // The purchase list shares the project's id, so TemplateUtil finds its components by pid.
        DynamicObject purlist = record("src_purlist", "id", pid);
        for (String key : new String[] {COMP, ITEM}) {
            row(tpl, "compentry", "bizobject", key);
            row(purlist, "tplentry", "tmp_bizobject", key);
            save(componentOf(key, "src_purlist", pid));
        }
        save(fill(purlist, "template", save(tpl)));
        DynamicObject[] pkg = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject partner = saved("bd_bizpartner", "name", "BP" + i);
            // User 500 belongs to S0's partner; it is the receiver whose message the first test
            // reads.
            saved("bd_bizpartneruser", "bizpartner", partner.getPkValue(), "user", 500L + i);
            sup[i] = saved("bd_supplier", "name", "S" + i, "bizpartner", partner);
            pkg[i] = saved("src_packagef7", "packagename", "AB".substring(i, i + 1), "project", project);
            // Both packages start with isnegopen set; createSupQuoBill is expected to clear it.
            saved("src_bidopenpackage", "billid", pid, "package", pkg[i], "isnegopen", true);
        }
        DynamicObject head = record(COMP, "taxtype", "2");
        DynamicObject[] keys = {saved("bos_entityobject", "number", COMP), saved("bos_entityobject", "number", ITEM)};
        // The index arithmetic gives row 0 COMP S0 A, row 1 COMP S0 B, row 2 COMP S1 A, row 3 ITEM
        // S1 B, with entryid 900+i, srcentryid 800+i and prices 10 to 13.
        for (int i = 0; i < 4; i++) {
            row(head, "entryentity", "compkey", keys[i / 3], "entryid", 900L + i, "srcentryid", String.valueOf(800 + i),
                "project", project, "supplier", sup[i / 2], "package", pkg[i == 1 ? 1 : i / 3], "price",
                BigDecimal.valueOf(10 + i), "turns", "0", "entrystatus", "C", "result", "1");
        }
        bidView = new PlainFormView(COMP, new FormDataModel(head));
        grid = new EntryGrid("entryentity");
        bidView.addControl(grid);
        new PlainFormView("src_project", new FormDataModel(project)).addChildView(bidView);
    }

    /** The host's "negotiate" button: the selected rows start the turn after the last one. */
    private String startTurn(int... rows) {
        // With no earlier turn the previous turns value passed is empty and the new bill gets
        // turns 1; the returned id is a string.
        grid.selectRows(rows);
        DynamicObject last = SrcNegotiateUtil.getLastTurnsNegBill(bidView);
        return SrcNegotiateUtil.createNegotiateBill(last, SrcNegotiateUtil.getQuoteData(bidView), NEG, String.valueOf(pid),
            last == null ? "" : last.getString("turns"), new StringBuilder());
    }

    private static List<DynamicObject> rows(DynamicObject bill, String key) {
        return TemplateUtil.getCompData(bill, key).getDynamicObjectCollection("entryentity");
    }

    /** The supplier quote bills of the project by supplier id. */
    private Map<Long, DynamicObject> quoteBills() {
        Map<Long, DynamicObject> bills = new HashMap<>();
        // Keyed by supplier id, so a second quote bill for the same supplier would replace the
        // first in the map.
        for (DynamicObject bill : BusinessDataServiceHelper.load("tnd_quotebill", "id", new QFilter("project", "=", pid).toArray())) {
            bills.put(bill.getLong("supplier"), bill);
        }
        return bills;
    }

    @Test
    void selectedRowsBecomeATurnAndTheSuppliersQuoteBills() {
        // Rows 0 to 2 are all COMP rows, so the turn's template lists COMP only and ITEM's
        // component stays empty.
        DynamicObject neg = load(NEG, startTurn(0, 1, 2));
        assertEquals("1", neg.getString("turns"));
        assertEquals(Arrays.asList(COMP), TemplateUtil.getCompKeyListByTplEntry(neg));
        List<DynamicObject> negRows = rows(neg, COMP);
        assertEquals(3, negRows.size());
        // A copied row takes the source row's entryid as srcentryid (901 for row 1), the new turn,
        // status A, bill type 3 and an empty result; the head's taxtype 2 is copied too.
        assertEquals("2", TemplateUtil.getCompData(neg, COMP).getString("taxtype"));
        assertEquals("901", negRows.get(1).getString("srcentryid"));
        assertEquals("1", negRows.get(1).getString("turns"));
        assertEquals("A", negRows.get(1).getString("entrystatus"));
        assertEquals("3", negRows.get(1).getString("billtype"));
        assertEquals("", negRows.get(1).getString("result"));
        assertTrue(rows(neg, ITEM).isEmpty());

        // One quote bill per supplier: S0 gets rows 0 and 1, S1 gets row 2, each pointing back to
        // its negotiation row's pk with bill type 2.
        SrcNegotiateUtil.createSupQuoBill(neg);
        Map<Long, DynamicObject> bills = quoteBills();
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(sup[0].getPkValue());
        assertEquals("1", bill.getString("turns"));
        List<DynamicObject> quoteRows = rows(bill, COMP);
        assertEquals(2, quoteRows.size());
        assertEquals(negRows.get(0).getPkValue(), quoteRows.get(0).getLong("srcentryid"));
        assertEquals("2", quoteRows.get(0).getString("billtype"));
        assertEquals(1, rows(bills.get(sup[1].getPkValue()), COMP).size());
        // The title carries S0's quote bill number and the content the project's number and name.
        DynamicObject message = QueryServiceHelper.queryOne("pds_message", "title,content", new QFilter("receiver", "=", 500L).toArray());
        assertTrue(message.getString("title").contains(bill.getString("billno")));
        assertEquals("项目编号：P-1，项目名称：Pumps", message.getString("content"));
        // Every opened package is flagged as negotiating, cleared of isnegopen and left at turns
        // 0.
        for (DynamicObject pkg : BusinessDataServiceHelper.load("src_bidopenpackage", "id", null)) {
            assertTrue(pkg.getBoolean("isnegotiate"));
            assertFalse(pkg.getBoolean("isnegopen"));
            assertEquals("0", pkg.getString("turns"));
        }

        SrcNegOpenContext context = new SrcNegOpenContext();
        context.setNegBillObj(neg);
        context.setSupplierIds(Set.of((Long) sup[0].getPkValue(), (Long) sup[1].getPkValue()));
        // Two pending details are expected for turn 1, one for each supplier id in the context.
        SrcNegotiateUtil.createNegDetails(context);
        DynamicObject[] details = BusinessDataServiceHelper.load("src_quote_detailsf7", "id",
            new QFilter("billid", "=", pid).and("turns", "=", "1").and("entrystatus", "=", "A").toArray());
        assertEquals(2, details.length);
    }

    @Test
    void rowsAddedToAnUnopenedTurnReachTheSuppliers() {
        String negId = startTurn(0, 1, 2);
        // row 0 is in the turn already and is dropped; S1's ITEM row is new
        grid.selectRows(0, 3);
        // COMP keeps its key with an empty list rather than disappearing from the map.
        Map<String, List<DynamicObject>> more = SrcNegotiateUtil.getQuoteData(bidView);
        assertTrue(more.get(COMP).isEmpty());
        assertEquals(1, more.get(ITEM).size());
        // With true, getNegBillObj of the new row is expected to return the still unopened turn 1,
        // not a new bill.
        DynamicObject current = SrcNegotiateUtil.getNegBillObj(more.get(ITEM).get(0), true);
        assertEquals(negId, String.valueOf(current.getPkValue()));
        // The ITEM rows are added to that bill, so its template lists COMP then ITEM and the row's
        // srcentryid is 903, the entryid of row 3.
        SrcNegotiateUtil.setMultiquotecomdata(current, more);
        DynamicObject neg = load(NEG, negId);
        assertEquals(Arrays.asList(COMP, ITEM), TemplateUtil.getCompKeyListByTplEntry(neg));
        assertEquals("903", rows(neg, ITEM).get(0).getString("srcentryid"));

        SrcNegotiateUtil.createSupQuoBill(neg);
        // S1's quote bill gains the ITEM component with its single row.
        DynamicObject bill = quoteBills().get(sup[1].getPkValue());
        assertEquals(Arrays.asList(COMP, ITEM), TemplateUtil.getCompKeyListByTplEntry(bill));
        assertEquals(1, rows(bill, ITEM).size());
    }

    @Test
    void turnsFollowTheLastOpenedTurn() {
        String first = startTurn(0, 1, 2);
        // turn 1 is not opened yet: the host refuses to start another
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        // Marking the turn opened lets a new one start.
        save(fill(load(NEG, first), "isquotebidopen", true));
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        // The turns value 1 passed in yields turn 2, and the latest turn bill is the new one.
        String second = startTurn(0);
        assertEquals("2", SrcNegotiateUtil.getLastTurns(pid));
        assertEquals(second, String.valueOf(SrcNegotiateUtil.getNegBillObj(pid).getPkValue()));
        // the opened turn does not hold back row 0
        assertEquals(1, rows(load(NEG, second), COMP).size());

        // Turns are compared as numbers: 10 wins over 9, though as text 9 would sort higher.
        saved(NEG, "project", pid, "turns", "9");
        saved(NEG, "project", pid, "turns", "10");
        assertEquals("10", SrcNegotiateUtil.getLastTurns(pid));
    }

    @Test
    void statusChecksFollowTheBillsStates() {
        // True here means a turn is still running; with no negotiation bill the result is false.
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        long now = System.currentTimeMillis();
        // Online bill with billstatus B and a deadline one hour ahead counts as running until the
        // deadline has passed.
        DynamicObject neg = saved(NEG, "project", pid, "turns", "1", "billstatus", "B", "opentype", "1",
            "negotiatetype", "1", "deadline", new Date(now + 3_600_000));
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        save(fill(neg, "deadline", new Date(now - 60_000)));
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        // offline: running while a supplier's detail of the turn is pending or the bill not audited
        save(fill(neg, "negotiatetype", "2", "opentype", "2", "billstatus", "C"));
        DynamicObject detail = saved("src_quote_detailsf7", "billid", pid, "turns", "1", "entrystatus", "A");
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        // The flag does not change the result while a detail of the turn is pending.
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(pid, true));
        save(fill(detail, "entrystatus", "B"));
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        save(fill(neg, "billstatus", "B"));
        // With the bill back to B only the false flag still reports a running turn, so true skips
        // the bill-status check.
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(pid, false));
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(pid, true));

        assertFalse(SrcNegotiateUtil.isVie(pid));
        // On the audited bill, negotiatetype 4 makes isVie true.
        save(fill(neg, "billstatus", "C", "negotiatetype", "4"));
        assertTrue(SrcNegotiateUtil.isVie(pid));
        assertTrue(SrcNegotiateUtil.isAudit((Long) neg.getPkValue(), NEG));
        DynamicObject compete = saved("src_compete", "id", pid, "bidstatus", "C");
        // checkCompeteIsEnd is true for bidstatus C and false for D.
        assertTrue(SrcNegotiateUtil.checkCompeteIsEnd(pid));
        save(fill(compete, "bidstatus", "D"));
        assertFalse(SrcNegotiateUtil.checkCompeteIsEnd(pid));
        DynamicObject decision = saved("src_decision", "id", pid, "cfmstatus", "B");
        // True for cfmstatus B with no source type, false once the decision's source type is
        // negotiable.
        assertTrue(SrcNegotiateUtil.checkCfmStatus(pid));
        save(fill(decision, "srctype", saved("src_srctype", "isnegotiable", true)));
        assertFalse(SrcNegotiateUtil.checkCfmStatus(pid));
    }

    @Test
    void onlineBidViewShowsTheChosenRowsOfItsComponent() {
        DynamicObject comp = TemplateUtil.getCompData(load("src_purlist", pid), COMP);
        // Of the two rows only the one with entrystatus C is expected in the view; the B row with
        // qty 2 is left out.
        row(comp, "entryentity", "qty", 1, "project", pid, "entrystatus", "C");
        row(comp, "entryentity", "qty", 2, "project", pid, "entrystatus", "B");
        save(comp);
        Map<String, DynamicObject> shown = SrcNegotiateUtil.queryQuote(bidView);
        assertEquals(1, shown.size());
        assertEquals(1, shown.values().iterator().next().getInt("qty"));
    }

    @Test
    void supplierRuleOfTheComparisonConfig() {
        // Rule 1 with topsupplier 2; the two compare objects have result 1, and result 3 with rank
        // 3.
        DynamicObject config = saved("src_compare_config", "negotiaterule", "1", "topsupplier", 2);
        long configId = (Long) config.getPkValue();
        DynamicObject[] objs = {record("src_compare", "result", "1"), record("src_compare", "result", "3", "rank", 3)};
        // Not comparing, rule 1 rejects this pair.
        assertFalse(SrcNegotiateUtil.checkSupplierAccuracy(bidView, objs, configId, false));
        // comparing: the rows selected in the grid are checked, by their system result
        grid.selectRows(0);
        assertFalse(SrcNegotiateUtil.checkSupplierAccuracy(bidView, objs, configId, true));
        // Setting sysresult 2 on the selected grid row makes the check pass; the change lives only
        // in the view's model.
        bidView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(0).set("sysresult", "2");
        assertTrue(SrcNegotiateUtil.checkSupplierAccuracy(bidView, objs, configId, true));
        save(fill(config, "negotiaterule", "2"));
        // Under rule 2 the pair fails but the result-1 object alone passes.
        assertFalse(SrcNegotiateUtil.checkSupplierAccuracy(bidView, objs, configId, false));
        assertTrue(SrcNegotiateUtil.checkSupplierAccuracy(bidView, new DynamicObject[] {objs[0]}, configId, false));
        // Config id 0 passes the check whatever the objects.
        assertTrue(SrcNegotiateUtil.checkSupplierAccuracy(bidView, objs, 0L, false));
    }
}
