// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Objects to and from the tables their metadata names. Loads read whole objects (entries and
 * referenced basedata included) and filter them in memory; queries flatten them to rows.
 */
public final class Orm {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+(\\S+)$");

    private Orm() {
    }

    // ------------------------------------------------------------------ load

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return load(Meta.type(entity), filters);
    }

    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters) {
        Meta.Form form = Meta.form(type.getName());
        List<DynamicObject> all = read(form, form, type, null, null, new Refs(), null);
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject obj : all) {
            if (test(filters, obj, null)) {
                hits.add(obj);
            }
        }
        return hits;
    }

    /** One object by its pk, or null. */
    public static DynamicObject loadRef(String entity, Object pk) {
        return Meta.forms().containsKey(entity) ? new Refs().get(entity, pk) : null;
    }

    /** Referenced objects of one load, each read once, so cycles end in the same instance. */
    private static final class Refs {
        private final Map<String, DynamicObject> cache = new HashMap<>();

        void resolve(String entity, Collection<Object> pks) {
            List<Object> missing = new ArrayList<>();
            for (Object pk : pks) {
                if (!cache.containsKey(entity + "#" + pk)) {
                    cache.put(entity + "#" + pk, null);
                    missing.add(pk);
                }
            }
            if (!missing.isEmpty()) {
                Meta.Form form = Meta.form(entity);
                read(form, form, Meta.type(entity), form.pkColumn, missing, this, null);
            }
        }

        DynamicObject get(String entity, Object pk) {
            if (pk == null) {
                return null;
            }
            resolve(entity, Collections.singletonList(pk));
            return cache.get(entity + "#" + pk);
        }
    }

    private static List<DynamicObject> read(Meta.Form form, Meta.Entity e, DynamicObjectType type, String whereColumn,
            Collection<Object> keys, Refs refs, Map<DynamicObject, Object> parentOf) {
        if (keys != null && keys.isEmpty()) {
            return Collections.emptyList();
        }
        String sql = "select * from " + e.table
                + (whereColumn == null ? "" : " where " + whereColumn + " in (" + marks(keys.size()) + ")")
                + " order by " + (e.level > 0 ? e.parentColumn + ", fseq, " : "") + e.pkColumn;
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Db.queryNamed(sql, names, keys == null ? new Object[0] : keys.toArray());
        List<DynamicObject> objs = new ArrayList<>();
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            Object pk = Values.number(row[names.indexOf(e.pkColumn)]).longValue();
            obj.set("id", pk);
            if (e.level > 0) {
                obj.set("seq", Values.number(row[names.indexOf("fseq")]) == null ? 0 : Values.number(row[names.indexOf("fseq")]).intValue());
                parentOf.put(obj, row[names.indexOf(e.parentColumn)]);
            } else {
                refs.cache.put(form.key + "#" + pk, obj);
            }
            objs.add(obj);
            byPk.put(pk, obj);
            for (Meta.Field f : e.fields.values()) {
                if (f.table == null && f.stored()) {
                    put(obj, f, row[names.indexOf(Meta.column(f))]);
                }
            }
        }
        Set<String> sideTables = e.fields.values().stream().filter(f -> f.table != null).map(f -> f.table)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (String side : sideTables) {
            List<String> sideNames = new ArrayList<>();
            List<Object> pks = new ArrayList<>(byPk.keySet());
            if (pks.isEmpty()) {
                break;
            }
            for (Object[] row : Db.queryNamed("select * from " + side + " where " + e.pkColumn + " in (" + marks(pks.size()) + ")",
                    sideNames, pks.toArray())) {
                DynamicObject obj = byPk.get(Values.number(row[sideNames.indexOf(e.pkColumn)]).longValue());
                for (Meta.Field f : e.fields.values()) {
                    if (side.equals(f.table)) {
                        put(obj, f, row[sideNames.indexOf(Meta.column(f))]);
                    }
                }
            }
        }
        for (Meta.Field f : e.fields.values()) {
            if ("basedata".equals(f.type) && Meta.forms().containsKey(f.ref)) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : objs) {
                    Object id = obj.values().get(f.key);
                    if (id != null) {
                        ids.add(id);
                    }
                }
                refs.resolve(f.ref, ids);
                for (DynamicObject obj : objs) {
                    Object id = obj.values().get(f.key);
                    if (id != null) {
                        obj.set(f.key, refs.cache.get(f.ref + "#" + id));
                    }
                }
            }
        }
        for (Meta.Entity child : e.entries.values()) {
            DynamicObjectType childType = ((DynamicCollectionProperty) type.getProperty(child.key)).getItemType();
            Map<DynamicObject, Object> childParents = new IdentityHashMap<>();
            for (DynamicObject row : read(form, child, childType, child.parentColumn, new ArrayList<>(byPk.keySet()), refs, childParents)) {
                DynamicObject owner = byPk.get(Values.number(childParents.get(row)).longValue());
                owner.getDynamicObjectCollection(child.key).add(row);
            }
        }
        return objs;
    }

    private static void put(DynamicObject obj, Meta.Field f, Object v) {
        if (v == null) {
            return;
        }
        switch (f.type) {
            case "boolean": v = Values.bool(v); break;
            case "integer": v = Values.number(v).intValue(); break;
            case "long":
            case "bigint":
            case "basedata": v = Values.number(v).longValue(); break;
            default: break;
        }
        if ("basedata".equals(f.type) && ((Long) v) == 0L) {
            return;
        }
        obj.set(f.key, v);
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    // ------------------------------------------------------------------ save and delete

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            write(Meta.form(obj.getDataEntityType().getName()), obj, null, 0);
        }
        return objs;
    }

    private static void write(Meta.Entity e, DynamicObject obj, Object parentPk, int seq) {
        Number pkNum = Values.number(obj.getPkValue());
        long pk = pkNum == null || pkNum.longValue() == 0 ? Db.ids(1)[0] : pkNum.longValue();
        obj.set("id", pk);
        Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
        Map<String, Object> main = rowOf(byTable, e.table, e, pk, parentPk);
        if (e.level > 0) {
            main.put("fseq", seq);
        }
        for (Meta.Field f : e.fields.values()) {
            if (f.stored()) {
                rowOf(byTable, f.table == null ? e.table : f.table, e, pk, parentPk).put(Meta.column(f), column(f, obj.get(f.key)));
            }
        }
        byTable.forEach((table, cols) -> Db.update("merge into " + table + " (" + String.join(",", cols.keySet())
                + ") key(" + e.pkColumn + ") values (" + marks(cols.size()) + ")", cols.values().toArray()));
        for (Meta.Entity child : e.entries.values()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(child.key);
            List<Object> keep = new ArrayList<>();
            int i = 0;
            for (DynamicObject row : rows) {
                i++;
                int rowSeq = row.getInt("seq") == 0 ? i : row.getInt("seq");
                row.set("seq", rowSeq);
                write(child, row, pk, rowSeq);
                keep.add(row.getPkValue());
            }
            keep.add(0L);
            deleteRows(child, child.parentColumn + " = ? and " + child.pkColumn + " not in (" + marks(keep.size()) + ")",
                    concat(pk, keep));
        }
    }

    private static Object[] concat(Object first, List<Object> rest) {
        List<Object> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all.toArray();
    }

    private static Map<String, Object> rowOf(Map<String, Map<String, Object>> byTable, String table, Meta.Entity e,
            long pk, Object parentPk) {
        return byTable.computeIfAbsent(table, t -> {
            Map<String, Object> cols = new LinkedHashMap<>();
            cols.put(e.pkColumn, pk);
            if (e.parentColumn != null) {
                cols.put(e.parentColumn, parentPk);
            }
            return cols;
        });
    }

    private static Object column(Meta.Field f, Object v) {
        v = Values.pk(v);
        if (v == null) {
            return null;
        }
        switch (f.type) {
            case "basedata": {
                Number n = Values.number(v);
                return n == null || n.longValue() == 0 ? null : n.longValue();
            }
            case "boolean": return Values.bool(v) ? "1" : "0";
            case "date":
            case "datetime": return Values.date(v);
            case "decimal":
            case "qty": return Values.decimal(v);
            case "integer": return Values.number(v) == null ? null : Values.number(v).intValue();
            case "long":
            case "bigint": return Values.number(v) == null ? null : Values.number(v).longValue();
            default: return v.toString();
        }
    }

    /** Deletes headers by pk, with their entries and side-table rows. */
    public static void delete(String entity, Collection<?> pks) {
        if (!pks.isEmpty()) {
            Meta.Form form = Meta.form(entity);
            deleteRows(form, form.pkColumn + " in (" + marks(pks.size()) + ")", pks.toArray());
        }
    }

    private static void deleteRows(Meta.Entity e, String where, Object... params) {
        List<Object> pks = Db.query("select " + e.pkColumn + " from " + e.table + " where " + where, params).stream()
                .map(r -> r[0]).collect(Collectors.toList());
        if (pks.isEmpty()) {
            return;
        }
        String in = " in (" + marks(pks.size()) + ")";
        for (Meta.Entity child : e.entries.values()) {
            deleteRows(child, child.parentColumn + in, pks.toArray());
        }
        Set<String> tables = new LinkedHashSet<>();
        tables.add(e.table);
        e.fields.values().stream().filter(f -> f.table != null).forEach(f -> tables.add(f.table));
        for (String table : tables) {
            Db.update("delete from " + table + " where " + e.pkColumn + in, pks.toArray());
        }
    }

    // ------------------------------------------------------------------ filters and paths

    public static boolean test(QFilter[] filters, DynamicObject root, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, root, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject root, Map<String, DynamicObject> bound) {
        boolean result = testOne(f, root, bound);
        for (Object[] nest : f.getNests()) {
            boolean next = test((QFilter) nest[1], root, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean testOne(QFilter f, DynamicObject root, Map<String, DynamicObject> bound) {
        List<Object> vs = values(root, f.getProperty(), bound);
        if (vs.isEmpty()) {
            vs.add(null);
        }
        Object target = f.isExpressValue() ? first(values(root, String.valueOf(f.getValue()), bound)) : f.getValue();
        for (Object v : vs) {
            if (match(v, f.getCP(), target)) {
                return true;
            }
        }
        return false;
    }

    private static boolean match(Object v, String cp, Object target) {
        switch (cp) {
            case "=": return eq(v, target);
            case "!=":
            case "<>": return !eq(v, target);
            case ">": return v != null && target != null && Values.compare(v, target) > 0;
            case ">=": return v != null && target != null && Values.compare(v, target) >= 0;
            case "<": return v != null && target != null && Values.compare(v, target) < 0;
            case "<=": return v != null && target != null && Values.compare(v, target) <= 0;
            case "in": return QFilter.values(target).stream().anyMatch(t -> eq(v, t));
            case "not in": return QFilter.values(target).stream().noneMatch(t -> eq(v, t));
            case "like": return like(v, target);
            case "not like": return !like(v, target);
            case "is null": return v == null;
            case "is not null": return v != null;
            default: throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static boolean eq(Object v, Object t) {
        return v == null || t == null ? Values.pk(v) == Values.pk(t) : Values.compare(v, t) == 0;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        String regex = Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Values.pk(v).toString().matches(regex);
    }

    /**
     * The values a path reaches from an object. An entry bound to a row reads that row; an
     * unbound entry reads all its rows.
     */
    public static List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = new ArrayList<>();
        cur.add(root);
        for (String seg : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                DynamicProperty p = d.getDataEntityType() == null ? null : d.getDataEntityType().getProperty(seg);
                if (p instanceof DynamicCollectionProperty) {
                    if (bound != null && bound.containsKey(seg)) {
                        if (bound.get(seg) != null) {
                            next.add(bound.get(seg));
                        }
                    } else {
                        next.addAll(d.getDynamicObjectCollection(seg));
                    }
                } else if (p instanceof BasedataProp) {
                    next.add(d.getDynamicObject(seg));
                } else {
                    next.add(d.get(seg));
                }
            }
            cur = next;
        }
        return cur;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    // ------------------------------------------------------------------ flat queries

    /** Flat rows: one per row of the entries the fields name, filtered per row. */
    public static ListDataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Meta.Form form = Meta.form(entity);
        List<String> names = new ArrayList<>();
        List<List<String>> exprs = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(item);
            String expr = m.matches() ? m.group(1).trim() : item;
            names.add(m.matches() ? m.group(2) : item);
            List<String> parts = new ArrayList<>();
            for (String part : expr.split("\\+")) {
                parts.add(part.trim());
            }
            exprs.add(parts);
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                orders.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        List<String> paths = new ArrayList<>();
        exprs.forEach(paths::addAll);
        orders.forEach(o -> paths.add(o[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    addPaths(f, paths);
                }
            }
        }
        List<String> chain = entryChain(form, paths);

        List<Object[]> bindings = new ArrayList<>();
        for (DynamicObject header : load(entity, filters)) {
            for (Map<String, DynamicObject> bound : bind(header, chain, 0, new LinkedHashMap<>())) {
                if (test(filters, header, bound)) {
                    bindings.add(new Object[]{header, bound});
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        Map<Object[], Object[]> keys = new IdentityHashMap<>();
        for (Object[] b : bindings) {
            DynamicObject header = (DynamicObject) b[0];
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> bound = (Map<String, DynamicObject>) b[1];
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = eval(header, exprs.get(i), bound);
            }
            Object[] key = new Object[orders.size()];
            for (int i = 0; i < key.length; i++) {
                int col = names.indexOf(orders.get(i)[0]);
                key[i] = col >= 0 ? row[col] : eval(header, Collections.singletonList(orders.get(i)[0]), bound);
            }
            keys.put(row, key);
            rows.add(row);
        }
        if (!orders.isEmpty()) {
            Comparator<Object[]> cmp = (a, b) -> {
                for (int i = 0; i < orders.size(); i++) {
                    int c = Values.compare(keys.get(a)[i], keys.get(b)[i]);
                    if (c != 0) {
                        return "desc".equals(orders.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            };
            rows.sort(cmp);
        }
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new ListDataSet(names, rows);
    }

    private static void addPaths(QFilter f, List<String> paths) {
        paths.add(f.getProperty());
        if (f.isExpressValue()) {
            paths.add(String.valueOf(f.getValue()));
        }
        for (Object[] nest : f.getNests()) {
            addPaths((QFilter) nest[1], paths);
        }
    }

    /** The entry (and sub-entry) keys the paths step into, the deepest chain found. */
    private static List<String> entryChain(Meta.Entity form, List<String> paths) {
        List<String> best = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            Meta.Entity e = form;
            for (String seg : path.trim().split("\\.")) {
                e = e.entries.get(seg);
                if (e == null) {
                    break;
                }
                chain.add(seg);
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static List<Map<String, DynamicObject>> bind(DynamicObject obj, List<String> chain, int level,
            Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        if (level == chain.size()) {
            out.add(bound);
            return out;
        }
        DynamicObjectCollection rows = obj == null ? null : obj.getDynamicObjectCollection(chain.get(level));
        if (rows == null || rows.isEmpty()) {
            Map<String, DynamicObject> b = new LinkedHashMap<>(bound);
            b.put(chain.get(level), null);
            out.addAll(bind(null, chain, level + 1, b));
            return out;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> b = new LinkedHashMap<>(bound);
            b.put(chain.get(level), row);
            out.addAll(bind(row, chain, level + 1, b));
        }
        return out;
    }

    private static Object eval(DynamicObject header, List<String> parts, Map<String, DynamicObject> bound) {
        if (parts.size() == 1) {
            return Values.pk(first(values(header, parts.get(0), bound)));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String part : parts) {
            BigDecimal v = Values.decimal(first(values(header, part, bound)));
            sum = v == null ? sum : sum.add(v);
        }
        return sum;
    }
}
