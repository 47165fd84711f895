// Replacement of the sibling module kd.scm.pds.common: reading a bill's sourcing flow.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PdsFlowConfigUtils {

    private PdsFlowConfigUtils() {
    }

    /**
     * The bill's flow rows in flow order: each "entrymainflow" row followed by its "entrysubflow"
     * rows. The rows are the bill's own, so changes to them change the bill.
     */
    public static List<DynamicObject> getPlainNode(DynamicObject node) {
        List<DynamicObject> plainNodes = new ArrayList<>();
        for (DynamicObject mainRow : node.getDynamicObjectCollection("entrymainflow")) {
            plainNodes.add(mainRow);
            plainNodes.addAll(mainRow.getDynamicObjectCollection("entrysubflow"));
        }
        return plainNodes;
    }

    /**
     * Whether the project's flow (the pds_flowconfig its "srctype" names) holds a node, main
     * (entrynode.biznode) or sub (entrynode.subentrynode.subbiznode), whose number is {@code nodeNumber}.
     */
    public static boolean existsSpecificNode(DynamicObject project, String nodeNumber) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(project.getLong("srctype.id"), "pds_flowconfig");
        if (flow == null) {
            return false;
        }
        for (DynamicObject nodeRow : flow.getDynamicObjectCollection("entrynode")) {
            if (nodeNumber.equals(nodeRow.getString("biznode.number"))) {
                return true;
            }
            for (DynamicObject subNodeRow : nodeRow.getDynamicObjectCollection("subentrynode")) {
                if (nodeNumber.equals(subNodeRow.getString("subbiznode.number"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
