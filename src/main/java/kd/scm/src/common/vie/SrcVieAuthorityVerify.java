/*
 * Decides whether the current user may operate the project's competitive bid. The creator of the
 * src_project record passes first. Failing that, a holder of src_compete bill permission on the
 * project passes. Anyone else has the context's authority cleared and gets a message. The method
 * only ever clears authority and never grants it.
 */
package kd.scm.src.common.vie;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.src.common.util.SrcProjectMemberUtil;

/**
 * Only the project's creator or one of its members may operate the bid; anyone else loses the
 * authority, with a message.
 */
public class SrcVieAuthorityVerify implements ISrcVieAuthorityVerify {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		QFilter qfilter = new QFilter("id", QCP.equals, context.getProjectId());
		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "creator.id", qfilter.toArray());
		// A project record that cannot be found falls through to the permission check instead of
		// failing.
		if (projectObj != null && projectObj.getLong("creator.id") == RequestContext.get().getCurrUserId()) return;
		if (SrcProjectMemberUtil.hasBillPermission("src_compete", context.getProjectId())) return;
		context.setAuthority(false);
		context.setMessage(ResManager.loadKDString("您不是该项目的创建人或项目成员，不能操作该竞价。",
				"SrcVieAuthorityVerify_0", "scm-src-common"));
	}
}
