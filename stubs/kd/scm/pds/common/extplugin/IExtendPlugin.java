// Replacement of the sibling module kd.scm.pds.common: marks a class the host looks up as an
// extension plugin and then calls directly.
package kd.scm.pds.common.extplugin;

import java.io.Serializable;

public interface IExtendPlugin extends Serializable {
}
