package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Adds time to a bid when a late quote arrives inside the closing window.
 */
public interface ISrcVieAddtime extends Serializable {

	/**
	 * This is called only for a quote arriving inside the closing window.
	 */
	void process(PdsVieContext context);
}
