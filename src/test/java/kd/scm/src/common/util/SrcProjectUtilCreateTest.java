/*
 * Exercises SrcProjectUtil against a seeded store: a project is created for a source type and
 * flow, then initialised so that its main and sub flow rows, template component rows and extension
 * objects mirror the flow configuration. seedFlow fills the node fields that the first test later
 * compares with the project's rows, so it must run before those checks. Further tests cover the
 * default open status per source type and extension objects once the ext-node app parameter is on.
 * Read-only state queries on projects and their flow rows are also checked.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.StoreTestBase;

class SrcProjectUtilCreateTest extends StoreTestBase {

    /**
     * Set by seedFlow and read afterwards to check that the project's flow rows reference these
     * same node records; null in tests that never call seedFlow.
     */
    private DynamicObject node1;
    private DynamicObject node2;
    private DynamicObject subNode;

    /** Source type INPUT_PRICE and its default flow: node1 (template of 2 components, a sub node with a 1-component template), node2. */
    private long seedFlow() {
        DynamicObject type = saved("pds_sourcetype", "number", "INPUT_PRICE");
        node1 = saved("pds_biznode", "number", "PROJECT", "name", "Project");
        node2 = saved("pds_biznode", "number", "NOTIFY", "name", "Publish");
        subNode = saved("pds_biznode", "number", "INVITE", "name", "Invite");
        // Enabled and marked default for the type, which is why the end of the first test expects
        // a flow id of 0 to resolve to this flow; isneedinvite true is expected to surface on the
        // project as "1".
        DynamicObject flow = record("pds_flowconfig", "number", "F1", "enable", "1", "isdefault", true,
                "sourcetype", type, "managetype", "1", "isneedinvite", true);
        // The main node's two-component template plus its sub node's one-component template give
        // the three tplentry rows expected later, main template first.
        DynamicObject main = row(flow, "entrynode", "biznode", node1, "template", template("src_projectpackage", "src_purlistcomptpl"),
                "isflowchart", true, "bizobject", "src_project_b", "extobject", "src_project_b", "nodename", "Project");
        row(main, "subentrynode", "subbiznode", subNode, "subtemplate", template("src_supplier_invite"), "subisaudit", true,
                "subbizobject", "src_project_c", "subextobject", "src_project_c", "subnodename", "Invite");
        row(flow, "entrynode", "biznode", node2, "bizobject", "src_bidpublish", "extobject", "src_project_d", "nodename", "Publish");
        return (Long) save(flow).getPkValue();
    }

    /**
     * Builds a template with one compentry row per key, in argument order, each pointing at a
     * fresh pds_component whose number equals the key, so a test can read the key back as
     * tmp_component.number.
     */
    private static DynamicObject template(String... compKeys) {
        DynamicObject tpl = record("pds_tplconfig", "name", "T");
        for (String key : compKeys) {
            row(tpl, "compentry", "bizobject", key, "component", saved("pds_component", "number", key));
        }
        return save(tpl);
    }

    /**
     * Creation only assigns the bill; the flow rows, templates and extension rows asserted later
     * appear after initProjectById, so the two calls must stay in this order.
     */
    private static long createAndInit(long flowId) {
        long id = SrcProjectUtil.createNewBillId("src_project", "INPUT_PRICE", flowId);
        SrcProjectUtil.initProjectById(id);
        return id;
    }

    @Test
    void createsAndInitialisesProjectFromFlow() {
        long flowId = seedFlow();
        long id = createAndInit(flowId);

        DynamicObject project = load("src_project", id);
        // The bill number is expected to begin with the upper-cased entity key and a dash, e.g.
        // SRC_PROJECT-.
        assertTrue(project.getString("billno").startsWith("SRC_PROJECT-"));
        assertEquals("A", project.getString("billstatus"));
        assertEquals("B", project.getString("bizstatus"));
        assertEquals(1, project.getInt("version"));
        assertEquals("C", project.getString("openstatus"));
        // srctype holds the flow configuration's id, not the source type's.
        assertEquals(flowId, project.getLong("srctype.id"));
        assertEquals("1", project.getString("isneedinvite"));
        DynamicObjectCollection flowRows = project.getDynamicObjectCollection("entrymainflow");
        assertEquals(List.of("Project", "Publish"), flowRows.stream().map(r -> r.getString("nodename")).collect(Collectors.toList()));
        assertEquals(node1.getPkValue(), flowRows.get(0).getLong("biznode.id"));
        // seq is one-based: the second main row, Publish, carries 2.
        assertEquals(2, flowRows.get(1).getInt("seq"));
        DynamicObjectCollection subRows = flowRows.get(0).getDynamicObjectCollection("entrysubflow");
        assertEquals(1, subRows.size());
        assertEquals(subNode.getPkValue(), subRows.get(0).getLong("subbiznode.id"));
        assertEquals("src_project_c", subRows.get(0).getString("subbizobject"));
        assertEquals(0, flowRows.get(1).getDynamicObjectCollection("entrysubflow").size());
        // Main template components come first, in their template order, then the sub node's
        // component.
        assertEquals(List.of("src_projectpackage", "src_purlistcomptpl", "src_supplier_invite"),
                project.getDynamicObjectCollection("tplentry").stream().map(r -> r.getString("tmp_bizobject")).collect(Collectors.toList()));
        assertEquals("src_purlistcomptpl", project.getDynamicObjectCollection("tplentry").get(1).getString("tmp_component.number"));
        // Each extension object shares the project's id and holds exactly one entryentity row
        // whose id is also the project id.
        for (String ext : SrcProjectUtil.getAllExtObjs()) {
            DynamicObjectCollection rows = load(ext, id).getDynamicObjectCollection("entryentity");
            assertEquals(1, rows.size(), ext);
            assertEquals(id, rows.get(0).getPkValue(), ext);
        }
        // With no isenableextnode parameter seeded this extension bill is not created; the
        // ext-node test shows it appearing once the parameter is set.
        assertNull(load("src_bidbillcomptpl_ext", id));

        // A flow id of 0 still yields the type's default flow, and the new bill's bidname is the
        // empty string rather than null.
        long second = SrcProjectUtil.createNewBillId("src_project", "INPUT_PRICE", 0L);
        assertNotEquals(id, second);
        assertEquals("", load("src_project", second).getString("bidname"));
        assertEquals(flowId, load("src_project", second).getLong("srctype.id"));
    }

    @Test
    void openStatusFollowsSourceType() {
        DynamicObject bill = record("src_project", "openstatus", "X");
        // A null source type leaves the existing value; the known types map INPUT_PRICE to C,
        // NET_PUR to B and CONFIRM_PRICE to A.
        SrcProjectUtil.setDefaultOpenStatus(bill, null);
        assertEquals("X", bill.getString("openstatus"));
        SrcProjectUtil.setDefaultOpenStatus(bill, "INPUT_PRICE");
        assertEquals("C", bill.getString("openstatus"));
        SrcProjectUtil.setDefaultOpenStatus(bill, "NET_PUR");
        assertEquals("B", bill.getString("openstatus"));
        SrcProjectUtil.setDefaultOpenStatus(bill, "CONFIRM_PRICE");
        assertEquals("A", bill.getString("openstatus"));
    }

    @Test
    void extObjectsAreCreatedOnceWithExtNodesOn() {
        // Turns the ext-node parameter on for the app identified by this key; the key is matched
        // as given.
        saved("scm_appparam", "app", "0DUM2+6E41IA", "key", "isenableextnode", "value", true);
        long id = createAndInit(seedFlow());
        DynamicObject project = load("src_project", id);
        // Called again after createAndInit; each extension object still having a single row shows
        // that repeated creation and initialisation add no duplicates.
        SrcProjectUtil.createExtObj(project);
        SrcProjectUtil.initAllExtObjs(project);

        DynamicObject ext = load("src_bidbillcomptpl_ext", id);
        assertEquals("A", ext.getString("billstatus"));
        assertEquals("B", ext.getString("bizstatus"));
        assertEquals(project.getString("billno"), ext.getString("billno"));
        for (String name : List.of("src_project_a", "src_project_t", "src_project_ext_a", "src_project_ext_z")) {
            DynamicObjectCollection rows = load(name, id).getDynamicObjectCollection("entryentity");
            assertEquals(1, rows.size(), name);
            assertEquals(id, rows.get(0).getPkValue(), name);
        }
    }

    @Test
    void stateQueries() {
        // bizstatus D counts as ended and C does not.
        DynamicObject ended = saved("src_project", "bizstatus", "D");
        DynamicObject running = saved("src_project", "bizstatus", "C");
        assertTrue(SrcProjectUtil.isEnded(ended));
        assertFalse(SrcProjectUtil.isEnded(running));

        DynamicObject quick = saved("pds_flowclass", "number", "C011401");
        // A source class whose number is C011401 marks quick purchase; a project with no source
        // class is not one.
        assertTrue(SrcProjectUtil.isQuickPur(record("src_project", "sourceclass", quick.getPkValue())));
        assertFalse(SrcProjectUtil.isQuickPur(record("src_project")));

        // With no src_bidopen_open record for the project, business opening is reported; once a
        // record exists whose only entry row has isbizopen false, it is not. parentid is stored as
        // a string.
        assertTrue(SrcProjectUtil.hasBizOpen(ended.getPkValue()));
        DynamicObject open = saved("src_bidopen_open", "parentid", String.valueOf(ended.getPkValue()), "entitykey", "src_bidopen_open");
        row(open, "entryentity", "isbizopen", false);
        save(open);
        assertFalse(SrcProjectUtil.hasBizOpen(ended.getPkValue()));

        // The DEMAND node is saved with this fixed id; rows under it follow a different status
        // rule in the check below.
        DynamicObject demand = saved("pds_biznode", "id", 778748079732982784L, "number", "DEMAND");
        DynamicObject[] n = new DynamicObject[7];
        for (int i = 0; i < n.length; i++) {
            n[i] = saved("pds_biznode", "number", "N" + i);
        }
        DynamicObject project = record("src_project");
        DynamicObject demandRow = row(project, "entrymainflow", "biznode", demand, "flowbizstatus", "B");
        row(demandRow, "entrysubflow", "subbiznode", n[5], "subflowbizstatus", "A");
        row(demandRow, "entrysubflow", "subbiznode", n[6], "subflowbizstatus", "B");
        DynamicObject handled = row(project, "entrymainflow", "biznode", n[0], "flowbizstatus", "C");
        row(handled, "entrysubflow", "subbiznode", n[1], "subflowbizstatus", "C");
        row(handled, "entrysubflow", "subbiznode", n[2], "subflowbizstatus", "B");
        DynamicObject processing = row(project, "entrymainflow", "biznode", n[3], "flowbizstatus", "B");
        row(processing, "entrysubflow", "subbiznode", n[4], "subflowbizstatus", "C");
        // Results list each main row before its sub rows, in entry order. Outside the DEMAND row
        // only status C counts (n0, n1 and n4 in; n2 and n3 out), and sub rows are checked even
        // when their main row is not taken (n4). Under DEMAND, status B counts (demand itself and
        // n6) while A does not (n5).
        assertEquals(List.of(demand.getPkValue(), n[6].getPkValue(), n[0].getPkValue(), n[1].getPkValue(), n[4].getPkValue()),
                SrcProjectUtil.getHandledBizNodes(project).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
