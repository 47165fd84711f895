// Replacement of the sibling module kd.scm.pds.common: what a competitive-bid action reads and sets.
package kd.scm.pds.common.vie;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * The state of one competitive-bid action: the project and its compete bill (src_compete), the
 * bidding form when there is one, and the results the handlers report back.
 */
public class PdsVieContext {

	private long projectId;
	private IFormView view;
	/** The compete bill of the project (src_compete, id = project id). */
	private DynamicObject vieBillObj;
	private String bidStatus;
	private String turns;
	private String vieturns;
	/** "1": ranks kept on the quote rows; "2"/"3": ranks kept in the shared cache. */
	private String vieTechScheme;
	/** Refresh interval of the countdown, in seconds. */
	private int srcRefreshTimes;
	/** A pause, B finish, C terminate, D add time, E restart, F delay. */
	private String handleType;
	/** Minutes a manual delay adds to the bidding time. */
	private long delayTime;
	/** Milliseconds left of the bid. */
	private long timeoutTimes;
	private boolean authority = true;
	private boolean verify;
	private boolean succed;
	private boolean addTime;
	private String message;
	private Map<String, DynamicObject[]> finishData;

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public DynamicObject getVieBillObj() {
		return vieBillObj;
	}

	public void setVieBillObj(DynamicObject vieBillObj) {
		this.vieBillObj = vieBillObj;
	}

	public String getBidStatus() {
		return bidStatus;
	}

	public void setBidStatus(String bidStatus) {
		this.bidStatus = bidStatus;
	}

	public String getTurns() {
		return turns;
	}

	public void setTurns(String turns) {
		this.turns = turns;
	}

	public String getVieturns() {
		return vieturns;
	}

	public void setVieturns(String vieturns) {
		this.vieturns = vieturns;
	}

	public String getVieTechScheme() {
		return vieTechScheme;
	}

	public void setVieTechScheme(String vieTechScheme) {
		this.vieTechScheme = vieTechScheme;
	}

	public int getSrcRefreshTimes() {
		return srcRefreshTimes;
	}

	public void setSrcRefreshTimes(int srcRefreshTimes) {
		this.srcRefreshTimes = srcRefreshTimes;
	}

	public String getHandleType() {
		return handleType;
	}

	public void setHandleType(String handleType) {
		this.handleType = handleType;
	}

	public long getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(long delayTime) {
		this.delayTime = delayTime;
	}

	public long getTimeoutTimes() {
		return timeoutTimes;
	}

	public void setTimeoutTimes(long timeoutTimes) {
		this.timeoutTimes = timeoutTimes;
	}

	public boolean isAuthority() {
		return authority;
	}

	public void setAuthority(boolean authority) {
		this.authority = authority;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public boolean isSucced() {
		return succed;
	}

	public void setSucced(boolean succed) {
		this.succed = succed;
	}

	public boolean isAddTime() {
		return addTime;
	}

	public void setAddTime(boolean addTime) {
		this.addTime = addTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, DynamicObject[]> getFinishData() {
		return finishData;
	}

	public void setFinishData(Map<String, DynamicObject[]> finishData) {
		this.finishData = finishData;
	}
}
