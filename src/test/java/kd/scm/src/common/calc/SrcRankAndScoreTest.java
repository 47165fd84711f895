/*
 * Exercises two flows against the in-memory store. The first is synthetic ranking of quoted
 * price-list rows when a technical assessment finds a supplier unqualified. The second is
 * preparing a score submit from a score form with a selected grid. Ranking tests read the stored
 * rank and result back; submit tests inspect the SrcScoreContext that SrcScoreHandlePrepare fills.
 */
package kd.scm.src.common.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.PlainFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.src.common.StoreTestBase;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.result.SrcScoreHandlePrepare;

/** Ranking with unqualified suppliers (synthetic calculation) and preparing a score submit. */
class SrcRankAndScoreTest extends StoreTestBase {

    /**
     * Price-list row ids and a package id, shared by every seeded quote row.
     */
    private static final long L1 = 7001L, L2 = 7002L, PKG = 8001L;
    private static final long S1 = 9001L, S2 = 9002L, S3 = 9003L;

    /**
     * Set by seedProject before any quote is seeded, because quote writes it into each bill and
     * row.
     */
    private long projectId;

    /**
     * A project of the given management type whose flow (optionally) pushes technical score tasks
     * per price-list row; three suppliers quote rows L1 and L2; S2 is found unqualified on L1.
     */
    private void seedProject(String manageType, boolean pushByPurlist) {
        DynamicObject flow = record("pds_flowconfig", "number", "F1");
        if (pushByPurlist) {
            // This parameter row makes the flow push score tasks per price-list row. The second
            // half of the second test seeds without it.
            row(flow, "extparamentry", "paramkey", "isPushTecScoreTaskByPurlist", "paramvalue", "true");
        }
        save(flow);
        projectId = saved("src_project", "srctype", flow.getPkValue(), "managetype", manageType).getLong("id");
        long[] suppliers = {S1, S2, S3};
        // Row i holds supplier i's amounts on L1 and L2: S1 100/300, S2 80/200, S3 120/250.
        int[][] amounts = {{100, 300}, {80, 200}, {120, 250}};
        for (int i = 0; i < suppliers.length; i++) {
            quote(suppliers[i], L1, amounts[i][0], "C");
            quote(suppliers[i], L2, amounts[i][1], "C");
        }
        quote(S1, L2, 1, "B"); // still to quote: not ranked
        // Isaptitude "2" on S2's L1 task is the failed assessment. S3's task on L2 passes with "1"
        // and must leave its rank alone.
        DynamicObject task = saved("src_scoretask", "project", projectId, "supplier", S2, "purlist", L1);
        saved("src_bidassess_tec", "scoretask", task.getPkValue(), "isaptitude", "2");
        DynamicObject passed = saved("src_scoretask", "project", projectId, "supplier", S3, "purlist", L2);
        saved("src_bidassess_tec", "scoretask", passed.getPkValue(), "isaptitude", "1");
    }

    private void quote(long supplier, long purlist, int amount, String status) {
        // Each quote gets its own quote bill, whose purchase-list component carries exactly one
        // entryentity row.
        DynamicObject comp = componentOf("src_purlistcomptpl", "tnd_quotebill",
                saved("tnd_quotebill", "project", projectId, "supplier", supplier).getPkValue());
        row(comp, "entryentity", "project", projectId, "package", PKG, "purlist", purlist, "supplier", supplier,
                "taxamount", new BigDecimal(amount), "entrystatus", status);
        save(comp);
    }

    /** "supplier/purlist" -> "rank/result" of the saved rows that were ranked. */
    private Map<String, String> ranks() {
        Map<String, String> ranks = new TreeMap<>();
        // A null filter loads every src_purlistf7 row. Only status C rows are kept, so S1's extra
        // B row on L2 neither counts nor overwrites its C entry.
        for (DynamicObject row : BusinessDataServiceHelper.load("src_purlistf7", "rank,result", null)) {
            if ("C".equals(row.getString("entrystatus"))) {
                ranks.put(row.getLong("supplier.id") + "/" + row.getLong("purlist.id"),
                        row.getInt("rank") + "/" + row.getString("result"));
            }
        }
        return ranks;
    }

