// Stand-in for the Atlassian host API: Active Objects' Query, not the real one.
package net.java.ao;

/** A select: SQL where condition with {@code ?} parameters, order clause, limit and offset. */
public class Query {

    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
