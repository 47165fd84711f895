package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Sets up the fixed settings of a round when the bid starts or restarts.
 */
public interface ISrcVieInitStatic extends Serializable {

	/**
	 * This runs on start and on restart, alongside the dynamic setup.
	 */
	void process(PdsVieContext context);
}
