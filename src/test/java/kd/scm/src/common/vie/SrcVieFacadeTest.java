/*
 * Runs SrcVieFacade's handling of a live bid against one seeded bidding project and checks what
 * ends up saved. Each test first calls seed with how long ago the bid opened; seed sets projectId
 * and view, and every other helper depends on them. Each step takes a fresh PdsVieContext from
 * context() and passes it to a facade call, and bill() reloads the stored compete bill to see the
 * result. Between steps, pass() ages the bid by moving its open date back. The tests cover
 * late-quote add-time and its cap, delay by hand, pause and restart, finishing with an authority
 * check, and the timeout daemon.
 */
package kd.scm.src.common.vie;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.PlainFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.src.common.StoreTestBase;

class SrcVieFacadeTest extends StoreTestBase {

    /**
     * S3 only quotes in sub-round "0", so the supplier sets read for sub-round "1" are expected to
     * hold just S1 and S2.
     */
    private static final long S1 = 501L, S2 = 502L, S3 = 503L, MINUTE = 60_000L;

    /**
     * The compete bill is saved with this same id, so load("src_compete", projectId) finds it.
     */
    private long projectId;
    /**
     * Built once in seed over the bill as it was loaded then; pass() changes only the stored bill.
     */
    private PlainFormView view;

    /**
     * Project P (created by USER) bidding in round 1 / sub-round 1 of a 5-minute bid opened openedAgo ms ago
     * (add-time window 2 min, delay 3 min, at most 2 add-times); quote bills and quotes of S1 and S2,
     * and S3's quote of an earlier sub-round; the bidding form shows the compete bill.
     */
    private void seed(long openedAgo) {
        projectId = saved("src_project", "creator", USER, "openstatus", "A").getLong("id");
        long now = System.currentTimeMillis();
        DynamicObject bill = record("src_compete", "id", projectId, "bidstatus", "B", "turns", "1", "vieturns", "1",
                "vietechscheme", "1", "opendate", new Date(now - openedAgo), "duration", 5, "lasttime", 2,
                "delaytime", 3, "addtimenum", 2, "refreshtimes", 1);
        row(bill, "turnsentry", "turns", "1", "vieturns", "1", "turnsbidstatus", "B");
        save(bill);
        long[] sups = {S1, S2};
        for (int i = 0; i < 2; i++) {
            DynamicObject quoteBill = saved("tnd_quotebill", "project", projectId, "turns", "1", "vieturns", "1", "supplier", sups[i],
                    "billstatus", "C", "bizstatus", "B", "isfinish", "0");
            // S1 quotes 2 s ago and S2 1 s ago, so each seeded bid starts with a fresh quote.
            quote(sups[i], "1", new Date(now - 2000 + i * 1000));
            DynamicObject comp = componentOf("src_purlistcomptpl", "tnd_quotebill", quoteBill.getPkValue());
            // S1 gets 100 and S2 gets 90; the finish test expects S2, the lower amount, to be
            // ranked 1.
            row(comp, "entryentity", "project", projectId, "supplier", sups[i], "taxamount", new BigDecimal(100 - 10 * i));
            save(comp);
        }
        quote(S3, "0", new Date(now - 3 * MINUTE));
        view = new PlainFormView("src_compete", new FormDataModel(load("src_compete", projectId)));
    }

    private void quote(long supplier, String vieturns, Date date) {
        saved("src_vie_detailf7", "project", projectId, "turns", "1", "vieturns", vieturns, "supplier", supplier,
                "price", BigDecimal.TEN, "quotedate", date);
    }

    private PdsVieContext context(String handleType) {
        PdsVieContext context = SrcVieFactory.createVieContext(view);
        context.setHandleType(handleType);
        return context;
    }

    private DynamicObject bill() {
        return load("src_compete", projectId);
    }

    /** Moves the bid's open date back, as if that much time had passed. */
    private void pass(long ms) {
        DynamicObject bill = bill();
        bill.set("opendate", new Date(bill.getDate("opendate").getTime() - ms));
        save(bill);
    }

    @Test
    void lateQuoteAddsTimeAtMostTwiceAndDelayByHandExtends() {
        // Opened 4 minutes ago with 5 to run, so 1 minute is left, inside the 2-minute window. The
        // first call is expected to add the 3-minute delay and count 1.
        seed(4 * MINUTE);
        assertTrue(SrcVieFacade.vieAddTime(context("D")));
        assertEquals(3, bill().getInt("addtime"));
        assertEquals(1, bill().getInt("addtimecount"));

        quote(S1, "1", new Date());
        assertFalse(SrcVieFacade.vieAddTime(context("D")), "4 minutes left: outside the 2-minute window");
        assertEquals(1, bill().getInt("addtimecount"));

        // The end is now 5 + 3 = 8 minutes after opening, and the bid opened 7 minutes ago. That
        // leaves 1 minute, so time is added again: addtime 6, count 2.
        pass(3 * MINUTE);
        assertTrue(SrcVieFacade.vieAddTime(context("D")));
        assertEquals(6, bill().getInt("addtime"));

        // The bid opened 10 minutes ago and ends at 11, so a fresh quote falls in the window
        // again, but the count has reached its cap of 2.
        pass(3 * MINUTE);
        quote(S2, "1", new Date());
        PdsVieContext refused = context("D");
        assertFalse(SrcVieFacade.vieAddTime(refused));
        assertEquals("本轮累计补计时次数(2) ≥ 每轮最多补计时次数(2)，不能再补计时。", refused.getMessage());
        assertEquals(6, bill().getInt("addtime"));

        // Delay by hand is expected to add 3 more minutes (6 to 9) even though the add-time cap is
        // reached.
        PdsVieContext delay = context("F");
        delay.setDelayTime(3);
        SrcVieFacade.vieHandle(delay);
        assertEquals(9, bill().getInt("addtime"));
    }

