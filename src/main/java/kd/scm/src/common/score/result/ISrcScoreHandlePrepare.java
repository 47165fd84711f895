package kd.scm.src.common.score.result;

import java.io.Serializable;

import kd.scm.src.common.score.SrcScoreContext;

/**
 * Prepares the data of a score or evaluation submit on the context.
 */
public interface ISrcScoreHandlePrepare extends Serializable {

    /**
     * This writes onto the context what the following submit handlers read.
     */
    void process(SrcScoreContext context);
}
