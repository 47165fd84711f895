package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Runs on each countdown tick of the bidding form: remaining time and ranks.
 */
public interface ISrcVieCDByRefresh extends Serializable {

	/**
	 * This runs on every tick, so it should stay cheap.
	 */
	void process(PdsVieContext context);
}
