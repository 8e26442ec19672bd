// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Small SQL-like expressions used in query selectors and data set operations: names (dotted
 * paths), numbers, 'text', null, + - * /, comparisons, is [not] null, [not] in (..),
 * [not] like, and/or/not, and case when .. then .. else .. end.
 */
public final class Expr {

    /** A parsed expression, evaluated against a lookup of names. */
    public interface Node {
        Object eval(Function<String, Object> names);
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final List<String> names = new ArrayList<>();

    private Expr(String text) {
        tokenize(text);
    }

    /** Parses an expression. */
    public static Node parse(String text) {
        Expr p = new Expr(text);
        Node n = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return n;
    }

    /** The names (paths) an expression reads. */
    public static List<String> names(String text) {
        Expr p = new Expr(text);
        p.or();
        return p.names;
    }

    /** True when the text is a plain (dotted) name. */
    public static boolean isName(String text) {
        return text.matches("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
    }

    /** The truth of a condition value (null is false). */
    public static boolean truth(Object v) {
        return v != null && Kinds.toBoolean(v);
    }

    // ---------------------------------------------------------------- tokens

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                tokens.add(sb.toString());
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && Set.of("<=", ">=", "<>", "!=", "==").contains(s.substring(i, i + 2))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word) && !peek().startsWith("'")) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " at " + peek());
        }
    }

    // ---------------------------------------------------------------- grammar

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node a = left;
            Node b = and();
            left = n -> truth(a.eval(n)) || truth(b.eval(n));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node a = left;
            Node b = not();
            left = n -> truth(a.eval(n)) && truth(b.eval(n));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node a = not();
            return n -> !truth(a.eval(n));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String op = peek().toLowerCase(Locale.ROOT);
        switch (op) {
            case "=":
            case "==":
            case "<>":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=": {
                pos++;
                Node right = additive();
                String cmp = op;
                return n -> {
                    Object a = left.eval(n);
                    Object b = right.eval(n);
                    // A comparison with a null side gives false here, and a not around it then
                    // gives true, so "not (a = b)" holds when a is null; in SQL the comparison is
                    // unknown, not keeps it unknown, and a where clause drops the row.
                    if (a == null || b == null) {
                        return false;
                    }
                    Integer c = Kinds.compare(a, b);
                    if (c == null) {
                        return false;
                    }
                    switch (cmp) {
                        case "<>":
                        case "!=":
                            return c != 0;
                        case "<":
                            return c < 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        default:
                            return c == 0;
                    }
                };
            }
            case "is": {
                pos++;
                boolean negate = accept("not");
                expect("null");
                return n -> (left.eval(n) == null) != negate;
            }
            default:
                break;
        }
        boolean negate = false;
        if (op.equals("not")) {
            String next = pos + 1 < tokens.size() ? tokens.get(pos + 1).toLowerCase(Locale.ROOT) : "";
            if (next.equals("in") || next.equals("like")) {
                pos++;
                negate = true;
                op = next;
            }
        }
        boolean neg = negate;
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            if (!peek().equals(")")) {
                items.add(or());
                while (accept(",")) {
                    items.add(or());
                }
            }
            expect(")");
            return n -> {
                Object a = left.eval(n);
                boolean found = false;
                for (Node item : items) {
                    found |= Kinds.eq(a, item.eval(n));
                }
                return found != neg;
            };
        }
        if (accept("like")) {
            Node right = additive();
            return n -> {
                Object a = left.eval(n);
                Object b = right.eval(n);
                return (a != null && b != null && like(a.toString(), b.toString())) != neg;
            };
        }
        return left;
    }

    private Node additive() {
        Node left = multiplicative();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node a = left;
            Node b = multiplicative();
            left = n -> arithmetic(op, a.eval(n), b.eval(n));
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            String op = tokens.get(pos++);
            Node a = left;
            Node b = unary();
            left = n -> arithmetic(op, a.eval(n), b.eval(n));
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            Node a = unary();
            return n -> arithmetic("-", BigDecimal.ZERO, a.eval(n));
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        if (t.startsWith("'")) {
            pos++;
            String text = t.substring(1);
            return n -> text;
        }
        if (Character.isDigit(t.charAt(0))) {
            pos++;
            BigDecimal d = new BigDecimal(t);
            return n -> d;
        }
        if (accept("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (accept("null")) {
            return n -> null;
        }
        if (accept("true")) {
            return n -> Boolean.TRUE;
        }
        if (accept("false")) {
            return n -> Boolean.FALSE;
        }
        if (accept("case")) {
            List<Node[]> whens = new ArrayList<>();
            while (accept("when")) {
                Node cond = or();
                expect("then");
                whens.add(new Node[]{cond, or()});
            }
            Node otherwise = accept("else") ? or() : null;
            expect("end");
            return n -> {
                for (Node[] w : whens) {
                    if (truth(w[0].eval(n))) {
                        return w[1].eval(n);
                    }
                }
                return otherwise != null ? otherwise.eval(n) : null;
            };
        }
        if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
            pos++;
            names.add(t);
            return n -> n.apply(t);
        }
        throw new IllegalArgumentException("unexpected " + t + " in expression");
    }

    private static Object arithmetic(String op, Object a, Object b) {
        BigDecimal x = Kinds.toDecimal(Kinds.plain(a));
        BigDecimal y = Kinds.toDecimal(Kinds.plain(b));
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            case "/":
                // Division or remainder by zero gives null here, and the null then spreads through
                // the rest of the arithmetic; standard SQL raises a division-by-zero error
                // instead.
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
            default:
                return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    /** SQL like: % any text, _ one character; case is ignored. */
    public static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
}
