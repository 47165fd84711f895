package kd.scm.src.common.copycompdata;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * Copies one component of a source project to the target project. Handlers are registered as
 * extension plugins numbered "ISrcCopyCompData|&lt;component key&gt;" (group SYS41) and read the key
 * from the context's current component key.
 */
public interface ISrcCopyCompData extends IExtPluginHandler {
}
