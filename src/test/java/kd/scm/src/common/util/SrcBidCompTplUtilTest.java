/*
 * Drives SrcBidCompTplUtil through a five-row sourcing flow the way the host's save, audit and
 * unaudit handlers would. It checks the node statuses, the extension entries and the current node
 * after each step. The setup builds the flow configuration, creates the project from it and runs
 * the host's first save. operate then plays one audit or unaudit on a component bill, which shares
 * the project's id, so every step reads and writes rows under the same id. statuses and ext read
 * the state back as short letter strings, so the assertions compare status codes, and a separate
 * test sorts projects by the bill objects in their flows.
 */
package kd.scm.src.common.util;

import static kd.scm.pds.common.util.PdsFlowConfigUtils.getPlainNode;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.src.common.StoreTestBase;

/**
 * A project whose flow is Project(b) -> Invite(c)[Confirm(d) without audit, Reply(e) with audit] -> Publish(f);
 * each node's component bill and extension object share the project's row.
 */
class SrcBidCompTplUtilTest extends StoreTestBase {

    /**
     * Id that the ended node is saved under; after the last audit the bill's current node is
     * expected to be this record, whose name is Ended.
     */
    private static final long END_NODE = 1291998834741779456L;
    private long projectId;
    private DynamicObject tpl;

    @BeforeEach
    void createProject() {
        // The project is created below with source type INPUT_PRICE, so a source type of that
        // number has to exist first.
        saved("pds_sourcetype", "number", "INPUT_PRICE");
        tpl = saved("pds_tplconfig", "name", "T");
        // Saved with a fixed id rather than a generated one, so the test can compare
        // currentnode_id against END_NODE.
        save(record("pds_biznode", "id", END_NODE, "name", "Ended"));
        // Enabled default flow: its entrynode rows are main nodes and the two subentrynode rows
        // hang under Invite, so getPlainNode gives Project, Invite, Confirm, Reply, Publish.
        DynamicObject flow = record("pds_flowconfig", "number", "F", "enable", "1", "isdefault", true);
        row(flow, "entrynode", "biznode", node("PROJECT"), "template", tpl, "isflowchart", true,
                "bizobject", "src_project_b", "extobject", "src_project_b", "nodename", "Project");
        DynamicObject invite = row(flow, "entrynode", "biznode", node("INVITE"), "isflowchart", true,
                "bizobject", "src_project_c", "extobject", "src_project_c");
        // Confirm has subisaudit false; the later tests use it as the sub node the flow steps
        // over.
        row(invite, "subentrynode", "subbiznode", node("CONFIRM"), "subisaudit", false, "subisflowchart", true,
                "subbizobject", "src_project_d", "subextobject", "src_project_d", "subnodename", "Confirm");
        // Reply carries the template and needs audit; after setup its extension entry is expected
        // to hold the template id.
        row(invite, "subentrynode", "subbiznode", node("REPLY"), "subtemplate", tpl, "subisaudit", true,
                "subisflowchart", true, "subbizobject", "src_project_e", "subextobject", "src_project_e", "subnodename", "Reply");
        row(flow, "entrynode", "biznode", node("NOTIFY"), "isflowchart", true,
                "bizobject", "src_project_f", "extobject", "src_project_f", "nodename", "Publish");
        save(flow);
        // The returned id is the one the project and every node bill of this flow are loaded by.
        projectId = SrcProjectUtil.createNewBillId("src_project", "INPUT_PRICE", (Long) flow.getPkValue());
        SrcProjectUtil.initProjectById(projectId);

        // the host's project save, with the first node started
        DynamicObject project = load("src_project", projectId);
        // Extension entries are written before the first row is set to B; updateCurrentNode then
        // reads that B row, which gives currentnodename Project.
        extEntries(project);
        SrcBidCompTplUtil.updateNodeStatus(project, getPlainNode(project).get(0), "B");
        SrcBidCompTplUtil.updateCurrentNode(project);
        save(project);
    }

    /** The host's project save: one extension entry per flow row. */
    private static void extEntries(DynamicObject project) {
        List<DynamicObject> rows = getPlainNode(project);
        for (int i = 0; i < rows.size(); i++) {
            // The row index is passed with each row; a second pass over the same project is
            // expected to keep statuses already set, as handledNodesKeepTheirStatus checks.
            SrcBidCompTplUtil.createOrUpdateExtObjEntry(project, rows.get(i), i);
        }
    }

