package kd.scm.src.common.bidopen;

import java.io.Serializable;

/**
 * A step of a bid opening (prepare or confirm), run with the opening's context.
 */
public interface ISrcBidOpenHandler extends Serializable {

    /**
     * Reads from, and adds to, the context shared by the opening's handlers.
     */
    void process(SrcBidOpenContext context);
}