    @Test
    void pauseThenRestartBidsAgainFromNewOpenTime() {
        seed(MINUTE);
        Date opened = bill().getDate("opendate");
        SrcVieFacade.vieHandle(context("A"));
        DynamicObject paused = bill();
        assertEquals("C", paused.getString("bidstatus"));
        assertEquals("C", paused.getDynamicObjectCollection("turnsentry").get(0).getString("turnsbidstatus"));
        Date pausedAt = paused.getDate("pausestarttime");
        assertNotNull(pausedAt);

        SrcVieFacade.vieHandle(context("E"));
        DynamicObject bidding = bill();
        assertEquals("B", bidding.getString("bidstatus"));
        // Restart is expected to keep the bill's own open date and to restamp only the round row's
        // turnsopendate.
        assertEquals(opened, bidding.getDate("opendate"));
        DynamicObject turnsRow = bidding.getDynamicObjectCollection("turnsentry").get(0);
        assertEquals("B", turnsRow.getString("turnsbidstatus"));
        assertFalse(turnsRow.getDate("turnsopendate").before(pausedAt));
        for (DynamicObject quoteBill : BusinessDataServiceHelper.load("tnd_quotebill", "billstatus,bizstatus,vieturns",
                new QFilter("project", "=", projectId).toArray())) {
            // Seed saved billstatus "C" and bizstatus "B"; after the restart the quote bills are
            // expected to hold "B" and "C".
            assertEquals("B", quoteBill.getString("billstatus"));
            assertEquals("C", quoteBill.getString("bizstatus"));
        }
    }

    @Test
    void finishByHandNeedsAuthorityThenSavesAndCalculates() {
        seed(MINUTE);
        // The stub keeps one shared RequestContext, so this user stays current until it is set
        // back to USER below.
        RequestContext.get().setCurrUserId(2002L);
        PdsVieContext stranger = context("B");
        SrcVieFacade.vieHandle(stranger);
        assertFalse(stranger.isAuthority());
        assertEquals("您不是该项目的创建人或项目成员，不能操作该竞价。", stranger.getMessage());
        assertEquals("B", bill().getString("bidstatus"));

        RequestContext.get().setCurrUserId(USER);
        PdsVieContext owner = context("B");
        assertEquals(Set.of(S1, S2), SrcVieFacade.getVieSupplierIds(owner));
        assertEquals(Set.of(S1, S2), SrcVieFacade.getQuoteSupplierIds(owner));
        SrcVieFacade.vieHandle(owner);
        assertFinished();
        // This takes the first row found for S2 and throws if the query returns none.
        assertEquals(1, BusinessDataServiceHelper.load("src_purlistf7", "rank,supplier",
                new QFilter("supplier", "=", S2).toArray())[0].getInt("rank"));
        assertEquals("竞价处理已成功。", view.getMessages().get(0));

        // A context built without a view or data is expected to fail with a "nothing to save"
        // message.
        PdsVieContext empty = new PdsVieContext();
        SrcVieFacade.saveFinishData(empty);
        assertFalse(empty.isSucced());
        assertEquals("没有需要保存的数据。", empty.getMessage());
    }

    @Test
    void daemonFinishesBidWhenTimeRunsOut() {
        // Only 1 second of the 5 minutes remains. The daemon is expected to end the bid within 10
        // seconds; assertTimeoutPreemptively stops the run when that limit passes.
        seed(5 * MINUTE - 1000);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SrcVieFactory.getSrcVieCDByTimeOutDaemon()
                .process(SrcVieFactory.createVieContext(view)));
        assertFinished();
    }

    /**
     * A finished bid shows "D" on both the bill and its round row, and "1" in every quote bill's
     * isfinish field. The project's openstatus moves from the seeded "A" to "B".
     */
    private void assertFinished() {
        DynamicObject bill = bill();
        assertEquals("D", bill.getString("bidstatus"));
        assertEquals("D", bill.getDynamicObjectCollection("turnsentry").get(0).getString("turnsbidstatus"));
        for (DynamicObject quoteBill : BusinessDataServiceHelper.load("tnd_quotebill", "isfinish",
                new QFilter("project", "=", projectId).toArray())) {
            assertEquals("1", quoteBill.getString("isfinish"));
        }
        assertEquals("B", load("src_project", projectId).getString("openstatus"));
    }
}
