// Stand-in for the host platform (kd.bos): a form's data, here one DynamicObject with its entries.
// An entry field is found in the entry whose rows hold it ("entryentity" when none does yet).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getEntryRowEntity(entryOf(key), rowIndex).get(key);
    }

    /**
     * Writes straight into the object, so no property-changed event fires, unlike the host model,
     * whose setValue notifies the form's plugins.
     */
    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        getEntryRowEntity(entryOf(key), rowIndex).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    /** Adds one row per row of the setter, with its values; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            setter.getRow(i).forEach(row::set);
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /**
     * Does nothing here because this model raises no change events; the host model suspends them
     * between beginInit and endInit.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    private String entryOf(String key) {
        for (String name : dataEntity.propertyNames()) {
            Object v = dataEntity.getRaw(name);
            if (v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(key) != null) {
                return name;
            }
        }
        return "entryentity";
    }
}
