// Stand-in for the host platform (kd.bos): the type of the rows of a collection inside an entry row.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryType extends DynamicObjectType {

    public SubEntryType(String name) {
        super(name);
    }
}
