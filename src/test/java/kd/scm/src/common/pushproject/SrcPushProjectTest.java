/*
 * Tests the push-to-project plug-in chain, which runs the numbers in CHAIN in order over one
 * ExtPluginContext: project creation, purchase-row write-back, and the tips for apply and demand
 * bills. seedFlows gives each test an org O with its own enabled flow and a shared default flow.
 * context stores the bill link and the operation result that the chain reads from the context. The
 * tests cover pushing from an apply bill, pushing from a demand, a failed earlier step, a missing
 * flow, and the tip messages.
 */
package kd.scm.src.common.pushproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PlainFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.StoreTestBase;

class SrcPushProjectTest extends StoreTestBase {

    /**
     * Creation runs first because the write-back and tip steps read the project it puts in the
     * context.
     */
    private static final List<String> CHAIN = List.of("SrcPushProjectCreate", "SrcPushPurlistWriteBack",
            "SrcApplyToProjectAfterTips", "SrcDemandToProjectAfterTips");

    private long org;
    private long flow;
    private DynamicObject node;
    private DynamicObject sharedFlow;
    private PlainFormView view;

    /** Org O with its own flow (DIRECT_PUR, one node with a template) and a shared default flow. */
    @BeforeEach
    void seedFlows() {
        org = saved("bos_org", "name", "O").getLong("id");
        node = saved("pds_biznode", "number", "PROJECT", "name", "Project");
        DynamicObject type = saved("pds_sourcetype", "number", "DIRECT_PUR");
        DynamicObject tpl = record("pds_tplconfig", "name", "T");
        row(tpl, "compentry", "bizobject", "src_purlistcomptpl", "component", saved("pds_component", "number", "src_purlistcomptpl"));
        save(tpl);
        // Bound to org O with one node and a template; a project pushed for O is expected to take
        // this flow over the shared default.
        DynamicObject own = record("pds_flowconfig", "number", "F2", "enable", "1", "org", org, "sourcetype", type,
                "sourceclass", saved("pds_sourceclass", "number", "SC"), "managetype", "1");
        row(own, "entrynode", "biznode", node, "template", tpl, "bizobject", "src_project_b", "nodename", "Project");
        flow = save(own).getLong("id");
        // Default flow with no org; one test disables it so that a new org has no flow at all.
        sharedFlow = saved("pds_flowconfig", "number", "F1", "enable", "1", "isdefault", true, "sourcetype", type, "managetype", "2");
        // Has no model; it records the operations invoked and the forms shown, which the tests
        // inspect.
        view = new PlainFormView("src_apply", null);
    }

    /** A push target of src_project linked to the source bill, and the context the push runs the chain with. */
    private ExtPluginContext context(String entity, long billId, DynamicObject target, String sourceBill,
            String operateKey, DynamicObject... rows) {
        // The target needs its id before the bill link is saved, since the link names it as
        // tbillid.
        target.set("id", MemoryStore.nextId());
        saved("botp_billlink", "sbillentity", entity, "sbillid", billId, "tbillentity", "src_project", "tbillid", target.getLong("id"));
        OperationResult result = new OperationResult();
        // The source bill id is listed among the operation's successful pk ids.
        result.getSuccessPkIds().add(billId);
        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setEntityId(entity);
        ctx.setTargetObjs(new DynamicObject[] {target});
        ctx.setSourceBill(sourceBill);
        ctx.setRows(rows);
        ctx.setAfterDoOperationEventArgs(new AfterDoOperationEventArgs(operateKey, result));
        ctx.setView(view);
        return ctx;
    }

    private static void push(ExtPluginContext ctx) {
        // Each step runs with false as the last argument; exceptions still propagate, as the
        // no-flow case expects.
        CHAIN.forEach(number -> ExtPluginFactory.executeExtplugin(number, ctx, false));
    }

    private DynamicObject apply(String isproject) {
        return saved("src_apply", "billno", "A1", "isproject", isproject);
    }

