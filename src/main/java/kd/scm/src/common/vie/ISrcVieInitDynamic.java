package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Sets up the runtime data of a round when the bid starts or restarts.
 */
public interface ISrcVieInitDynamic extends Serializable {

	/**
	 * This runs on start and on each restart, so it must tolerate rerunning.
	 */
	void process(PdsVieContext context);
}