    @Test
    void rankingByPurlistRowGivesUnqualifiedSupplierRankZero() {
        seedProject("3", true);
        SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
        Map<String, String> ranks = ranks();
        // By amount, L1 ranks S2 80, S1 100, S3 120. S2 is unqualified, so it gets rank 0 and
        // result 4, while S1 and S3 keep ranks 2 and 3 instead of moving up.
        assertEquals("0/4", ranks.get(S2 + "/" + L1));
        assertEquals("2/", ranks.get(S1 + "/" + L1));
        assertEquals("3/", ranks.get(S3 + "/" + L1));
        // L2 ranks S2 200, S3 250, S1 300 as 1 to 3 with no result, including the passed S3.
        assertEquals("1/", ranks.get(S2 + "/" + L2));
        assertEquals("2/", ranks.get(S3 + "/" + L2));
        assertEquals("3/", ranks.get(S1 + "/" + L2));
    }

    @Test
    void unqualifiedRowsKeepTheirRankOtherwise() {
        // By package: one ranking over both rows per supplier; the handler leaves it alone.
        seedProject("2", true);
        SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
        Map<String, String> ranks = ranks();
        // By package the totals are S2 280, S3 370, S1 400. Each supplier therefore has one rank
        // on both rows, and S2 stays first despite failing on L1.
        assertEquals("1/", ranks.get(S2 + "/" + L1));
        assertEquals("2/", ranks.get(S3 + "/" + L1));
        assertEquals("3/", ranks.get(S1 + "/" + L2));

        // By row, but the flow does not push score tasks per price-list row.
        MemoryStore.clear();
        seedProject("3", false);
        SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
        assertEquals("1/", ranks().get(S2 + "/" + L1));
    }

    // ---- score submit ----

    private static final long T1 = 5001L, T2 = 5002L, T3 = 5003L, P = 6001L;

    /**
     * A score form with four rows: D1 scored (task T1), D2 not scored (T1), D3 scored but its task T2
     * is already submitted, D4 scored (T3).
     */
    private PlainFormView scoreForm(String submitType, int... selected) {
        // T2 has status D, outside the open statuses that submit passes, so its scored row D3 is
        // never submitted.
        saved("src_scoretask", "id", T1, "bizstatus", "B");
        saved("src_scoretask", "id", T2, "bizstatus", "D");
        saved("src_scoretask", "id", T3, "bizstatus", "B");
        if (submitType != null) {
            saved("scm_appparam", "app", "0DUM2+6E41IA", "key", "score_submittype", "value", submitType);
        }
        DynamicObject bill = record("src_scoretaskbill");
        Object[][] rows = {{1L, true, T1}, {2L, false, T1}, {3L, true, T2}, {4L, true, T3}};
        for (Object[] values : rows) {
            row(bill, "score_entry", "detailid", values[0], "scorerscored", values[1], "billid", values[2],
                    "bidbillid", P, "bizstatus", "B");
        }
        // The grid selects rows by zero-based index, so selecting 1 and 3 picks D2 and D4.
        PlainFormView view = new PlainFormView("src_scoretaskbill", new FormDataModel(bill));
        EntryGrid grid = new EntryGrid("score_entry");
        grid.selectRows(selected);
        view.addControl(grid);
        return view;
    }

    private static SrcScoreContext submit(PlainFormView view) {
        SrcScoreContext context = new SrcScoreContext();
        context.setView(view);
        context.setScoreTaskStatus(List.of("B"));
        new SrcScoreHandlePrepare().process(context);
        return context;
    }

    @Test
    void submitAllKeepsScoredRowsOfOpenTasks() {
        SrcScoreContext context = submit(scoreForm(null));
        assertTrue(context.isCommitSucced());
        assertEquals(Set.of(P), context.getProjectSet());
        assertEquals(Set.of(T1, T3), context.getScoreTaskSet());
        // D1 and D4 are scored with open tasks. D2 has no score and D3's task is already
        // submitted, which leaves two records.
        assertEquals(Set.of("1", "4"), context.getScoreDetailMap().keySet());
        assertEquals("已提交的记录数：2", context.getCommitMessage());
    }

    @Test
    void submitSelectedRowsOnlyAndRefuseWhenNothingQualifies() {
        SrcScoreContext context = submit(scoreForm("1", 1, 3));
        // Index 1 is the unscored D2, so only D4 remains.
        assertEquals(Set.of(T3), context.getScoreTaskSet());
        assertEquals(Set.of("4"), context.getScoreDetailMap().keySet());
        assertEquals("已提交的记录数：1", context.getCommitMessage());

        // Cleared so the fixed task ids can be saved again.
        MemoryStore.clear();
        context = submit(scoreForm("1", 1));
        assertFalse(context.isCommitSucced());
        assertEquals("没有符合条件的评分记录，或未选中记录，不需要提交。", context.getCommitMessage());
        assertNull(context.getScoreTaskSet());
    }
}
