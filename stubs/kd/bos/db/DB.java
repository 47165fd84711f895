// Stand-in for the host platform (kd.bos): runs SQL on the in-memory store. It knows the one form the
// module uses, "update <table> set <col> = ? where <col> = ?", where table T_X_Y is entity x_y, fid is
// a record's id, fentryid the id of its "entryentity" rows and f<name> the property <name>.
package kd.bos.db;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class DB {

    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*\\?\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("statement not supported: " + sql);
        }
        String entity = m.group(1).toLowerCase(Locale.ROOT).replaceFirst("^t_", "");
        String setColumn = m.group(2).toLowerCase(Locale.ROOT);
        String whereColumn = m.group(3).toLowerCase(Locale.ROOT);
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            for (DynamicObject obj : MemoryStore.loadAll(entity)) {
                List<DynamicObject> targets = "fentryid".equals(whereColumn) || "fentryid".equals(setColumn)
                        ? obj.getDynamicObjectCollection("entryentity") : List.of(obj);
                boolean changed = false;
                for (DynamicObject target : targets) {
                    DynamicObject owner = "fid".equals(whereColumn) ? obj : target;
                    if (String.valueOf(read(owner, whereColumn)).equals(String.valueOf(p[1]))) {
                        target.set(property(setColumn), p[0]);
                        changed = true;
                        counts[i]++;
                    }
                }
                if (changed) {
                    MemoryStore.save(obj);
                }
            }
        }
        return counts;
    }

    private static Object read(DynamicObject obj, String column) {
        return obj.get(property(column));
    }

    private static String property(String column) {
        if ("fid".equals(column) || "fentryid".equals(column)) {
            return "id";
        }
        return column.startsWith("f") ? column.substring(1) : column;
    }
}
