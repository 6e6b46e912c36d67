// Stand-in for the Atlassian host API: Active Objects (and SAL's TransactionTemplate) over an in-memory H2 database.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects over one in-memory H2 database per instance. An entity interface becomes a table on first use,
 * named by {@code @Table} or the interface's simple name in UPPER_SNAKE ({@code AoSyncStatus}: {@code AO_SYNC_STATUS}).
 * Each property of its getters and setters is a column in UPPER_SNAKE ({@code getConnUID}: {@code CONN_UID}) or
 * named by {@code @PrimaryKey} (generated if {@code @AutoIncrement}); a property of an entity type is the key column
 * {@code <NAME>_ID}; arrays of entities (one-to-many) are not served. Where, order, limit and offset of queries go
 * to H2 as SQL. Entities are proxies holding the row as read; setters take effect on {@code save()}. Transactions
 * are per thread; nested ones join. SAL's {@link TransactionTemplate} runs its callback in such a transaction.
 */
public final class StandinActiveObjects implements ActiveObjects, TransactionTemplate, AutoCloseable {

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final Map<Class<?>, String> SQL_TYPES = Map.of(int.class, "INTEGER", Integer.class, "INTEGER",
            long.class, "BIGINT", Long.class, "BIGINT", boolean.class, "BOOLEAN", Boolean.class, "BOOLEAN",
            double.class, "DOUBLE PRECISION", Double.class, "DOUBLE PRECISION", Date.class, "TIMESTAMP");

    private final String url = "jdbc:h2:mem:standin-ao-" + DATABASES.incrementAndGet()
            + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000;NON_KEYWORDS=KEY,VALUE";
    private final Map<Class<?>, Meta> tables = new HashMap<>();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    /** The table of an entity interface. */
    private static final class Meta {
        final Class<?> type;
        final String table;
        final Map<String, String> columnOfMethod = new HashMap<>();
        final Map<String, String> sqlTypes = new LinkedHashMap<>();
        String pk;
        Class<?> pkType;

        Meta(Class<?> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            // Within a plugin, Active Objects prefixes table names with AO_ and a hash of the
            // plugin, while this stub uses the bare name, so raw SQL that names a table works only
            // in one of the two.
            this.table = table != null ? table.value().toUpperCase(Locale.ROOT) : snake(type.getSimpleName());
        }
    }