    @Test
    void pushApplyCreatesProjectAndWritesBackRows() {
        DynamicObject apply = apply("2");
        DynamicObject d1 = saved("src_detail", "billid", apply, "qty", 5);
        DynamicObject d2 = saved("src_detail", "billid", apply, "qty", 3);
        DynamicObject bizType = saved("bd_biztype", "number", "BT");
        // The target carries name, org and biztype; d1 and d2 are reloaded rows with qty 5 and 3.
        ExtPluginContext ctx = context("src_apply", apply.getLong("id"),
                record("src_project", "bidname", "Pumps", "org", org, "biztype", bizType), "src_detail", "audit",
                load("src_detail", d1.getPkValue()), load("src_detail", d2.getPkValue()));
        // With messages on, the chain also puts a result message in paramMap, refreshes the view
        // and opens the project form.
        ctx.setShowMessage(true);
        push(ctx);

        assertTrue(ctx.isSucced());
        DynamicObject project = load("src_project", ctx.getProjectObj().getPkValue());
        String billNo = project.getString("billno");
        assertTrue(billNo.startsWith("SRC_PROJECT-"));
        assertEquals("Pumps", project.getString("bidname"));
        assertEquals(org, project.getLong("org.id"));
        // Flow, source type, source class, manage type, template and node name all come from org
        // O's own flow F2.
        assertEquals(flow, project.getLong("srctype.id"));
        assertEquals("DIRECT_PUR", project.getString("sourcetype.number"));
        assertEquals("SC", project.getString("sourceclass.number"));
        assertEquals("1", project.getString("managetype"));
        assertEquals("B", project.getString("openstatus"));
        assertEquals(bizType.getLong("id"), project.getLong("biztype.id"));
        assertEquals("T", project.getString("template.name"));
        assertEquals(apply.getLong("id"), project.getLong("srcapply.id"));
        assertEquals("A", project.getString("billstatus"));
        assertEquals("B", project.getString("bizstatus"));
        assertEquals(node.getLong("id"), project.getLong("currentnode.id"));
        assertEquals("Project", project.getString("currentnodename"));
        assertEquals("Project", project.getDynamicObjectCollection("entrymainflow").get(0).getString("nodename"));
        assertEquals("src_purlistcomptpl", project.getDynamicObjectCollection("tplentry").get(0).getString("tmp_bizobject"));
        // Each apply row gets the project id, demandstatus B, and demandqty equal to its qty (5
        // and 3).
        for (DynamicObject d : List.of(d1, d2)) {
            DynamicObject row = load("src_detail", d.getPkValue());
            assertEquals(project.getLong("id"), row.getLong("project.id"));
            assertEquals("B", row.getString("demandstatus"));
            assertEquals(row.getInt("qty"), row.getInt("demandqty"));
        }
        // objMap2 maps the target project id back to the source apply bill.
        assertEquals(apply.getLong("id"), ctx.getObjMap2().get(ctx.getTargetObjs()[0].getLong("id")).getLong("id"));
        // Both messages end with the new project's bill no.
        assertEquals("已生成寻源项目，寻源项目编号：" + billNo, ctx.getParamMap().get("resultmessage"));
        assertEquals("已自动下推项目启动，寻源项目编号：" + billNo,
                ctx.getAfterDoOperationEventArgs().getOperationResult().getMessage());
        // Only a refresh is invoked, and a single form of src_project opened on the new project's
        // id is shown.
        assertEquals(List.of("refresh"), view.getInvokedOperations());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("src_project", shown.getFormId());
        assertEquals(project.getLong("id"), ((Number) shown.getPkId()).longValue());
    }

