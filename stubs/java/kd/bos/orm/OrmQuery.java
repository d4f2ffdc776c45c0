// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * A query on an entity by dotted field paths ("billno", "entryentity.qty", "entry.sub.id",
 * "material.number", "material_id", "tags.number"): entries and relation tables are joined by
 * their parent key, basedata tables by the id column. One result row per distinct row of the
 * deepest entry a selected field belongs to.
 */
public final class OrmQuery {

    private static final class Node {
        final OrmTable table;
        final String alias;
        final boolean multi;

        Node(OrmTable table, String alias, boolean multi) {
            this.table = table;
            this.alias = alias;
            this.multi = multi;
        }
    }

    private final OrmTable root;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    /** Path key of the node the last resolved path ended in. */
    private String lastNodeKey;

    public OrmQuery(IDataEntityType type) {
        this.root = OrmTable.of(type);
        nodes.put("", new Node(root, "t0", false));
    }

    /** Runs the query; select items are "path [as] [alias]" separated by commas. */
    public DataSet run(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<String> multiKeys = new ArrayList<>();
        for (String item : splitSelect(selectFields)) {
            String[] parts = item.trim().split("\\s+");
            String path = parts[0];
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length >= 2 ? parts[1] : path;
            resolve(path);
            names.add(alias);
            types.add(lastType);
            exprs.add(lastExpr);
            for (String key = lastNodeKey; key != null; key = parentKey(key)) {
                if (nodes.get(key).multi && !multiKeys.contains(key)) {
                    multiKeys.add(key);
                }
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this::resolve, params));
                }
            }
        }
        List<String> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                resolve(parts[0]);
                orders.add(lastExpr + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : ""));
            }
        }
        if (orders.isEmpty()) {
            orders.add("t0." + DBManager.quote(root.pkColumn));
            for (Map.Entry<String, Node> e : nodes.entrySet()) {
                Node n = e.getValue();
                if (multiKeys.contains(e.getKey())) {
                    if (n.table.seqColumn != null) {
                        orders.add(n.alias + "." + DBManager.quote(n.table.seqColumn));
                    }
                    orders.add(n.alias + "." + DBManager.quote(n.table.pkColumn));
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT DISTINCT ");
        for (int i = 0; i < exprs.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(exprs.get(i));
        }
        sql.append(exprs.isEmpty() ? "" : ", ").append("t0.").append(DBManager.quote(root.pkColumn));
        for (String key : multiKeys) {
            Node n = nodes.get(key);
            sql.append(", ").append(n.alias).append('.').append(DBManager.quote(n.table.pkColumn));
        }
        for (String o : orders) {
            sql.append(", ").append(o.replace(" DESC", ""));
        }
        sql.append(" FROM ").append(DBManager.quote(root.table)).append(" t0").append(joins).append(where);
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        int width = names.size();
        List<Object[]> rows = DBManager.query(sql.toString(), params.toArray(), rs -> read(rs, width));
        return new DataSet(names.toArray(new String[0]), types.toArray(new Class<?>[0]), rows);
    }

    private static List<Object[]> read(ResultSet rs, int width) throws java.sql.SQLException {
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[width];
            for (int i = 0; i < width; i++) {
                row[i] = DBManager.fromJdbc(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<String> splitSelect(String select) {
        List<String> items = new ArrayList<>();
        if (select == null) {
            return items;
        }
        for (String item : select.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private String lastExpr;
    private Class<?> lastType;

    /** Column of a field path, joining what it passes through. */
    public QFilter.Column resolve(String path) {
        String[] segs = path.trim().split("\\.");
        String key = "";
        Node node = nodes.get(key);
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            OrmTable t = node.table;
            if (seg.equalsIgnoreCase(t.pk.getName()) || seg.equalsIgnoreCase(t.pkColumn)) {
                if (last) {
                    return column(key, node, t.pkColumn, t.pkType);
                }
                throw notFound(path);
            }
            OrmTable child = t.child(seg);
            if (child != null) {
                key = key.isEmpty() ? seg : key + "." + seg;
                node = join(key, node, child, node.alias + "." + DBManager.quote(t.pkColumn),
                        DBManager.quote(child.fkColumn), true);
                if (child.relation) {
                    OrmTable.Field ref = child.relationRef();
                    boolean ownField = !last && (child.field(segs[i + 1]) != null
                            || segs[i + 1].equalsIgnoreCase(child.pk.getName()));
                    if (ref != null && (last || !ownField)) {
                        if (last) {
                            return column(key, node, ref.column, ref.valueType);
                        }
                        String refKey = key + "." + ref.prop.getName();
                        node = joinRef(refKey, node, ref);
                        key = refKey;
                        if (node == null) {
                            throw notFound(path);
                        }
                    }
                } else if (last) {
                    return column(key, node, child.pkColumn, child.pkType);
                }
                continue;
            }
            OrmTable.Field f = t.field(seg);
            if (f == null && t.seqColumn != null && "seq".equalsIgnoreCase(seg) && last) {
                return column(key, node, t.seqColumn, Integer.class);
            }
            if (f == null) {
                throw notFound(path);
            }
            if (last || !f.ref) {
                if (!last) {
                    throw notFound(path);
                }
                return column(key, node, f.column, f.isLocaleText() ? String.class : f.valueType);
            }
            IDataEntityType refType = f.refType();
            if (i + 1 == segs.length - 1 && refType != null
                    && segs[i + 1].equalsIgnoreCase(refType.getPrimaryKey().getName())) {
                return column(key, node, f.column, f.valueType);
            }
            key = key.isEmpty() ? seg : key + "." + seg;
            node = joinRef(key, node, f);
            if (node == null) {
                throw notFound(path);
            }
        }
        throw notFound(path);
    }

    private QFilter.Column column(String key, Node node, String column, Class<?> type) {
        lastNodeKey = key;
        lastExpr = node.alias + "." + DBManager.quote(column);
        lastType = type;
        return new QFilter.Column(lastExpr, type);
    }

    private Node joinRef(String key, Node from, OrmTable.Field f) {
        IDataEntityType refType = f.refType();
        if (refType == null) {
            return null;
        }
        OrmTable rt = OrmTable.of(refType);
        return join(key, from, rt, from.alias + "." + DBManager.quote(f.column), DBManager.quote(rt.pkColumn), false);
    }

    private Node join(String key, Node from, OrmTable table, String fromExpr, String toColumn, boolean multi) {
        Node n = nodes.get(key);
        if (n == null) {
            n = new Node(table, "t" + nodes.size(), multi);
            nodes.put(key, n);
            joins.append(" LEFT JOIN ").append(DBManager.quote(table.table)).append(' ').append(n.alias)
                    .append(" ON ").append(n.alias).append('.').append(toColumn).append(" = ").append(fromExpr);
        }
        return n;
    }

    private static String parentKey(String key) {
        if (key.isEmpty()) {
            return null;
        }
        int dot = key.lastIndexOf('.');
        return dot < 0 ? "" : key.substring(0, dot);
    }

    private KDException notFound(String path) {
        return new KDException(BosErrorCode.fieldNotExist,
                String.format(Locale.ROOT, "%s has no field %s", root.type.getName(), path));
    }
}
