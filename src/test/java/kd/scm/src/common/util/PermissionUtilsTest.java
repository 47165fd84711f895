/*
 * Tests SrcBidCompTplUtil's bill-list filter and PermissionUtils against stored records. bill
 * stores a src_bidpublish record whose defaults pass the filter, and its arguments override one
 * field at a time so each case shows which value hides it. listed runs the filter and returns the
 * matching ids sorted. memberProject makes a project created by another user with USER as a
 * member, plus a component bill with the same id, so that only membership links USER to it.
 */
package kd.scm.src.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.StoreTestBase;

/** Who sees a component's bills (list filter) and which permission item a user holds on a project. */
class PermissionUtilsTest extends StoreTestBase {

    private static final String APP = "0DUM2+6E41IA";
    private static final String COMP = "src_bidpublish";
    /**
     * A user other than USER, used as creator where USER's own authorship must not count.
     */
    private static final long OTHER = 2002L;

    /** A project of the org with the current user as member, and its component bill (same id). */
    private static DynamicObject memberProject(Object org) {
        DynamicObject project = record("src_project", "org", org, "creator", OTHER);
        row(project, "memberentity", "member", USER);
        save(project);
        // The component bill reuses the project's id and is created by OTHER, so only USER's
        // membership can make it visible.
        bill("id", project.getPkValue(), "creator", OTHER);
        return load("src_project", project.getPkValue());
    }

    /** A component bill that the list shows unless the values given change that. */
    private static long bill(Object... values) {
        // Defaults are bizstatus B, a bill no, a bid name and USER as creator, which together keep
        // the bill in the list.
        DynamicObject bill = record(COMP, "bizstatus", "B", "billno", "N1", "bidname", "x", "creator", USER);
        return save(fill(bill, values)).getLong("id");
    }

    private static List<Long> listed() {
        // Sorted so the comparison does not depend on the order the query returns rows in.
        return QueryServiceHelper.query(COMP, "id", SrcBidCompTplUtil.getBillListFilter(COMP).toArray())
                .stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void billListShowsOwnAndMemberBillsOnlyWithBidderAuthority() {
        // Traced: own and member are listed; others is hidden while bidder authority is on;
        // withFlow stays listed with an empty bid name because it has a flow; bizstatus A or
        // empty, an empty bill no, or an empty bid name without a flow hide the rest.
        long own = bill();
        long member = memberProject(0L).getLong("id");
        long others = bill("creator", OTHER);
        long withFlow = bill("bidname", "", "srctype", 77L);
        bill("bizstatus", "A");
        bill("bizstatus", "");
        bill("billno", "");
        bill("bidname", "");

        // no parameter counts as on
        assertEquals(Arrays.asList(own, member, withFlow), listed());
        DynamicObject param = saved("scm_appparam", "app", APP, "key", "isbidderauth", "value", true);
        assertEquals(Arrays.asList(own, member, withFlow), listed());
        // With the parameter set to false, bills created by others appear as well.
        save(fill(param, "value", false));
        assertEquals(Arrays.asList(own, member, others, withFlow), listed());
    }

    @Test
    void permissionIsTheFirstItemHeldOnTheProjectsOrg() {
        long org = saved("bos_org", "number", "O1").getLong("id");
        long otherOrg = saved("bos_org", "number", "O2").getLong("id");
        DynamicObject project = memberProject(org);
        String edit = "4715a0df000000ac";
        String view = "47150e89000000ac";
        // With no grants at all the result is null.
        assertNull(PermissionUtils.hasPermission(COMP, project));

        // A grant on another org does not count; view held on the project's org is returned.
        saved("perm_grant", "user", USER, "org", otherOrg, "app", APP, "entity", COMP, "permitem", edit);
        saved("perm_grant", "user", USER, "org", org, "app", APP, "entity", COMP, "permitem", view);
        assertEquals(view, PermissionUtils.hasPermission(COMP, project));
        // Once edit is also held on that org, edit is returned instead of view.
        saved("perm_grant", "user", USER, "org", org, "app", APP, "entity", COMP, "permitem", edit);
        assertEquals(edit, PermissionUtils.hasPermission(COMP, project));

        // a bill the user neither created nor is a member of gives nothing
        DynamicObject stranger = saved("src_project", "org", org, "creator", OTHER);
        bill("id", stranger.getPkValue(), "creator", OTHER);
        // Holding grants on the org is not enough when the user neither created the bill nor is a
        // member.
        assertNull(PermissionUtils.hasPermission(COMP, load("src_project", stranger.getPkValue())));

        // hasSpecificPerm checks only user, app, entity and item, so USER passes on the strength
        // of the grants above and OTHER does not.
        assertTrue(PermissionUtils.hasSpecificPerm(USER, APP, COMP, view));
        assertFalse(PermissionUtils.hasSpecificPerm(OTHER, APP, COMP, view));
        DynamicObject item = saved("perm_permitem", "number", "QXX0001");
        // The item's id is returned as a string for a known number, and an empty string for an
        // unknown one.
        assertEquals(item.getString("id"), PermissionUtils.getPermItemId("QXX0001"));
        assertEquals("", PermissionUtils.getPermItemId("QXX0002"));
    }
}
