package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Checks that the current user may operate the bid; clears the context's authority if not.
 */
public interface ISrcVieAuthorityVerify extends Serializable {

	/**
	 * When the user may not operate the bid, clear the context's authority.
	 */
	void process(PdsVieContext context);
}
