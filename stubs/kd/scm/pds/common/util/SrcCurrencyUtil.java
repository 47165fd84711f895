// Replacement of the sibling module kd.scm.pds.common: currencies of an organisation.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SrcCurrencyUtil {

    private SrcCurrencyUtil() {
    }

    /** The id of the org's base currency (bos_org.basecurrency, a bd_currency), 0 when it has none. */
    public static long getBaseCurrIdByOrg(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "basecurrency", new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("basecurrency");
    }
}
