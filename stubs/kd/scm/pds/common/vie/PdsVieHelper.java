// Replacement of the sibling module kd.scm.pds.common: remaining bid time and the shared bidding cache.
package kd.scm.pds.common.vie;

import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;

public class PdsVieHelper {

	private PdsVieHelper() {
	}

	/**
	 * The shared cache of the bidding screens: ranks under "projectId|purlistId", and the
	 * initialisation flag of each project.
	 */
	public static DistributeSessionlessCache getInstance() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RequestContext.get().getTenantId() + "_src");
	}

	/**
	 * Milliseconds left of the bid: the end is the open date plus duration and added time (both in
	 * minutes) plus the time spent paused (pausetime, ms); while paused, the time since the pause
	 * began (pausestarttime) counts as paused too, so the value stays still. Zero or less once time
	 * is up; zero for a bill that was never opened.
	 */
	public static long getRestOfTime(PdsVieContext context) {
		DynamicObject vieBillObj = context.getVieBillObj();
		if (vieBillObj == null || vieBillObj.getDate("opendate") == null) return 0L;
		long now = TimeServiceHelper.now().getTime();
		long end = vieBillObj.getDate("opendate").getTime()
				+ (vieBillObj.getLong("duration") + vieBillObj.getLong("addtime")) * 60 * 1000
				+ vieBillObj.getLong("pausetime");
		Date pauseStartTime = vieBillObj.getDate("pausestarttime");
		if (SrcVieStatusEnums.PAUSED.getValue().equals(vieBillObj.getString("bidstatus")) && pauseStartTime != null) {
			end += now - pauseStartTime.getTime();
		}
		return end - now;
	}

	/** Whether the project's ranks may be (re)built in the cache: until the flag is set to "0". */
	public static boolean isInitializeRedisCache(PdsVieContext context) {
		return !"0".equals(getInstance().get(initKey(context)));
	}

	/** Sets the project's initialisation flag: "0" once built, "1" to allow a new build. */
	public static void allowInitializeRedisCache(PdsVieContext context, String flag) {
		getInstance().put(initKey(context), flag);
	}

	private static String initKey(PdsVieContext context) {
		return context.getProjectId() + "|init";
	}
}
