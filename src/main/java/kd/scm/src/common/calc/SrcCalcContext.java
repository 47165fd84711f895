package kd.scm.src.common.calc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * The data of one synthetic calculation: the project (inherited project object), the sum type
 * ("1" by project, "2" by package, "3" by purchase-list row) and every assessment row being
 * ranked. It is an extension-plugin context, so the rank handlers run as registered plugins.
 */
public class SrcCalcContext extends ExtPluginContext {

    /**
     * Not checked here. rank treats any value other than "2" or "3" as project-wide.
     */
    private String sumType;
    /**
     * SrcCalcHelper sets this to the same rows it saves, so handlers' changes to these rows are
     * saved. That list comes from Arrays.asList, so it is fixed-size: rows can be changed but not
     * added or removed.
     */
    private List<DynamicObject> allAssessList = new ArrayList<>();

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public List<DynamicObject> getAllAssessList() {
        return allAssessList;
    }

    public void setAllAssessList(List<DynamicObject> allAssessList) {
        this.allAssessList = allAssessList;
    }
}
