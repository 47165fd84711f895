// Replacement of the sibling module kd.scm.pds.common: an extension-plugin handler, run by
// ExtPluginFactory under the number it is registered with.
package kd.scm.pds.common.extplugin;

import java.io.Serializable;

import kd.scm.pds.common.entity.Result;

public interface IExtPluginHandler extends Serializable {

    void process(ExtPluginContext context);

    /**
     * Runs the handler for a caller that wants an answer back. A handler that answers overrides
     * this; the plain one runs process and has no data to give.
     */
    default Result<String> processToReuslt(ExtPluginContext context) {
        process(context);
        return new Result<>();
    }
}