    @Test
    void pushDemandLinksDemandAndSceneAndMarksSourceRows() {
        // The target carries no org, yet the project ends up in O; this grant of USER on O for
        // src_project is the only seeded link between them.
        saved("perm_grant", "user", USER, "org", org, "entity", "src_project");
        DynamicObject demand = saved("src_demand", "billno", "DM1", "isproject", "2");
        DynamicObject scene = saved("src_demandscene", "scenestatus", "A");
        // detail belongs to an apply with isproject "0" and other to one with isproject "1"; only
        // detail receives the project id.
        DynamicObject detail = saved("src_detail", "billid", apply("0"), "qty", 4);
        DynamicObject other = saved("src_detail", "billid", apply("1"), "qty", 2);
        DynamicObject r1 = saved("src_demandf7two", "scene", scene, "reqsource11", "1", "srcentryid", detail.getLong("id"));
        DynamicObject r2 = saved("src_demandf7two", "scene", scene, "reqsource11", "1", "srcentryid", other.getLong("id"));
        ExtPluginContext ctx = context("src_demand", demand.getLong("id"), record("src_project", "bidname", "D", "scene", scene),
                "src_demandf7two", "submit", r1, r2);
        push(ctx);

        DynamicObject project = load("src_project", ctx.getProjectObj().getPkValue());
        assertEquals(org, project.getLong("org.id"));
        assertEquals(demand.getLong("id"), project.getLong("source.id"));
        assertEquals(scene.getLong("id"), project.getLong("scene.id"));
        assertEquals(0L, project.getLong("srcapply.id"));
        long projectId = project.getLong("id");
        assertEquals(projectId, load("src_demandf7two", r1.getPkValue()).getLong("project.id"));
        // Demand rows keep an empty demandstatus, unlike apply rows, which are set to B.
        assertEquals("", load("src_demandf7two", r1.getPkValue()).getString("demandstatus"));
        DynamicObject sceneNow = load("src_demandscene", scene.getPkValue());
        // The scene moves from status A to B and records the project's bill no and id.
        assertEquals("B", sceneNow.getString("scenestatus"));
        assertEquals(project.getString("billno"), sceneNow.getString("projectno"));
        assertEquals(projectId, sceneNow.getLong("project.id"));
        assertEquals(projectId, load("src_detail", detail.getPkValue()).getLong("project.id"));
        assertEquals(0L, load("src_detail", other.getPkValue()).getLong("project.id"));
        assertEquals("已自动下推项目启动，寻源项目编号：" + project.getString("billno"),
                ctx.getAfterDoOperationEventArgs().getOperationResult().getMessage());
        // Show-message was left off, so no refresh and no form appear.
        assertTrue(view.getInvokedOperations().isEmpty());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void noProjectWithoutFlowOrAfterFailedStep() {
        DynamicObject apply = apply("2");
        DynamicObject d1 = saved("src_detail", "billid", apply, "qty", 5);
        ExtPluginContext failed = context("src_apply", apply.getLong("id"), record("src_project", "org", org), "src_detail",
                "audit", load("src_detail", d1.getPkValue()));
        // With the success flag already false, the chain creates no project, links no row and sets
        // no message.
        failed.setSucced(false);
        push(failed);
        assertNull(failed.getProjectObj());
        assertEquals(0L, load("src_detail", d1.getPkValue()).getLong("project.id"));
        assertNull(failed.getAfterDoOperationEventArgs().getOperationResult().getMessage());

        // Disabling the shared flow leaves the new org O2 with no flow, so the push throws
        // KDBizException.
        save(fill(sharedFlow, "enable", "0"));
        long otherOrg = saved("bos_org", "name", "O2").getLong("id");
        ExtPluginContext noFlow = context("src_apply", apply.getLong("id"), record("src_project", "org", otherOrg),
                "src_detail", "audit");
        assertThrows(KDBizException.class, () -> push(noFlow));
        // Neither push stored any project.
        assertTrue(MemoryStore.loadAll("src_project").isEmpty());
    }

    @Test
    void tipsFollowOperationModeAndShowSwitch() {
        DynamicObject apply = apply("1");
        // Two projects already linked to the apply bill through srcapply.
        saved("src_project", "billno", "P1", "srcapply", apply);
        saved("src_project", "billno", "P2", "srcapply", apply);
        ExtPluginContext audit = context("src_apply", apply.getLong("id"), record("src_project"), "src_detail", "audit");
        ExtPluginFactory.executeExtplugin("SrcApplyToProjectAfterTips", audit, false);
        // For audit without show-message no tip is set.
        assertNull(audit.getAfterDoOperationEventArgs().getOperationResult().getMessage());

        ExtPluginContext submit = context("src_apply", apply.getLong("id"), record("src_project"), "src_detail", "submit");
        submit.setShowMessage(true);
        ExtPluginFactory.executeExtplugin("SrcApplyToProjectAfterTips", submit, false);
        // On submit with show-message the tip lists both bill numbers joined by a comma, and a
        // list form of src_project is shown instead of a single bill.
        assertEquals("已自动下推项目启动，寻源项目编号：P1,P2", submit.getAfterDoOperationEventArgs().getOperationResult().getMessage());
        assertTrue(view.getShownForms().get(0) instanceof ListShowParameter);
        assertEquals("src_project", view.getShownForms().get(0).getFormId());
    }
}
