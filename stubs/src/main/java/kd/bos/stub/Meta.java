// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

/** The form metadata: every metadata/*.json on the class path, one form or entity each. */
public final class Meta {
    private static Map<String, Form> forms;
    private static final Map<String, MainEntityType> types = new LinkedHashMap<>();

    private Meta() {
    }

    /** A field of an entity or entry, as the metadata file gives it. */
    public static final class Field {
        public String key;
        public String type;
        public String caption;
        public String column;
        public String table;
        public String ref;
        public String display;
        public Object def;
        public Map<String, String> items = new LinkedHashMap<>();
        public boolean importable = true;
        public boolean exportable = true;

        /**
         * False for a "basedataprop" column: a grid column showing property {@code display} of
         * the basedata field {@code ref}, with no value of its own.
         */
        public boolean stored() {
            return !"basedataprop".equals(type);
        }
    }

    /** The header of a form or one of its entries, with where it is stored. */
    public static class Entity {
        public String key;
        public String table;
        public String pkColumn;
        public String parentColumn;
        public int level;
        public final Map<String, Field> fields = new LinkedHashMap<>();
        public final Map<String, Entity> entries = new LinkedHashMap<>();
    }

    /** One metadata file. */
    public static final class Form extends Entity {
        public String kind;
        public String caption;
        public JSONObject json;
        public final List<String> plugins = new ArrayList<>();
        public final List<String> listPlugins = new ArrayList<>();
        public final Map<String, JSONObject> operations = new LinkedHashMap<>();
        public final Map<String, String> controls = new LinkedHashMap<>();

        /** The entry (at any depth) of that key, or null. */
        public Entity entry(String key) {
            return find(this, key);
        }

        private static Entity find(Entity e, String key) {
            for (Entity child : e.entries.values()) {
                Entity hit = child.key.equals(key) ? child : find(child, key);
                if (hit != null) {
                    return hit;
                }
            }
            return null;
        }
    }

    public static synchronized Map<String, Form> forms() {
        if (forms == null) {
            Map<String, Form> read = new LinkedHashMap<>();
            for (String text : readAll("metadata")) {
                Form form = parse(JSON.parseObject(text));
                read.put(form.key, form);
            }
            forms = read;
        }
        return forms;
    }

    public static Form form(String key) {
        Form form = forms().get(key);
        if (form == null) {
            throw new IllegalArgumentException("no metadata for " + key);
        }
        return form;
    }

    /** The entity type of a form, built once from its metadata. */
    public static synchronized MainEntityType type(String key) {
        MainEntityType type = types.get(key);
        if (type == null) {
            Form form = form(key);
            type = new MainEntityType(key);
            type.setAlias(form.table);
            type.setDisplayName(new LocaleString(form.caption));
            fill(type, form);
            types.put(key, type);
        }
        return type;
    }

    private static void fill(EntityType type, Entity entity) {
        type.addProperty(named(new LongProp(), "id", null));
        if (entity.level > 0) {
            type.addProperty(named(new IntegerProp(), "seq", null));
        }
        for (Field f : entity.fields.values()) {
            if (f.stored()) {
                type.addProperty(property(f));
            }
        }
        for (Entity child : entity.entries.values()) {
            EntryType itemType = new EntryType(child.key);
            itemType.setAlias(child.table);
            fill(itemType, child);
            EntryProp prop = new EntryProp();
            prop.setName(child.key);
            prop.setItemType(itemType);
            type.addProperty(prop);
        }
    }

