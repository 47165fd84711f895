package kd.scm.src.common.calc.rank;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * A step of the ranking in the synthetic calculation. Handlers are registered as extension plugins
 * under the number "ISrcRankCoreCalc" and run by SrcCalcHelper with a SrcCalcContext.
 */
public interface ISrcRankCoreCalc extends IExtPluginHandler {

    void process(SrcCalcContext context);

    /** The extension-plugin factory hands on the SrcCalcContext it was given. */
    @Override
    default void process(ExtPluginContext context) {
        // Throws ClassCastException if the factory hands over any context other than a
        // SrcCalcContext.
        process((SrcCalcContext) context);
    }
}
