/*
 * Handler contract for pausing a bid, given the shared bid context.
 */
package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Pauses a bid.
 */
public interface ISrcViePause extends Serializable {

	void process(PdsVieContext context);
}
