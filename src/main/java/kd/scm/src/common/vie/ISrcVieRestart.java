package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Resumes a paused bid or opens its next sub-round.
 */
public interface ISrcVieRestart extends Serializable {

	/**
	 * This covers both resuming a pause and opening the next sub-round.
	 */
	void process(PdsVieContext context);
}
