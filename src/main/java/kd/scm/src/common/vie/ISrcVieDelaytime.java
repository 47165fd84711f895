package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Extends the bidding time by hand.
 */
public interface ISrcVieDelaytime extends Serializable {

	/**
	 * This is the manual extension, apart from the automatic add-time on late quotes.
	 */
	void process(PdsVieContext context);
}
