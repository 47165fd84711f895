// Stand-in for the host platform (kd.bos): the type of a DynamicObject. Types are shared per name:
// a bill's type is named after its entity, an entry row's type after its entry key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.SubEntryType;

public class DynamicObjectType implements IDataEntityType {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private static final Properties REFERENCES = loadReferences();

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        REFERENCES.stringPropertyNames().stream().filter(k -> k.startsWith(name + "."))
            .forEach(k -> learn(k.substring(name.length() + 1)).setRefEntity(REFERENCES.getProperty(k).trim()));
    }

    /** The shared type of a bill of this name. */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    /** The shared type of the plain rows a query of this entity gives. */
    public static DynamicObjectType queryOf(String entity) {
        return TYPES.computeIfAbsent("query:" + entity, k -> new DynamicObjectType(entity));
    }

    /** The shared type of the rows of entry {@code key}; sub is true for a collection inside an entry row. */
    public static DynamicObjectType entryOf(String key, boolean sub) {
        if (sub) {
            return TYPES.computeIfAbsent("sub:" + key, k -> new SubEntryType(key));
        }
        return TYPES.computeIfAbsent("entry:" + key, k -> new DynamicObjectType(key));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtendName() {
        return name;
    }

    @Override
    public synchronized DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public synchronized List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    private static Properties loadReferences() {
        Properties references = new Properties();
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("references.properties")) {
            if (in != null) {
                references.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return references;
    }

    /** Records that objects of this type hold the property; returns it. */
    public synchronized DynamicProperty learn(String property) {
        return properties.computeIfAbsent(property, DynamicProperty::new);
    }
}
