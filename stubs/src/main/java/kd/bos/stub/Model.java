// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

/**
 * The data model of a form: its data lives with the page. setValue converts the value to the
 * property's kind and fires propertyChanged, unless inside beginInit/endInit; new rows fire
 * afterAddRow.
 */
public class Model implements IDataModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    Model(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    void setData(DynamicObject data) {
        this.data = data;
        retype(data, type);
        changed = false;
    }

    /** The type the plug-ins returned for this request; the data takes it over. */
    void setType(MainEntityType type) {
        this.type = type;
        if (data != null) {
            retype(data, type);
        }
    }

    private static void retype(DynamicObject obj, DynamicObjectType type) {
        obj.setDataEntityType(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.setDynamicObjectType(itemType);
                for (DynamicObject row : rows) {
                    retype(row, itemType);
                }
            }
        }
    }

    /** The entry holding that field, or null for a header field. */
    String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (EntityType et : type.getAllEntities().values()) {
            if (et != type && et.getProperty(key) != null) {
                return et.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    /** A basedata value reads as the referenced object, also where only its id was set. */
    @Override
    public Object getValue(String key, int rowIndex) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.getAllEntities().containsKey(key.substring(0, dot))) {
            return getEntryRowEntity(key.substring(0, dot), rowIndex).get(key.substring(dot + 1));
        }
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        return target.getDataEntityType().getProperty(key) instanceof BasedataProp ? target.getDynamicObject(key) : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        DynamicProperty prop = target.getDataEntityType().getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        Object newValue = convert(prop, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        changed = true;
        if (init == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(rowIndex, oldValue, newValue)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /** A value in the property's own kind; a pk becomes the basedata object, a cleared quantity 0. */
    static Object convert(DynamicProperty prop, Object value) {
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            Number pk = Values.number(value);
            return pk == null || pk.longValue() == 0 ? null : Orm.loadRef(((BasedataProp) prop).getBaseEntityId(), pk.longValue());
        }
        if (prop instanceof DecimalProp && Values.number(value) == null) {
            return java.math.BigDecimal.ZERO;
        }
        return Values.convert(prop, value);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, and the whole object comes back with its entries
     * either way, whereas on the platform a false argument asks for the data without its entry
     * rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRows(entryKey, getEntryRowCount(entryKey), 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return insertEntryRows(entryKey, getEntryRowCount(entryKey), rowCount);
    }

    /** Inserts new rows at a position, renumbers seq and fires afterAddRow; the last new row is current. */
    int[] insertEntryRows(String entryKey, int at, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Meta.Entity meta = Meta.form(type.getName()).entry(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            Meta.applyDefaults(meta, row);
            rows.add(at + i, row);
            indexes[i] = at + i;
            added[i] = new RowDataEntity(at + i, row);
        }
        renumber(rows);
        changed = true;
        currentRows.put(entryKey, at + count - 1);
        if (init == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) data.getDataEntityType().getProperty(entryKey), added);
            view.fire(p -> p.afterAddRow(args));
        }
        return indexes;
    }

    /** Removes rows by index, renumbering seq. */
    void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int i : rowIndexes) {
            gone.add(rows.get(i));
        }
        rows.removeIf(row -> gone.stream().anyMatch(g -> g == row));
        renumber(rows);
        changed = true;
        currentRows.put(entryKey, 0);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, 0);
    }

    /** The stand-in keeps the model's data in memory with the page, so it is always current. */
    @Override
    public void updateCache() {
    }
}
