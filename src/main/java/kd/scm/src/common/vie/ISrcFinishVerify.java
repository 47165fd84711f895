package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Decides whether the bid may be finished; clears the context's verify flag if not.
 */
public interface ISrcFinishVerify extends Serializable {

	/**
	 * On refusal, set verify to false and give a message, as SrcFinishVerify does.
	 */
	void verifyData(PdsVieContext context);
}