    private interface Sql<I, R> {
        R run(I input) throws SQLException;
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (transaction.get() != null) {
            return callback.doInTransaction();
        }
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.setAutoCommit(false);
            transaction.set(connection);
            try {
                T result = callback.doInTransaction();
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                transaction.remove();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Active Objects stand-in: " + e.getMessage(), e);
        }
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return executeInTransaction(action);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        Meta meta = meta(type);
        // Only the where, order, offset and limit of the query reach the SQL; its joins, grouping,
        // distinct flag and chosen fields are ignored in this stub, unlike Active Objects, which
        // puts them into the statement, so a query that joins another table fails here or returns
        // other rows.
        String sql = "SELECT * FROM " + quote(meta.table) + where(query)
                + (query.getOrderClause() != null ? " ORDER BY " + query.getOrderClause() : "")
                + (query.getOffset() > 0 ? " OFFSET " + query.getOffset() + " ROWS" : "")
                + (query.getLimit() >= 0 ? " FETCH FIRST " + query.getLimit() + " ROWS ONLY" : "");
        List<T> found = select(meta, sql, query.getWhereParams());
        @SuppressWarnings("unchecked")
        T[] array = (T[]) Array.newInstance(type, found.size());
        return found.toArray(array);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        Meta meta = meta(type);
        List<T> found = select(meta, "SELECT * FROM " + quote(meta.table) + " WHERE " + quote(meta.pk) + " = ?",
                new Object[] {key});
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Meta meta = meta(type);
        StringJoiner columns = new StringJoiner(", ", " (", ")");
        StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
        List<Object> values = new ArrayList<>();
        Object key = null;
        for (DBParam param : params) {
            String column = param.getField().toUpperCase(Locale.ROOT);
            if (!meta.sqlTypes.containsKey(column)) {
                throw new IllegalArgumentException("No column " + param.getField() + " in table " + meta.table);
            }
            columns.add(quote(column));
            marks.add("?");
            values.add(toDb(param.getValue()));
            key = column.equals(meta.pk) ? toDb(param.getValue()) : key;
        }
        String sql = "INSERT INTO " + quote(meta.table)
                + (values.isEmpty() ? " DEFAULT VALUES" : columns + marks.toString());
        Object given = key;
        Object inserted = work(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql, new String[] {meta.pk})) {
                bind(statement, values.toArray());
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    return given == null && keys.next() ? keys.getObject(1) : given;
                }
            }
        });
        @SuppressWarnings("unchecked")
        K typedKey = (K) toJava(inserted, meta.pkType);
        return get(type, typedKey);
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = row(entity);
            update("DELETE FROM " + quote(row.meta.table) + " WHERE " + quote(row.meta.pk) + " = ?", row.key);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + quote(meta(type).table) + where(Query.select().where(criteria)), parameters);
    }

    @Override
    public <T extends RawEntity<K>, K> int count(Class<T> type, Query query) {
        String sql = "SELECT COUNT(*) FROM " + quote(meta(type).table) + where(query);
        return work(connection -> query(connection, sql, query.getWhereParams(), result -> {
            result.next();
            return result.getInt(1);
        }));
    }

    /** Drops the database (Spring calls it when the Host's context closes). */
    @Override
    public void close() {
        update("SHUTDOWN");
    }

    private static String where(Query query) {
        String where = query.getWhereClause();
        return where == null || where.isBlank() ? "" : " WHERE " + where;
    }

    /** The rows as entities. */
    @SuppressWarnings("unchecked")
    private <T> List<T> select(Meta meta, String sql, Object[] params) {
        return work(connection -> query(connection, sql, params, result -> {
            List<T> found = new ArrayList<>();
            ResultSetMetaData columns = result.getMetaData();
            while (result.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    values.put(columns.getColumnLabel(i), result.getObject(i));
                }
                Row row = new Row(meta, values);
                found.add((T) Proxy.newProxyInstance(meta.type.getClassLoader(), new Class<?>[] {meta.type}, row));
            }
            return found;
        }));
    }

    private static <R> R query(Connection connection, String sql, Object[] params, Sql<ResultSet, R> reader)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet result = statement.executeQuery()) {
                return reader.run(result);
            }
        }
    }

    private int update(String sql, Object... params) {
        return work(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, toDb(params[i]));
        }
    }

    /** Runs the work on this thread's transaction, else on a connection of its own (auto-commit). */
    private <R> R work(Sql<Connection, R> work) {
        try {
            Connection connection = transaction.get();
            if (connection != null) {
                return work.run(connection);
            }
            try (Connection own = DriverManager.getConnection(url)) {
                return work.run(own);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Active Objects stand-in: " + e.getMessage(), e);
        }
    }

    /** The table of the entity type, created on first use on a connection of its own (DDL would commit). */
    private synchronized Meta meta(Class<?> type) {
        if (tables.containsKey(type)) {
            return tables.get(type);
        }
        Meta meta = new Meta(type);
        Map<String, List<Method>> properties = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            String property = property(method);
            if (property != null) {
                properties.computeIfAbsent(property, p -> new ArrayList<>()).add(method);
            }
        }
        properties.forEach((property, methods) -> {
            Class<?> javaType = null;
            PrimaryKey pk = null;
            StringLength length = null;
            boolean notNull = false;
            boolean autoIncrement = false;
            for (Method method : methods) {
                javaType = method.getParameterCount() == 0 ? method.getReturnType()
                        : javaType == null ? method.getParameterTypes()[0] : javaType;
                pk = pk != null ? pk : method.getAnnotation(PrimaryKey.class);
                length = length != null ? length : method.getAnnotation(StringLength.class);
                notNull |= method.isAnnotationPresent(NotNull.class);
                autoIncrement |= method.isAnnotationPresent(AutoIncrement.class);
            }
            // Array-typed properties, such as one-to-many getters, get no column here, so calling
            // them ends in UnsupportedOperationException, whereas Active Objects answers them by
            // querying the related table for the rows that point back at this entity.
            if (javaType.isArray()) {
                return;
            }
            boolean entity = RawEntity.class.isAssignableFrom(javaType);
            String column = pk != null && !pk.value().isEmpty() ? pk.value().toUpperCase(Locale.ROOT)
                    : snake(property) + (entity ? "_ID" : "");
            methods.forEach(method -> meta.columnOfMethod.put(method.getName(), column));
            String sqlType = sqlType(entity ? pkType(javaType) : javaType, length);
            if (pk != null) {
                meta.pk = column;
                meta.pkType = javaType;
                sqlType += autoIncrement ? " GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY" : " NOT NULL PRIMARY KEY";
            }
            if (pk != null || !meta.sqlTypes.containsKey(column)) {
                meta.sqlTypes.put(column, sqlType + (notNull && pk == null ? " NOT NULL" : ""));
            }
        });
        if (meta.pk == null) {
            throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey getter");
        }
        StringJoiner ddl = new StringJoiner(", ", "CREATE TABLE IF NOT EXISTS " + quote(meta.table) + " (", ")");
        meta.sqlTypes.forEach((column, sqlType) -> ddl.add(quote(column) + " " + sqlType));
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute(ddl.toString());
        } catch (SQLException e) {
            throw new IllegalStateException("Active Objects stand-in: table " + meta.table + ": " + e.getMessage(), e);
        }
        tables.put(type, meta);
        return meta;
    }

    /** The property of a getter ({@code getX}, {@code isX}) or setter ({@code setX}), else null. */
    private static String property(Method method) {
        String name = method.getName();
        int arity = method.getParameterCount();
        Class<?> returned = method.getReturnType();
        if (method.isDefault() || Modifier.isStatic(method.getModifiers())) {
            return null;
        } else if (arity == 0 && name.matches("get.+") && returned != void.class) {
            return name.substring(3);
        } else if (arity == 0 && name.matches("is.+") && (returned == boolean.class || returned == Boolean.class)) {
            return name.substring(2);
        }
        return arity == 1 && name.matches("set.+") ? name.substring(3) : null;
    }

    private static Class<?> pkType(Class<?> entityType) {
        for (Method method : entityType.getMethods()) {
            if (method.isAnnotationPresent(PrimaryKey.class)) {
                return method.getReturnType();
            }
        }
        throw new IllegalArgumentException(entityType.getName() + " has no @PrimaryKey getter");
    }

    private static String sqlType(Class<?> type, StringLength length) {
        int chars = length != null && type == String.class ? length.value() : 255;
        String sqlType = type == String.class || type.isEnum() ? (chars > 0 ? "VARCHAR(" + chars + ")" : "VARCHAR")
                : SQL_TYPES.get(type);
        if (sqlType == null) {
            throw new IllegalArgumentException("Active Objects stand-in: no column type for " + type.getName());
        }
        return sqlType;
    }

    /** UPPER_SNAKE: {@code ConnUID} to {@code CONN_UID}, {@code SAMLResultJson} to {@code SAML_RESULT_JSON}. */
    private static String snake(String name) {
        return name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z\\d])([A-Z])", "$1_$2")
                .toUpperCase(Locale.ROOT);
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    /** A value as stored: an entity by its key, an enum by its name, a Date as a Timestamp. */
    private static Object toDb(Object value) {
        if (value instanceof RawEntity) {
            return row(value).key;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** A stored value as the Java type (null of a primitive: its default). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object toJava(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        } else if (RawEntity.class.isAssignableFrom(type)) {
            return get((Class) type, toJava(value, pkType(type)));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, value.toString());
        } else if (type == Date.class) {
            return new Date(((Date) value).getTime());
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Row row(Object entity) {
        Row row = rowOrNull(entity);
        if (row == null) {
            throw new IllegalArgumentException("Not an entity of the Active Objects stand-in: " + entity);
        }
        return row;
    }

    private static Row rowOrNull(Object entity) {
        return entity != null && Proxy.isProxyClass(entity.getClass())
                && Proxy.getInvocationHandler(entity) instanceof Row ? (Row) Proxy.getInvocationHandler(entity) : null;
    }

    /** An entity: the row as read, and the values set since the last save. */
    private final class Row implements InvocationHandler {
        final Meta meta;
        final Object key;
        final Map<String, Object> values;
        final Map<String, Object> changed = new LinkedHashMap<>();

        Row(Meta meta, Map<String, Object> values) {
            this.meta = meta;
            this.values = values;
            this.key = values.get(meta.pk);
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName() + "/" + method.getParameterCount();
            switch (name) {
                case "equals/1":
                    Row other = rowOrNull(args[0]);
                    return other != null && other.meta == meta && key.equals(other.key);
                case "hashCode/0":
                    return meta.type.hashCode() * 31 + key.hashCode();
                case "toString/0":
                    return meta.type.getSimpleName() + "{" + meta.pk + "=" + key + "}";
                case "save/0":
                    save();
                    return null;
                default:
                    break;
            }
            String column = meta.columnOfMethod.get(method.getName());
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (column == null) {
                // Methods of RawEntity other than save, such as getEntityManager, getEntityType
                // and the property-change listener methods, end here with
                // UnsupportedOperationException, unlike Active Objects, whose entities answer all
                // of them.
                throw new UnsupportedOperationException("Active Objects stand-in: " + method);
            } else if (args != null && args.length == 1) {
                changed.put(column, toDb(args[0]));
                return null;
            }
            Object value = changed.containsKey(column) ? changed.get(column) : values.get(column);
            return toJava(value, method.getReturnType());
        }

        private void save() {
            if (!changed.isEmpty()) {
                StringJoiner sql = new StringJoiner(", ", "UPDATE " + quote(meta.table) + " SET ",
                        " WHERE " + quote(meta.pk) + " = ?");
                List<Object> params = new ArrayList<>();
                changed.forEach((column, value) -> {
                    sql.add(quote(column) + " = ?");
                    params.add(value);
                });
                params.add(key);
                update(sql.toString(), params.toArray());
                values.putAll(changed);
                changed.clear();
            }
        }
    }
}
