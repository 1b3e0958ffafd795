package ru.pellatec.impl.queries;

import java.util.List;

/**
 * SQL text and its parameters, run against the prepared town database by DatabaseHelper.
 */
public class Query {

    private final String sql;
    private final String[] arguments;

    public Query(String sql, Object... arguments) {
        this.sql = sql;
        this.arguments = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            this.arguments[i] = arguments[i] == null ? null : arguments[i].toString();
        }
    }

    public String getSql() {
        return sql;
    }

    public String[] getArguments() {
        return arguments;
    }

    /**
     * "?, ?, ?" for an IN list of the given size; an empty list gives "".
     */
    public static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }

        return builder.toString();
    }

    static Object[] withFirst(Object first, List<Long> rest) {
        Object[] answer = new Object[rest.size() + 1];
        answer[0] = first;
        for (int i = 0; i < rest.size(); i++) {
            answer[i + 1] = rest.get(i);
        }

        return answer;
    }
}
