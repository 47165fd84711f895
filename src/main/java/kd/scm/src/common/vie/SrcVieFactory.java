package kd.scm.src.common.vie;

import java.util.List;

import kd.bos.form.IFormView;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Hands out the handlers of each competitive-bid action, and builds the action's context.
 * Each call gives new handler objects.
 */
public class SrcVieFactory {

	/**
	 * No instances; every member is static.
	 */
	private SrcVieFactory() {
	}

	/** The context of the bid shown in the bidding form, whose bill's id is the project id. */
	public static PdsVieContext createVieContext(IFormView view) {
		// The form's bill id is taken as the project id.
		long projectId = view.getModel().getDataEntity().getLong("id");
		PdsVieContext context = getSrcVieInitContext().createVieContext(projectId);
		context.setView(view);
		return context;
	}

	/** A context freshly loaded for the same project, keeping the form, the action and its delay. */
	public static PdsVieContext createVieContext(PdsVieContext context) {
		// The bill is reloaded, so changes saved since the old context was built are seen. Only
		// the view, handle type and delay carry over; anything else set on the old context is not
		// kept.
		PdsVieContext newContext = getSrcVieInitContext().createVieContext(context.getProjectId());
		newContext.setView(context.getView());
		newContext.setHandleType(context.getHandleType());
		newContext.setDelayTime(context.getDelayTime());
		return newContext;
	}

	public static SrcVieInitContext getSrcVieInitContext() {
		return new SrcVieInitContext();
	}

	public static SrcRedisUpdateFromDB getSrcRedisUpdateFromDB() {
		return new SrcRedisUpdateFromDB();
	}

	public static SrcQuoteRefreshFromDB getSrcQuoteRefreshFromDB() {
		return new SrcQuoteRefreshFromDB();
	}

	/**
	 * The lists are immutable, so a caller cannot add handlers to them.
	 */
	public static List<ISrcVieInitStatic> getSrcVieInitStatics() {
		return List.of(new SrcVieInitStatic());
	}

	public static List<ISrcVieInitDynamic> getSrcVieInitDynamics() {
		return List.of(new SrcVieInitDynamic());
	}

	public static List<ISrcVieCDByRefresh> getSrcVieCDByRefresh() {
		return List.of(new SrcVieCDByRefresh());
	}

	/** The form's time-out: checks once and returns, so it never blocks the form. */
	public static ISrcVieCDByTimeOut getSrcVieCDByTimeOut() {
		return new SrcVieCDByTimeOut();
	}

	/** The background watcher that loops until the bid is no longer bidding. */
	public static ISrcVieCDByTimeOut getSrcVieCDByTimeOutDaemon() {
		return new SrcVieCDByTimeOutDaemon();
	}

	public static List<ISrcVieAuthorityVerify> getSrcVieAuthorityVerify() {
		return List.of(new SrcVieAuthorityVerify());
	}

	public static List<ISrcVieAddtime> getSrcVieAddtimes() {
		return List.of(new SrcVieAddtime());
	}

	public static List<ISrcVieDelaytime> getSrcVieDelaytimes() {
		return List.of(new SrcVieDelaytime());
	}

	public static List<ISrcFinishVerify> getSrcFinishVerify() {
		return List.of(new SrcFinishVerify());
	}

	public static List<ISrcVieFinish> getSrcVieFinishs() {
		return List.of(new SrcVieFinish());
	}

	public static List<ISrcViePause> getSrcViePauses() {
		return List.of(new SrcViePause());
	}

	public static List<ISrcVieRestart> getSrcVieRestarts() {
		return List.of(new SrcVieRestart());
	}
}
