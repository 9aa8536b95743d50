/*
 * Stand-in for the Backendless service (not the real server): evaluates the where clauses that the
 * app sends to find, on rows held in memory by BackendlessStandIn.
 */
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grammar: expr = and (OR and)*; and = cond (AND cond)*; cond = '(' expr ')' | path op value |
 * path IN '(' value, ... ')'. Keywords in any letter case; op is one of = != <> < > <= >=.
 */
class WhereClause {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|!=|<>|<=|>=|=|<|>|\\(|\\)|,|[A-Za-z0-9_.\\-]+)");

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    /** Resolves a (dotted) path on a row: null where any step is missing. */
    private final Function<String, Function<Map<String, Object>, Object>> paths;

    private WhereClause(String clause, Function<String, Function<Map<String, Object>, Object>> paths) {
        this.paths = paths;
        Matcher m = TOKEN.matcher(clause);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, clause.length());
        }
        if (!clause.substring(end).trim().isEmpty())
            throw new IllegalArgumentException("Unexpected text in where clause: " + clause.substring(end));
    }

    static Predicate<Map<String, Object>> parse(String clause,
                                               Function<String, Function<Map<String, Object>, Object>> paths) {
        if (clause == null || clause.trim().isEmpty())
            return row -> true;
        WhereClause parser = new WhereClause(clause, paths);
        Predicate<Map<String, Object>> result = parser.or();
        if (parser.pos != parser.tokens.size())
            throw new IllegalArgumentException("Unexpected token in where clause: " + parser.tokens.get(parser.pos));
        return result;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> left = and();
        while (keyword("OR"))
            left = left.or(and());
        return left;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> left = condition();
        while (keyword("AND"))
            left = left.and(condition());
        return left;
    }

    private Predicate<Map<String, Object>> condition() {
        if (next().equals("(")) {
            Predicate<Map<String, Object>> inner = or();
            expect(")");
            return inner;
        }
        Function<Map<String, Object>, Object> field = paths.apply(tokens.get(pos - 1));
        if (keyword("IN")) {
            expect("(");
            List<String> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (next().equals(","));
            if (!tokens.get(pos - 1).equals(")"))
                throw new IllegalArgumentException("Expected ) in IN list");
            return row -> {
                Object actual = field.apply(row);
                for (String value : values)
                    if (compare(actual, value) == 0)
                        return true;
                return false;
            };
        }
        String op = next();
        String value = literal(next());
        return row -> {
            Integer c = compare(field.apply(row), value);
            if (c == null)
                return false;
            switch (op) {
                case "=": return c == 0;
                case "!=": case "<>": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                // The Backendless where syntax also has LIKE and IS NULL, but this stub knows only
                // the operators above. A clause such as name LIKE 'a%' or note IS NULL still
                // parses here, with LIKE or IS taken as op. It gives false for rows where the
                // field is null, and throws here when applied to any other row.
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        };
    }

    /** Compares a stored value with a literal by the stored value's type; null when not comparable. */
    private static Integer compare(Object actual, String literal) {
        if (actual == null)
            return null;
        if (actual instanceof Date)
            return Long.compare(((Date) actual).getTime(), Long.parseLong(literal));
        if (actual instanceof Number)
            return Double.compare(((Number) actual).doubleValue(), Double.parseDouble(literal));
        if (actual instanceof Boolean)
            return actual.toString().equalsIgnoreCase(literal) ? 0 : 1;
        return actual.toString().compareTo(literal);
    }

    private static String literal(String token) {
        if (token.startsWith("'"))
            return token.substring(1, token.length() - 1).replace("''", "'");
        return token;
    }

    private boolean keyword(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size())
            throw new IllegalArgumentException("Where clause ends too early");
        return tokens.get(pos++);
    }

    private void expect(String token) {
        if (!next().equals(token))
            throw new IllegalArgumentException("Expected " + token + " in where clause");
    }
}
