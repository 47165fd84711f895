// Stand-in for the host platform (kd.bos): the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataEntityType {

    String getName();

    String getExtendName();

    DynamicProperty getProperty(String name);
}