    /**
     * Saves a new business node on each call, so every flow row has its own node record; Invite's
     * row has no nodename, which is why currentnodename reads INVITE node for it.
     */
    private static DynamicObject node(String number) {
        return saved("pds_biznode", "number", number, "name", number + " node");
    }

    /** The host's audit (or unaudit) of the component bill of the entity; the bill is saved. */
    private DynamicObject operate(String entity, String operate) {
        // Component bills share the project's id, so projectId loads the bill of any node.
        DynamicObject bill = load(entity, projectId);
        // The current row is changed first; on audit the next node is then started with B, and
        // only after both is the current node recomputed, so currentnodename moves on. An unaudit
        // starts no next node.
        SrcBidCompTplUtil.updateCurrFlowEntryNode(bill, operate);
        if ("audit".equals(operate)) {
            SrcBidCompTplUtil.updateNextNode(bill, "B");
        }
        SrcBidCompTplUtil.updateCurrentNode(bill);
        return save(bill);
    }

    /**
     * Appends flowbizstatus and subflowbizstatus of every row in flow order, and an empty status
     * adds nothing, so after the first audit CBBB reads Project C, Invite B, Confirm B, Reply B,
     * with Publish not yet set.
     */
    private String statuses() {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : getPlainNode(load("src_project", projectId))) {
            sb.append(row.getString("flowbizstatus")).append(row.getString("subflowbizstatus"));
        }
        return sb.toString();
    }

    private DynamicObject extEntry(String entity) {
        return load(entity, projectId).getDynamicObjectCollection("entryentity").get(0);
    }

    /** bizstatus and billstatus of the extension object's entry */
    private String ext(String entity) {
        // Two letters, e.g. BA for the Project entry right after setup and AA for Reply's entry,
        // which the flow has not reached yet.
        return extEntry(entity).getString("bizstatus") + extEntry(entity).getString("billstatus");
    }

    private String bizObject(DynamicObject row) {
        // A main row sets only bizobject and a sub row only subbizobject, so the concatenation
        // yields the one key; a null row gives null.
        return row == null ? null : row.getString("bizobject") + row.getString("subbizobject");
    }

    @Test
    void walksTheFlowFromFirstNodeToEnded() {
        assertEquals("B", statuses());
        assertEquals("BA", ext("src_project_b"));
        assertEquals("AA", ext("src_project_e"));
        // Rows configured with a template get its id in their extension entry; rows without one
        // are not checked.
        assertEquals(tpl.getPkValue(), extEntry("src_project_b").get("template_id"));
        assertEquals(tpl.getPkValue(), extEntry("src_project_e").get("template_id"));
        assertEquals("Project", load("src_project", projectId).getString("currentnodename"));

        // Auditing Project turns its row C and starts Invite and both its sub nodes with B,
        // Confirm included although it needs no audit.
        DynamicObject bill = operate("src_project_b", "audit");
        assertEquals("CBBB", statuses());
        assertEquals("BABABA", ext("src_project_c") + ext("src_project_d") + ext("src_project_e"));
        assertEquals("INVITE node", load("src_project", projectId).getString("currentnodename"));
        // From the Project bill, getCurrNextNodeNo gives the number of the node after it.
        assertEquals("INVITE", SrcBidCompTplUtil.getCurrNextNodeNo(bill));
        assertFalse(SrcBidCompTplUtil.isProjectEnded(bill));

        // the main node is audited, its audited sub node is not: the flow stays
        operate("src_project_c", "audit");
        // Invite turns C but Reply, the sub node that needs audit, is still B, so Reply becomes
        // the current node.
        assertEquals("CCBB", statuses());
        assertEquals("Reply", load("src_project", projectId).getString("currentnodename"));

        bill = operate("src_project_e", "audit");
        // Reply turns C and Publish is started with B; Confirm stays B because nothing audits it.
        assertEquals("CCBCB", statuses());
        assertEquals("Publish", load("src_project", projectId).getString("currentnodename"));
        assertEquals("BA", ext("src_project_f"));
        assertFalse(SrcBidCompTplUtil.isProjectEnded(bill));

        bill = operate("src_project_f", "audit");
        assertEquals("CCBCC", statuses());
        // Auditing the last row moves the bill's current node to the END_NODE record, which
        // isProjectEnded then reports as ended.
        assertEquals(END_NODE, bill.getLong("currentnode_id"));
        assertEquals("Ended", load("src_project", projectId).getString("currentnodename"));
        assertTrue(SrcBidCompTplUtil.isProjectEnded(load("src_project", projectId)));
    }

    @Test
    void subNodeWithoutAuditIsSteppedOver() {
        operate("src_project_b", "audit");
        operate("src_project_c", "audit");
        DynamicObject invite = load("src_project_c", projectId);
        DynamicObject confirm = load("src_project_d", projectId);
        DynamicObject reply = load("src_project_e", projectId);
        // From Invite the next node skips Confirm, which needs no audit, and lands on Reply.
        assertEquals("src_project_e", bizObject(SrcBidCompTplUtil.getCurrNextNode(invite)));
        assertEquals("REPLY", SrcBidCompTplUtil.getCurrNextNodeNo(invite));
        assertEquals("src_project_f", bizObject(SrcBidCompTplUtil.getCurrNextNode(reply)));
        // With false, getNextNode gives the next row in flow order; the one-argument form from
        // Confirm goes on to Publish instead.
        assertEquals("src_project_e", bizObject(SrcBidCompTplUtil.getNextNode(confirm, false)));
        assertEquals("src_project_f", bizObject(SrcBidCompTplUtil.getNextNode(reply, false)));
        assertEquals("src_project_f", bizObject(SrcBidCompTplUtil.getNextNode(confirm)));
        // With true, getCurrNode of a sub node's bill gives its main row, Invite.
        assertEquals("src_project_c", bizObject(SrcBidCompTplUtil.getCurrNode(confirm, true)));
        assertFalse(SrcBidCompTplUtil.isNeedAudit(confirm));
        assertTrue(SrcBidCompTplUtil.isNeedAudit(reply));
        // the confirm node is processing too, but only audited sub nodes count
        assertEquals("src_project_e", bizObject(SrcBidCompTplUtil.getProcessingNode(invite)));
        assertEquals("src_project_c", bizObject(SrcBidCompTplUtil.getParentNode(confirm, false)));
        // After the Project and Invite audits, Reply is still B, so it is Publish's unhandled
        // parent.
        assertEquals("src_project_e", bizObject(SrcBidCompTplUtil.getUnHandledParentNode(load("src_project_f", projectId))));
        // Reply's handled parent is expected to be Project, not Invite, its own main row.
        assertEquals("src_project_b", bizObject(SrcBidCompTplUtil.getHandledParentNode(reply)));
        assertEquals("src_project_c", bizObject(SrcBidCompTplUtil.getHandledChildrenNode(load("src_project_b", projectId))));
        // flow order of getPlainNode, read backwards
        assertEquals(Arrays.asList("src_project_e", "src_project_d", "src_project_c", "src_project_b"),
                SrcBidCompTplUtil.getProcessingOrHandledBizObjs(invite));
        // isExtObj is false while Confirm's row names its own bill as extension object and true
        // once it names another; only the loaded bill is changed, nothing is saved.
        assertFalse(SrcBidCompTplUtil.isExtObj(confirm));
        confirm.getDynamicObjectCollection("entrymainflow").get(1).getDynamicObjectCollection("entrysubflow").get(0)
                .set("subextobject", "src_project_ext_a");
        assertTrue(SrcBidCompTplUtil.isExtObj(confirm));
    }

    @Test
    void unauditReopensTheNodeAndTheHandledParentIsTheMainNode() {
        // The four rows that need audit are audited, which ends the project before Reply is
        // unaudited.
        for (String entity : new String[] {"src_project_b", "src_project_c", "src_project_e", "src_project_f"}) {
            operate(entity, "audit");
        }
        DynamicObject reply = operate("src_project_e", "unaudit");
        // Unaudit sets Reply back to B, while Publish keeps C.
        assertEquals("CCBBC", statuses());
        DynamicObject replyRow = reply.getDynamicObjectCollection("entrymainflow").get(1).getDynamicObjectCollection("entrysubflow").get(1);
        assertEquals("A", replyRow.getString("subflowbillstatus"));
        assertEquals("Reply", load("src_project", projectId).getString("currentnodename"));
        DynamicObject publish = load("src_project_f", projectId);
        assertEquals("src_project_e", bizObject(SrcBidCompTplUtil.getUnHandledParentNode(publish)));
        // the confirm node needs no audit; the handled main node before it counts
        assertEquals("src_project_c", bizObject(SrcBidCompTplUtil.getHandledParentNode(publish)));
    }

    @Test
    void handledNodesKeepTheirStatus() {
        DynamicObject bill = operate("src_project_b", "audit");
        DynamicObject invite = load("src_project_c", projectId);
        // The Invite entry is set to handled by hand, so the second pass can be checked not to
        // overwrite it.
        fill(invite.getDynamicObjectCollection("entryentity").get(0), "bizstatus", "C", "billstatus", "C");
        save(invite);
        // a second project save keeps processing and handled nodes and the audited bill status
        extEntries(load("src_project", projectId));
        // Project stays BA, Invite keeps CC, Confirm stays BA and Publish stays AA.
        assertEquals("BA CC BA AA", ext("src_project_b") + " " + ext("src_project_c") + " " + ext("src_project_d") + " " + ext("src_project_f"));
        // D is expected to reach the three rows after Invite, giving CBDDD; Publish's extension
        // entry follows with DA and records USER from StoreTestBase as creator.
        SrcBidCompTplUtil.updateAllChildrenNodes(bill, "D");
        save(bill);
        assertEquals("CBDDD", statuses());
        assertEquals("DA", ext("src_project_f"));
        assertEquals(USER, extEntry("src_project_f").getLong("creator_id"));
    }

    @Test
    void splitsProjectsByTheirBillNodes() {
        // Projects of this source class are expected to need no tender bill even with both bill
        // nodes in their flow.
        DynamicObject noBills = saved("pds_sourceclass", "number", "C011402");
        DynamicObject both = project(null, "tnd_quotebill", "tnd_tenderbill");
        DynamicObject quote = project(null, "tnd_quotebill");
        DynamicObject tender = project(null, "tnd_tenderbill");
        DynamicObject neither = project(null, "src_project_b");
        DynamicObject excluded = project(noBills, "tnd_quotebill", "tnd_tenderbill");
        DynamicObject published = project(null, "src_bidpublish", "tnd_quotebill");
        // Only the project with a src_bidpublish node is dropped from the auto-publish set; the
        // rest keep their input order.
        DynamicObject[] auto = SrcBidCompTplUtil.getAutoPublishObjs(new DynamicObject[] {both, quote, tender, neither, excluded, published});
        assertArrayEquals(new DynamicObject[] {both, quote, tender, neither, excluded}, auto);
        // getAllCreateObjs wants both tnd_quotebill and tnd_tenderbill nodes and leaves out the
        // excluded source class.
        assertArrayEquals(new DynamicObject[] {both}, SrcBidCompTplUtil.getAllCreateObjs(auto));
        assertArrayEquals(new DynamicObject[] {quote}, SrcBidCompTplUtil.getOnlyCreateQuoObjs(auto));
        assertArrayEquals(new DynamicObject[] {tender}, SrcBidCompTplUtil.getOnlyCreateTenderObjs(auto));
        assertFalse(SrcBidCompTplUtil.isNeedCreateTndBill(excluded));
    }

    /** A saved project whose flow has a main node for the first bill object and sub nodes for the others. */
    private static DynamicObject project(DynamicObject sourceClass, String main, String... subs) {
        // Reloaded after saving, so the util reads the flow rows as stored.
        DynamicObject project = record("src_project", "sourceclass", sourceClass);
        DynamicObject mainRow = row(project, "entrymainflow", "bizobject", main);
        for (String sub : subs) {
            // Sub rows set only subbizobject, matching what bizObject reads.
            row(mainRow, "entrysubflow", "subbizobject", sub);
        }
        return load("src_project", save(project).getPkValue());
    }
}
