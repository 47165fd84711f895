/*
 * Static entry points for the auction lifecycle. Each step fetches its handler list from
 * SrcVieFactory and runs the handlers in order on one PdsVieContext. The handlers talk back
 * through the context's authority, verify, success and add-time flags, its message and its
 * finish-data map. vieHandle checks authority and then routes an operator action to pause, finish,
 * add-time, restart or delay. vieFinish runs the finish handlers, which gather objects through
 * setFinishData, and then saves them in one transaction. The static setters near the end change
 * loaded bills in memory and add them to lists the caller passes in; they do not save anything.
 */
package kd.scm.src.common.vie;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.SrcCalcHelper;

public class SrcVieFacade {
	
	/*竞价初始化 执行一次*/
	public static void initRedisCache(PdsVieContext context) {
		// The cache only applies to schemes "2" and "3". Setting the flag to "0" after loading
		// stops later calls from loading it again.
		if((context.getVieTechScheme().equals("2") || context.getVieTechScheme().equals("3")) 
				&& PdsVieHelper.isInitializeRedisCache(context)) {
			initSupRankPriceMap(context);
			SrcVieFactory.getSrcRedisUpdateFromDB().getData(context).handleData(context).updateRedis(context);
			PdsVieHelper.allowInitializeRedisCache(context,"0");
		}
	}
	
