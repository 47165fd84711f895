/*
 * Stores a small sourcing setup and builds one project from it. A price-inquiry source type, three
 * business nodes and three templates are saved first, so the flow can reference them. The flow has
 * two main nodes, and the first holds an invite sub node. The project is then created and set up
 * from the stored flow, reloaded, and its main-flow rows, sub-flow rows and template rows are
 * printed. The steps must run in this order: each save comes before the id it produces is used.
 */
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * Plays the host's part: sets the current user, puts a sourcing flow with two nodes (the first with
 * a sub node) and their templates into the store, then creates a project from the flow through the
 * module's entry points and prints it.
 */
public class HostExample {

    public static void main(String[] args) {
        // Set before anything is stored, so any step of this run that reads the request's current
        // user gets 1001.
        RequestContext.get().setCurrUserId(1001L);

        DynamicObject sourceType = save(record("pds_sourcetype", "number", "INPUT_PRICE", "name", "Price inquiry"));
        DynamicObject projectNode = save(record("pds_biznode", "number", "PROJECT", "name", "Project"));
        DynamicObject publishNode = save(record("pds_biznode", "number", "NOTIFY", "name", "Publish"));
        DynamicObject subNode = save(record("pds_biznode", "number", "INVITE", "name", "Invite"));
        DynamicObject projectTpl = save(template("Project template", "src_projectpackage", "src_purlistcomptpl"));
        DynamicObject inviteTpl = save(template("Invite template", "src_supplier_invite"));
        DynamicObject publishTpl = save(template("Publish template", "src_bidpublish_info"));

        // Built but not saved yet; its entry rows are added first, so one save at the end stores
        // them with it.
        DynamicObject flow = record("pds_flowconfig", "number", "FLOW-1", "name", "Inquiry flow",
                "enable", "1", "isdefault", true, "sourcetype", sourceType, "managetype", "1");
        DynamicObject first = flow.getDynamicObjectCollection("entrynode").addNew();
        fill(first, "biznode", projectNode, "template", projectTpl, "isflowchart", true,
                "bizobject", "src_project_b", "extobject", "src_project_b", "nodename", "Project");
        // The sub node row hangs under the first main node, not under the flow.
        fill(first.getDynamicObjectCollection("subentrynode").addNew(), "subbiznode", subNode, "subtemplate", inviteTpl,
                "subisaudit", true, "subisflowchart", true, "subbizobject", "src_project_c",
                "subextobject", "src_project_c", "subnodename", "Invite suppliers");
        fill(flow.getDynamicObjectCollection("entrynode").addNew(), "biznode", publishNode, "template", publishTpl,
                "isflowchart", true, "bizobject", "src_bidpublish", "extobject", "src_project_d", "nodename", "Publish");
        save(flow);

        // Needs the flow's pk, so it must follow the save above. The source type number matches
        // the record saved at the start.
        long projectId = SrcProjectUtil.createNewBillId("src_project", "INPUT_PRICE", (Long) flow.getPkValue());
        SrcProjectUtil.initProjectById(projectId);

        // Reloaded from the store, so the printout shows what the two calls saved, not objects
        // held here.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        System.out.println("project " + project.getPkValue() + " bill no " + project.getString("billno")
                + ", bill status " + project.getString("billstatus") + ", business status " + project.getString("bizstatus")
                + ", open status " + project.getString("openstatus"));
        for (DynamicObject row : project.getDynamicObjectCollection("entrymainflow")) {
            System.out.println("  node " + row.getString("seq") + ": " + row.getString("nodename") + " -> " + row.getString("bizobject"));
            for (DynamicObject sub : row.getDynamicObjectCollection("entrysubflow")) {
                System.out.println("    sub node: " + sub.getString("subnodename") + " -> " + sub.getString("subbizobject"));
            }
        }
        DynamicObjectCollection tplRows = project.getDynamicObjectCollection("tplentry");
        for (DynamicObject row : tplRows) {
            // Reads the template's name through the row's reference.
            System.out.println("  template row: " + row.getString("tmp_template.name") + " / " + row.getString("tmp_bizobject"));
        }
    }

    /**
     * Gives one compentry row per component key; with no keys the template has no rows.
     */
    private static DynamicObject template(String name, String... components) {
        DynamicObject tpl = record("pds_tplconfig", "name", name);
        for (String component : components) {
            fill(tpl.getDynamicObjectCollection("compentry").addNew(), "bizobject", component);
        }
        return tpl;
    }

    private static DynamicObject record(String entity, Object... values) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /**
     * Takes values as name, value pairs. An odd count fails on the last missing value, and a
     * non-String name fails the cast. Returns obj so calls can be nested.
     */
    private static DynamicObject fill(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the object it was given, so a save can be nested where the record is used as a
     * reference.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
