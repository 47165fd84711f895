// Replacement of the sibling module kd.scm.pds.common: runs extension plugins. A handler is
// registered as a "pds_extplugin" record {number, classname, group (a "pds_extplugingroup" record
// with a number), enable, order}. The module's own registrations are read from the resource
// "pds_extplugin.txt" and put into the store on first use (the records not already there).
package kd.scm.pds.common.extplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ExtPluginFactory {

    private static final String REGISTRATIONS = "pds_extplugin.txt";
    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    /** Id of a record the resource put into the store; when it is gone, the store is a new one. */
    private static long loadedMarkerId;

    private ExtPluginFactory() {
    }

    /** The factory, with the module's registrations in the store. */
    public static ExtPluginFactory getInstance() {
        loadRegistrations();
        return INSTANCE;
    }

    /**
     * Runs, in their order, the enabled handlers registered under the number. The flag is passed
     * on by every caller; no caller shows a use for it, and the same handlers run either way.
     */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean isDefault) {
        executeExtplugin(number, context, isDefault, null);
    }

    /** As above; where no handler is registered under the number, the default class runs. */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean isDefault,
            String defaultClassName) {
        List<String> classNames = getInstance().getHandlerClassNames(number);
        if (classNames.isEmpty() && defaultClassName != null) {
            classNames.add(defaultClassName);
        }
        for (String className : classNames) {
            ((IExtPluginHandler) newInstance(className)).process(context);
        }
    }

    /** A new instance of the first enabled handler registered under the number, or null. */
    public Object getExtPluginInstance(String number) {
        List<String> classNames = getHandlerClassNames(number);
        return classNames.isEmpty() ? null : newInstance(classNames.get(0));
    }

    private List<String> getHandlerClassNames(String number) {
        QFilter filter = new QFilter("number", "=", number).and("enable", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_extplugin", "classname", filter.toArray(), "order");
        List<String> classNames = new ArrayList<>(rows.size());
        rows.forEach(row -> classNames.add(row.getString("classname")));
        return classNames;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("extension plugin " + className + " cannot be created: " + e);
        }
    }

    /**
     * Puts each registration of the resource into the store, unless a record with its number and
     * class is there. Done once per store: while the first of these records exists, nothing is read.
     */
    private static synchronized void loadRegistrations() {
        if (loadedMarkerId != 0L && QueryServiceHelper.exists("pds_extplugin", loadedMarkerId)) {
            return;
        }
        long firstId = 0L;
        for (String[] fields : readRegistrations()) {
            QFilter filter = new QFilter("number", "=", fields[0]).and("classname", "=", fields[1]);
            DynamicObject registration = QueryServiceHelper.queryOne("pds_extplugin", "id", filter.toArray());
            if (registration == null) {
                registration = BusinessDataServiceHelper.newDynamicObject("pds_extplugin");
                registration.set("number", fields[0]);
                registration.set("classname", fields[1]);
                if (!fields[2].isEmpty()) {
                    registration.set("group", getGroup(fields[2]));
                }
                registration.set("order", Integer.parseInt(fields[3]));
                registration.set("enable", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[] {registration});
            }
            if (firstId == 0L) {
                firstId = registration.getLong("id");
            }
        }
        loadedMarkerId = firstId;
    }

    /** The group with the number, created when missing. */
    private static DynamicObject getGroup(String number) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle("pds_extplugingroup", "id,number",
                new QFilter("number", "=", number).toArray());
        if (group == null) {
            group = BusinessDataServiceHelper.newDynamicObject("pds_extplugingroup");
            group.set("number", number);
            SaveServiceHelper.save(new DynamicObject[] {group});
        }
        return group;
    }

    /** The lines "number;class;group;order" of the resource; blank lines and "#" lines are skipped. */
    private static List<String[]> readRegistrations() {
        List<String[]> registrations = new ArrayList<>();
        try (InputStream in = ExtPluginFactory.class.getClassLoader().getResourceAsStream(REGISTRATIONS)) {
            if (in == null) {
                return registrations;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                String[] fields = text.split(";", -1);
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i].trim();
                }
                registrations.add(fields);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return registrations;
    }
}