	public static void initSupRankPriceMap(PdsVieContext context) {
		QFilter qfilter = new QFilter("project", QCP.equals,context.getProjectId());
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"src_vie_detailf7", 
				"purlist.id", 
				qfilter.toArray());
		Set<Long> purlistIdSet = rows.stream().map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
		for(Long purlistId : purlistIdSet) {
			String key = String.valueOf(context.getProjectId()) + '|' + String.valueOf(purlistId);
			PdsVieHelper.getInstance().remove(key);
		}
	}
	
	/*竞价启动或者重新启动触发 执行一次*/
	public static void initVieDynamic(PdsVieContext context) {
		List<ISrcVieInitDynamic> srcVieInitDynamics = SrcVieFactory.getSrcVieInitDynamics();
		for(ISrcVieInitDynamic srcVieInitDynamic : srcVieInitDynamics) {
			srcVieInitDynamic.process(context);
		}
	}
	
	/*竞价启动或者重新启动触发 执行一次*/
	public static void initVieStatic(PdsVieContext context) {
		List<ISrcVieInitStatic> srcVieInitStatics = SrcVieFactory.getSrcVieInitStatics();
		for(ISrcVieInitStatic srcVieInitStatic : srcVieInitStatics) {
			srcVieInitStatic.process(context);
		}
	}
	
	/*根据倒计时刷新参数重复触发*/
	public static void refreshByCountDown(IFormView view) {
		PdsVieContext context = SrcVieFactory.createVieContext(view);
		List<ISrcVieCDByRefresh> handlers = SrcVieFactory.getSrcVieCDByRefresh();
		for(ISrcVieCDByRefresh handler : handlers) {
			handler.process(context);
		}
	}
	
	/*根据超时时间限制时重复触发*/
	public static void refreshByTimeOut(IFormView view) {
		// The timeout handler runs on the caller's thread. The daemon implementation loops until
		// bidding ends.
		SrcVieFactory.getSrcVieCDByTimeOut().process(SrcVieFactory.createVieContext(view)); 
	}
	
	/*根据不同报价触发比对*/
	public static void refreshRank(PdsVieContext context) {
		if(context.getVieTechScheme().equals("1")) {
			SrcVieFactory.getSrcQuoteRefreshFromDB().getData(context).handleData(context).refreshData(context);
		}
	}
	
	/*完成保存 重复触发*/
	public static void saveFinishData(PdsVieContext context){
		Map<String, DynamicObject[]> finishData = context.getFinishData();
		// With nothing collected, the context is marked failed and no transaction is opened.
		if (finishData == null || finishData.size() == 0) {
			context.setSucced(Boolean.FALSE);
			context.setMessage(ResManager.loadKDString("没有需要保存的数据。","SrcVieFacade_0", "scm-src-common"));
			return;
		}
        // All entity groups are saved in one transaction. The first failure marks the context
        // failed, rolls everything back and rethrows with the stack trace as the message.
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<String, DynamicObject[]> entry : finishData.entrySet()) {
                    SaveServiceHelper.save((entry.getValue()));
                }
            } catch (Exception e) {
                context.setSucced(Boolean.FALSE);
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }
	
	/*设置完成对象 重复调用*/
	public static void setFinishData(PdsVieContext context, String key, DynamicObject[] dataObjs) {
		Map<String, DynamicObject[]> finishData = context.getFinishData();
		// Later calls with the same key replace the earlier array.
		if (finishData == null) finishData = new HashMap<>(8);
		finishData.put(key, dataObjs);
		context.setFinishData(finishData);
	}
	
	/*触发补计时 暂停 重新开始 延长时间 终止 完成*/
	public static void vieHandle(PdsVieContext context) {
		vieAuthorityVerify(context);
		// Any verifier can clear the authority flag, which turns the whole action into a no-op.
		if(!context.isAuthority()) return;
		// Codes map to actions as follows: A pauses, B finishes, C terminates, D adds time, E
		// restarts and F delays. Any other code is ignored.
		switch(context.getHandleType()) {
		  case "A":
			viePause(context);
			break;
		  case "B":
			vieFinish(context);
			break;
		  case "C":
			vieTerminate(context);
			break;
		  case "D":
			vieAddTime(context);
			break;
		  case "E":
			vieRestart(context);
			break;
		  case "F":
			vieDelayTime(context);
			break;
		  default:
			break;
		}
	}
	
	/*竞价权限校验*/
	public static void vieAuthorityVerify(PdsVieContext context) {
		List<ISrcVieAuthorityVerify> authorityVerifys = SrcVieFactory.getSrcVieAuthorityVerify();
		for(ISrcVieAuthorityVerify authorityVerify : authorityVerifys) {
			// Once a verifier denies authority, the remaining verifiers are skipped.
			if(context.isAuthority()) authorityVerify.process(context);
		}
	}
	
	/*每次进行补计时最大时间的内存比对*/
	public static synchronized boolean vieAddTime(PdsVieContext context) {
		boolean isAddTime = false;
		List<ISrcVieAddtime> srcVieAddtimes = SrcVieFactory.getSrcVieAddtimes();
		for(ISrcVieAddtime srcVieAddtime : srcVieAddtimes) {
			srcVieAddtime.process(context);
			// The result becomes true if the context's add-time flag is set after any handler.
			if(context.isAddTime()) isAddTime = true;
		}
		// After an extension, the timeout daemon is started on the named pool with a context
		// rebuilt from the view, so the new end time is watched.
		if(isAddTime) ThreadPools.executeOnce("Http-request-pool-SrcVieOnlinePlugin-countdown",                                       
                () -> SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(SrcVieFactory.createVieContext(context.getView())));
		return isAddTime;
	}
	
	/*每次进行延长竞价时间调整业务数据*/
	public static synchronized void vieDelayTime(PdsVieContext context) {
		List<ISrcVieDelaytime> srcVieDelaytimes = SrcVieFactory.getSrcVieDelaytimes();
		for(ISrcVieDelaytime srcVieDelaytime : srcVieDelaytimes) {
			srcVieDelaytime.process(context);
		}
	}
	
	/*竞价完成校验*/
	public static void verifyFinish(PdsVieContext context) {
		List<ISrcFinishVerify> finishVerifys = 
				SrcVieFactory.getSrcFinishVerify();
		for(ISrcFinishVerify finishVerify : finishVerifys) {
			finishVerify.verifyData(context);
		}
	}

	/*完成竞价调整业务数据*/
	public static synchronized void vieFinish(PdsVieContext context) {
		PdsVieContext newContext = null;
		// A view-backed call copies its context. The daemon has no view, so it rebuilds from the
		// project id.
		if(null != context.getView()) {
			newContext = SrcVieFactory.createVieContext(context);
		}else {
			newContext = SrcVieFactory.getSrcVieInitContext().createVieContext(context.getProjectId());
	    }
		// Verifiers start from true and clear the flag to block finishing. A blocked finish runs
		// no handlers and saves nothing.
		newContext.setVerify(Boolean.TRUE);
		verifyFinish(newContext);
		if(newContext.isVerify()) {
			//校验通过后先默认成功，任一处理失败即停止
			newContext.setSucced(Boolean.TRUE);
			List<ISrcVieFinish> srcVieFinishs = SrcVieFactory.getSrcVieFinishs();
			for(ISrcVieFinish srcVieFinish : srcVieFinishs) {
				srcVieFinish.process(newContext);
				// The first handler that reports failure stops the chain, and the collected data
				// is not saved.
				if(!newContext.isSucced()) break;
			}
			if(newContext.isSucced()) saveFinishData(newContext);
			// The project's open status is refreshed whenever verification passed, even if saving
			// failed.
			SrcBidOpenFacade.setProjectOpenStatus(context.getProjectId());
			if(newContext.isSucced()) {
				// The comparison calculation runs only after a successful save.
				SrcCalcHelper.syntheticalCalculate("src_compare", context.getProjectId());
				newContext.setMessage(ResManager.loadKDString("竞价处理已成功。","SrcVieFacade_3", "scm-src-common"));
			}else {
				newContext.setMessage(ResManager.loadKDString("竞价处理失败，请重新处理。","SrcVieFacade_4", "scm-src-common"));
			}
		}
		// A message needs a view to display it; a context built from project id alone (the daemon's)
		// has none.
		if(!StringUtils.isBlank(newContext.getMessage()) && null != newContext.getView()) 
			newContext.getView().showMessage(newContext.getMessage());
	}
	
	/*暂停竞价*/
	public static synchronized void viePause(PdsVieContext context) {
		List<ISrcViePause> srcViePauses = SrcVieFactory.getSrcViePauses();
		for(ISrcViePause srcViePause : srcViePauses) {
			srcViePause.process(context);
		}
	}
	
	/*重新开始竞价*/
	public static synchronized void vieRestart(PdsVieContext context) {
		context.setSucced(true);
		List<ISrcVieRestart> srcVieRestarts = SrcVieFactory.getSrcVieRestarts();
		for(ISrcVieRestart srcVieRestart : srcVieRestarts) {
			srcVieRestart.process(context);
		}
		// The countdown daemon starts only if no restart handler cleared the success flag set just
		// above.
		if(context.isSucced()) ThreadPools.executeOnce("Http-request-pool-SrcVieOnlinePlugin-countdown",                                       
                () -> SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(SrcVieFactory.createVieContext(context.getView())));
	}
	
	/*终止竞价流程调整状态*/   
	public static synchronized void vieTerminate(PdsVieContext context) {
	}
	
	public static void setCompeteBillStatus(DynamicObject billObj,
			DynamicObject competebillObj,DynamicObject turnsObj,List<DynamicObject> competeBillObjs){
		String bidStatus = competebillObj.getString("bidstatus");
		// A null or blank status counts as examined.
		if(bidStatus == null || "".equals(bidStatus.trim())) 
			bidStatus = SrcVieStatusEnums.BEENEXAMINED.getValue();
		Date openDate = billObj.getDate("opendate");
		// A paused bill keeps its first open date. The new start goes into pausestarttime instead.
		// Any other status overwrites opendate.
		if(bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue())){
			competebillObj.set("pausestarttime", openDate);
		}else{
			competebillObj.set("opendate", openDate);
		}
		competebillObj.set("bidstatus",SrcVieStatusEnums.BIDDING.getValue());
		// The turn record is optional. When it is present, it gets the same open date and bidding
		// status.
		if(null != turnsObj) {
			turnsObj.set("turnsopendate", openDate);
			turnsObj.set("turnsbidstatus",SrcVieStatusEnums.BIDDING.getValue());
		}
		competeBillObjs.add(competebillObj);
	}
	
	public static void setQuoteBillStatus(long projectId,
			String turns,String vieturns,List<DynamicObject> quoteBillObjs){
		// Terminated quotes are excluded, so only live bidders in this turn are reopened.
		QFilter qfilter = new QFilter("project",QCP.equals,projectId);
		qfilter.and("turns",QCP.equals,turns);
		qfilter.and("bizstatus",QCP.not_equals,ProcessStatusEnums.TERMINATED.getValue());
		DynamicObject[] quoteObjs = BusinessDataServiceHelper.load(
				"tnd_quotebill",
				"billstatus,bizstatus,isfinish,opentype,turns,vieturns",
				qfilter.toArray());
		if(quoteObjs == null || quoteObjs.length == 0) return;
		// Each quote moves to the new auction round, is marked unfinished, submitted and
		// processed, and is queued for the caller to save.
		for(DynamicObject quoteObj : quoteObjs) {
			quoteObj.set("vieturns",vieturns);
			quoteObj.set("isfinish","0");
			quoteObj.set("billstatus",BillStatusEnum.SUBMIT.getVal());
			quoteObj.set("bizstatus",ProcessStatusEnums.PROCESSED.getValue());
			quoteBillObjs.add(quoteObj);
		}		
	}
	
	public static void setCostDetailStatus(
			List<DynamicObject> quoteBillObjs,
			List<DynamicObject> costDetailObjs) {
		// Follows quote bills to purchase-list component rows, then to purchase-list lines, then
		// to cost details, and resets those cost details to saved status. An empty result at any
		// step ends the method with nothing added.
		if(null == quoteBillObjs || quoteBillObjs.size() == 0) return;
		// Quote ids are collected as strings to match the parentid filter.
		Set<String> parentIds = quoteBillObjs.stream().map(e -> e.getString("id")).collect(Collectors.toSet());
		QFilter compFilter = new QFilter("parentid",QCP.in,parentIds);
		DynamicObjectCollection compRows = QueryServiceHelper.query(
				"src_purlistcomptpl", 
				"id", 
				compFilter.toArray());
		if(null == compRows || compRows.size() == 0) return;
		Set<Long> billIds = compRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFilter purlistFilter = new QFilter("billid",QCP.in,billIds);
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"src_purlistf7", 
				"id", 
				purlistFilter.toArray());
		if(null == rows || rows.size() == 0) return;
		Set<Long> entryIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFilter costDetailFilter = new QFilter("purlist",QCP.in,entryIds);
		DynamicObject[] costDetailBills = BusinessDataServiceHelper.load(
				"tnd_costdetail",
				"billstatus",
				costDetailFilter.toArray());
		if(costDetailBills == null || costDetailBills.length == 0) return;
		for(DynamicObject costDetailObj : costDetailBills) {
			costDetailObj.set("billstatus",BillStatusEnum.SAVE.getVal());
			costDetailObjs.add(costDetailObj);
		}
	}
	
	
	public static Set<Long> getVieSupplierIds(PdsVieContext context){
		QFilter vieFilter = new QFilter("project",QCP.equals,context.getProjectId());
		vieFilter.and("turns",QCP.equals,context.getTurns()).and("vieturns", QCP.equals, context.getVieturns());
		DynamicObjectCollection vieRows = QueryServiceHelper.query(
				"src_vie_detailf7", 
				"supplier.id", 
				vieFilter.toArray());
		// Returns the distinct suppliers with detail rows in the current project, turn and auction
		// round. The result is empty when none exist.
		if(vieRows.size() == 0) return Collections.emptySet();
		return  vieRows.stream()
				.map(e -> e.getLong("supplier.id"))
				.collect(Collectors.toSet());
	}
	
	public static Set<Long> getQuoteSupplierIds(PdsVieContext context){
		QFilter quoteFilter = new QFilter("project",QCP.equals,context.getProjectId());
		// Unlike getVieSupplierIds, this filter ignores the auction round and covers every quote
		// in the turn.
		quoteFilter.and("turns",QCP.equals,context.getTurns());
		DynamicObjectCollection quoteRows = QueryServiceHelper.query(
				"tnd_quotebill", 
				"supplier.id", 
				quoteFilter.toArray());
		if(quoteRows.size() == 0) return Collections.emptySet();
		return  quoteRows.stream()
				.map(e -> e.getLong("supplier.id"))
				.collect(Collectors.toSet());
	}
}
