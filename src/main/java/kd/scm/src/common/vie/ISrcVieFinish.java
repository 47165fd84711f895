package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Prepares the finished records of a bid and hands them to SrcVieFacade.setFinishData.
 */
public interface ISrcVieFinish extends Serializable {

	/**
	 * Hand the prepared records to SrcVieFacade.setFinishData.
	 */
	void process(PdsVieContext context);
}
