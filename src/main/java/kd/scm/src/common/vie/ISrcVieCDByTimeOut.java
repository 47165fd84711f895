package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Finishes the bid once its time is up.
 */
public interface ISrcVieCDByTimeOut extends Serializable {

	/**
	 * This runs once the remaining time has reached zero.
	 */
	void process(PdsVieContext context);
}
