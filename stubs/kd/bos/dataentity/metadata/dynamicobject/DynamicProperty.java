// Stand-in for the host platform (kd.bos): a property that objects of a type have been given.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;
    private String refEntity;
    private boolean collection;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Entity name of the records this property refers to, or null when it holds plain values. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }
}