    private static DynamicProperty named(DynamicProperty p, String name, String caption) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption == null ? name : caption));
        return p;
    }

    /** The property of a field, by its metadata type. */
    public static FieldProp property(Field f) {
        FieldProp p;
        switch (f.type) {
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "bigint": p = new BigIntProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "qty": p = new QtyProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo":
                ComboProp combo = new ComboProp();
                f.items.forEach((v, c) -> combo.getComboItems().add(new ValueMapItem(v, new LocaleString(c))));
                combo.setDefValue(f.def);
                p = combo;
                break;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(f.ref);
                if (f.display != null) {
                    basedata.setDisplayProp(f.display);
                }
                p = basedata;
                break;
            default: p = new TextProp();
        }
        named(p, f.key, f.caption);
        p.setImportable(f.importable);
        p.setExportable(f.exportable);
        return p;
    }

    /** The column of a field: as the metadata says, else f + key (+ id for basedata). */
    public static String column(Field f) {
        if (f.column != null) {
            return f.column;
        }
        return "f" + f.key + ("basedata".equals(f.type) ? "id" : "");
    }

    public static String sqlType(Field f) {
        switch (f.type) {
            case "integer": return "int";
            case "long":
            case "bigint":
            case "basedata": return "bigint";
            case "decimal":
            case "qty": return "decimal(23,10)";
            case "boolean": return "char(1)";
            case "date":
            case "datetime": return "timestamp";
            default: return "varchar";
        }
    }

    private static Form parse(JSONObject json) {
        Form form = new Form();
        form.json = json;
        form.kind = json.getString("kind");
        form.caption = json.getString("caption");
        readEntity(form, json, 0);
        addStrings(form.plugins, json.getJSONArray("plugins"));
        addStrings(form.listPlugins, json.getJSONArray("listPlugins"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> form.operations.put(k, (JSONObject) v));
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((k, v) -> form.controls.put(k, String.valueOf(v)));
        }
        return form;
    }

    private static void addStrings(List<String> to, List<Object> from) {
        if (from != null) {
            from.forEach(o -> to.add(String.valueOf(o)));
        }
    }

    private static void readEntity(Entity e, JSONObject json, int level) {
        e.key = json.getString("key");
        e.table = json.getString("table");
        e.level = level;
        String[] pks = {"fid", "fentryid", "fdetailid"};
        e.pkColumn = json.containsKey("pkColumn") ? json.getString("pkColumn") : pks[level];
        e.parentColumn = level == 0 ? null : pks[level - 1];
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> fe : fields.entrySet()) {
                JSONObject fj = (JSONObject) fe.getValue();
                Field f = new Field();
                f.key = fe.getKey();
                f.type = fj.getString("type");
                f.caption = fj.getString("caption");
                f.column = fj.getString("column");
                f.table = fj.getString("table");
                f.ref = fj.getString("ref");
                f.display = fj.getString("display");
                f.def = fj.get("default");
                JSONObject items = fj.getJSONObject("items");
                if (items != null) {
                    items.forEach((k, v) -> f.items.put(k, String.valueOf(v)));
                }
                f.importable = !Boolean.FALSE.equals(fj.getBoolean("importable"));
                f.exportable = !Boolean.FALSE.equals(fj.getBoolean("exportable"));
                e.fields.put(f.key, f);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> ee : entries.entrySet()) {
                JSONObject ej = (JSONObject) ee.getValue();
                ej.put("key", ee.getKey());
                Entity child = new Entity();
                readEntity(child, ej, level + 1);
                e.entries.put(child.key, child);
            }
        }
    }

    /** The texts of every file in a class-path folder, from directories and jars alike. */
    public static List<String> readAll(String folder) {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry je : java.util.Collections.list(jar.entries())) {
                        if (je.getName().startsWith(folder + "/") && !je.isDirectory()) {
                            try (InputStream in = jar.getInputStream(je)) {
                                texts.add(new String(readBytes(in), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        java.util.Arrays.sort(files);
                        for (File file : files) {
                            texts.add(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read " + folder, e);
        }
        return texts;
    }

    static byte[] readBytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Sets the metadata defaults of an entity's fields on a new object. */
    public static void applyDefaults(Entity entity, kd.bos.dataentity.entity.DynamicObject obj) {
        for (Field f : entity.fields.values()) {
            if (f.def != null) {
                obj.set(f.key, f.def);
            }
        }
    }
}
