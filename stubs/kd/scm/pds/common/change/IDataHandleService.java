// Replacement of the sibling module kd.scm.pds.common: a handler the bid-change operation runs on a
// change bill.
package kd.scm.pds.common.change;

import java.io.Serializable;

public interface IDataHandleService extends Serializable {

    HandleResult handle(HandleEvent handleEvent);
}
