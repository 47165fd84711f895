// Replacement of the sibling module kd.scm.pds.common: filters, and whether an extension plugin
// applies to a project. A "pds_extplugin" registration may hold "sourcetype" and "sourceflow": the
// numbers (comma-separated) of the source types and of the sourcing flows it is limited to; blank
// means no limit.
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public final class ExtFilterUtils {

    private ExtFilterUtils() {
    }

    /** field = value; a blank value also matches an unset field. */
    public static QFilter getStringFilter(String field, String value) {
        return new QFilter(field, "=", value);
    }

    /** The multi-basedata field holds the basedata id. */
    public static QFilter getMultiBaseDataFilter(String field, long id) {
        return new QFilter(field + ".fbasedataid", "=", id);
    }

    /**
     * Whether the plugin registered under the number (as the class, when one is named) applies to
     * the context's project: its source type and flow must be among those a registration is
     * limited to. With no registration, or one without limits, it applies. The project is the
     * context's project object, or else the src_project records of its handle ids.
     */
    public static boolean isMatchSourceTypeAndSourceFlow(ExtPluginContext context, String className, String pluginNumber) {
        ExtPluginFactory.getInstance(); // puts the module's registrations into the store
        QFilter filter = new QFilter("number", "=", pluginNumber).and("enable", "=", true);
        if (className != null) {
            filter.and("classname", "=", className);
        }
        DynamicObject[] registrations = BusinessDataServiceHelper.load("pds_extplugin", "sourcetype,sourceflow", filter.toArray());
        if (registrations.length == 0) {
            return true;
        }
        List<DynamicObject> projects = getProjects(context);
        for (DynamicObject registration : registrations) {
            String sourceTypes = registration.getString("sourcetype");
            String sourceFlows = registration.getString("sourceflow");
            if (StringUtils.isBlank(sourceTypes) && StringUtils.isBlank(sourceFlows)) {
                return true;
            }
            for (DynamicObject project : projects) {
                if (isListed(sourceTypes, project.getString("sourcetype.number"))
                        && isListed(sourceFlows, project.getString("srctype.number"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<DynamicObject> getProjects(ExtPluginContext context) {
        List<DynamicObject> projects = new ArrayList<>();
        if (context.getProjectObj() != null) {
            projects.add(context.getProjectObj());
        } else if (!context.getHandleIds().isEmpty()) {
            QFilter filter = new QFilter("id", "in", context.getHandleIds());
            projects.addAll(Arrays.asList(BusinessDataServiceHelper.load("src_project", "sourcetype,srctype", filter.toArray())));
        }
        return projects;
    }

    /** Whether the number is in the comma-separated list; a blank list holds every number. */
    private static boolean isListed(String numbers, String number) {
        if (StringUtils.isBlank(numbers)) {
            return true;
        }
        for (String listed : numbers.split(",")) {
            if (listed.trim().equals(number)) {
                return true;
            }
        }
        return false;
    }
}
