// Replacement of the sibling module kd.scm.pds.common: exchange-rate tables of an organisation.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SrcExchangeRateUtils {

    private SrcExchangeRateUtils() {
    }

    /** The id of the exchange-rate table the org uses (bos_org.exratetable, a bd_exratetable), 0 when none. */
    public static long getRateTableIdByOrg(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable", new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("exratetable");
    }
}
