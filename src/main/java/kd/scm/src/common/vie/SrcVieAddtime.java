/*
 * Extends a running auction's countdown when the newest quote lands inside the closing window and
 * the per-round extension limit is not yet reached. process reads the window, extension length and
 * counters from the auction bill held by the context. It gets the newest quote time from the
 * database and compares it with the stored one. When the quote is newer and close enough to the
 * end, saveLastQuoteDate updates and saves the bill, and the context's add-time flag tells the
 * caller an extension happened.
 */
package kd.scm.src.common.vie;

import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieAddtime implements ISrcVieAddtime {
	
	private static final long serialVersionUID = 1L;

	@Override
	/*每次进行补充报价最大时间的内存比对 和数据库比对重新赋值运行时信息*/
	public void process(PdsVieContext context) {
		DynamicObject vieBillObj = context.getVieBillObj();
		if(vieBillObj == null) return;
		long lastTime = vieBillObj.getLong("lasttime");
		long delayTime = vieBillObj.getLong("delaytime");
		// A zero window or zero extension length turns the feature off for this bill.
		if(lastTime == 0 || delayTime == 0) return;
		int addtimeNum = vieBillObj.getInt("addtimenum");
        int addtimeCount = vieBillObj.getInt("addtimecount");
        // An addtimenum of 0 or less means no cap on extensions per round.
        if(addtimeNum > 0 && addtimeCount >= addtimeNum) {
        	context.setMessage(String.format(ResManager.loadKDString("本轮累计补计时次数(%1$s) ≥ 每轮最多补计时次数(%2$s)，不能再补计时。",
        			"SrcVieAddtime_0", "scm-src-common"),addtimeCount,addtimeNum));
        	return;
        }
        long addTime = vieBillObj.getLong("addtime");
		Date lastQuoteDate = vieBillObj.getDate("lastquotedate");
		Date newQuoteDate = getNewQuoteDate(context,lastQuoteDate);
		if(null == newQuoteDate) return;
		// Only a quote newer than the one already recorded can trigger an extension, so the same
		// quote never extends the clock twice.
		if(lastQuoteDate == null || newQuoteDate.after(lastQuoteDate)) {
			context.setTimeoutTimes(PdsVieHelper.getRestOfTime(context));
			// Time left measured from the quote's moment, less a one-second margin. With 240000 ms
			// left now and a quote 10000 ms old, this gives 240000 + 10000 - 1000 = 249000 ms.
			long remainTime = TimeServiceHelper.now().getTime() + context.getTimeoutTimes() - newQuoteDate.getTime() - 1000;
			// lasttime is in minutes; with lasttime = 5 the limit is 300000 ms, so the 249000 ms
			// above triggers an extension.
			if(remainTime < lastTime * 60 * 1000) {
				 if(saveLastQuoteDate(vieBillObj,addTime,delayTime,newQuoteDate)) context.setAddTime(Boolean.TRUE);
			}
		}
	}
	
	protected Date getNewQuoteDate(PdsVieContext context,Date lastQuoteDate){
		Date newQuote = null;
		// Only scheme "1" reads quotes from the database; for other schemes this returns null and
		// process stops.
		if(context.getVieTechScheme().equals("1")) {
			newQuote = getLastQuoteFromDB(context);
		}
		return newQuote;
	}
	
	/**
	 * Adds one extension length to the running total, counts the extension and records the quote
	 * that caused it. Returns true when the save call returns a non-empty result.
	 */
	protected Boolean saveLastQuoteDate(DynamicObject vieBillObj,long addTime,long delayTime,Date newQuoteDate) {
		vieBillObj.set("addtime", addTime + delayTime);
		vieBillObj.set("addtimecount", vieBillObj.getInt("addtimecount") + 1);
		vieBillObj.set("lastquotedate", newQuoteDate);
		Object[] result = SaveServiceHelper.save( new DynamicObject[] { vieBillObj });
		return null != result && result.length > 0;
	}
	
	protected Date getLastQuoteFromDB(PdsVieContext context) {
		QFilter qfilter = new QFilter("project", QCP.equals,context.getProjectId());
		qfilter.and("turns",QCP.equals,context.getTurns())
		.and("vieturns",QCP.equals,context.getVieturns());
		// Sorting by quotedate descending with a limit of 1 returns just the newest detail row for
		// this project, turn and auction round.
		DynamicObjectCollection lastQuotes = QueryServiceHelper.query(
				"src_vie_detailf7",
				"bidcount,quotedate", 
				qfilter.toArray(), 
				"quotedate desc", 
				1);
		if(lastQuotes != null && lastQuotes.size() > 0) {
			return lastQuotes.get(0).getDate("quotedate");
		}
		return null;
	}
	
	public DistributeSessionlessCache getCache(){
        // Each tenant gets its own cache, named by the tenant id plus "_src".
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RequestContext.get().getTenantId() + "_src");
    }
}
