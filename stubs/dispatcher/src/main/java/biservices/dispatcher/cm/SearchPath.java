/*
 * Stand-in for the Content Manager of the dispatcher: the search path language its callers use, an XPath-like
 * selection of store objects. Paths: '/' and '//' from the root, '~' (the caller's account), '~~' (the caller's
 * session), storeID("…"), CAMID("…"), defaultOutput(path), membership(path) (the groups and roles that hold the
 * selected objects as members), expandMembers(path, "includeGroups") (their members), unions with '|'. Steps: a class name or '*', the axes
 * child::, descendant::, descendant-or-self::, self::, parent:: and '.', '..'. Predicates: @prop compared with
 * = != < <= > >=, and, or, not(), permission('…'), isNull('…'), hasProperty('…'), containsReferences(@prop, path),
 * contains(), starts-with(), last(), position() and positions [n].
 */
package biservices.dispatcher.cm;

import com.ibm.bi.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class SearchPath {

	/** What a path is evaluated for: the store and the caller. */
	public interface Context {
		Store store();

		/** The caller's account object, or null. */
		JsonObject account();

		/** The caller's session object, or null. */
		JsonObject session();

		/** True if the caller holds the permission on the object. */
		boolean permission(JsonObject o, String permission);
	}

	/** A malformed search path. */
	public static final class SyntaxException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		SyntaxException(String path, int pos, String what) {
			super("Invalid search path at " + pos + " (" + what + "): " + path);
		}
	}

	private final String text;
	private final Expr expr;

	private SearchPath(String text) {
		this.text = text;
		Parser p = new Parser(text);
		expr = p.union();
		if (p.peek() != null) {
			throw p.error("unexpected '" + p.peek() + "'");
		}
	}

	public static SearchPath parse(String text) {
		return new SearchPath(text);
	}

	/** The selected objects, in document order of their first selection, without duplicates. */
	public List<JsonObject> select(Context ctx) {
		Object v = expr.eval(ctx, null, 1, 1);
		if (!(v instanceof List)) {
			throw new SyntaxException(text, 0, "not a path");
		}
		return new ArrayList<>(new LinkedHashSet<>(nodes(v)));
	}

	@Override
	public String toString() {
		return text;
	}

	// ---------------------------------------------------------------- values

	@SuppressWarnings("unchecked")
	private static List<JsonObject> nodes(Object v) {
		return (List<JsonObject>) v;
	}

	/** The values of a property as text, for comparison: several for arrays and multilingual maps. */
	static List<String> propertyValues(Context ctx, JsonObject o, String name) {
		List<String> out = new ArrayList<>();
		Object v;
		switch (name) {
		case "storeID":
			v = o.get("id");
			break;
		case "objectClass":
			v = o.get("type");
			break;
		case "searchPath":
			v = ctx.store().searchPath(o);
			break;
		case "name":
			v = o.get("name");
			if (v == null) {
				v = o.get("defaultName");
			}
			break;
		case "shown":
			v = !Boolean.TRUE.equals(o.get("hidden"));
			break;
		case "id":
			v = o.get(Store.CAMID);
			break;
		case "type":
			v = o.containsKey("scheduleType") ? o.get("scheduleType") : o.get("type");
			break;
		default:
			v = o.get(name);
		}
		flatten(v, out);
		return out;
	}

	private static void flatten(Object v, List<String> out) {
		if (v == null) {
			return;
		}
		if (v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			if (m.containsKey("id")) {
				out.add(String.valueOf(m.get("id")));
			} else if (m.containsKey("searchPath")) {
				out.add(String.valueOf(m.get("searchPath")));
			} else {
				for (Object x : m.values()) {
					flatten(x, out);
				}
			}
		} else if (v instanceof Collection) {
			for (Object x : (Collection<?>) v) {
				flatten(x, out);
			}
		} else {
			out.add(v.toString());
		}
	}

	static boolean isNull(Object v) {
		return v == null || (v instanceof String && ((String) v).isEmpty())
				|| (v instanceof Collection && ((Collection<?>) v).isEmpty()) || (v instanceof Map && ((Map<?, ?>) v).isEmpty());
	}

	private static List<String> atoms(Context ctx, Object v) {
		List<String> out = new ArrayList<>();
		if (v instanceof List) {
			for (Object x : (List<?>) v) {
				out.add(x instanceof JsonObject ? ((JsonObject) x).getString("id") : String.valueOf(x));
			}
		} else if (v instanceof Double) {
			double d = (Double) v;
			out.add(d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d));
		} else {
			out.add(String.valueOf(v));
		}
		return out;
	}

	private static boolean truth(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof List) {
			return !((List<?>) v).isEmpty();
		}
		if (v instanceof Double) {
			return (Double) v != 0;
		}
		return v != null && !v.toString().isEmpty();
	}

	private static boolean compare(String op, String a, String b) {
		int c;
		Double x = number(a);
		Double y = number(b);
		if (x != null && y != null) {
			c = Double.compare(x, y);
		} else if (op.equals("=") || op.equals("!=")) {
			c = a.equals(b) ? 0 : 1;
		} else {
			c = a.compareTo(b);
		}
		switch (op) {
		case "=": return c == 0;
		case "!=": return c != 0;
		case "<": return c < 0;
		case "<=": return c <= 0;
		case ">": return c > 0;
		default: return c >= 0;
		}
	}

	private static Double number(String s) {
		try {
			return s.isEmpty() ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- expressions

	/** An expression evaluated for a context object (null outside predicates), its position and the set size. */
	private interface Expr {
		Object eval(Context ctx, JsonObject node, int position, int size);
	}

	private static final class Step {
		final String axis;
		final String test;
		final List<Expr> predicates = new ArrayList<>();

		Step(String axis, String test) {
			this.axis = axis;
			this.test = test;
		}

		List<JsonObject> apply(Context ctx, List<JsonObject> input) {
			LinkedHashSet<JsonObject> out = new LinkedHashSet<>();
			for (JsonObject o : input) {
				List<JsonObject> candidates = new ArrayList<>();
				switch (axis) {
				case "self":
					candidates.add(o);
					break;
				case "parent":
					JsonObject p = ctx.store().parent(o);
					if (p != null) {
						candidates.add(p);
					}
					break;
				case "descendant":
					candidates.addAll(ctx.store().descendants(o));
					break;
				case "descendant-or-self":
					candidates.add(o);
					candidates.addAll(ctx.store().descendants(o));
					break;
				default:
					candidates.addAll(ctx.store().children(o));
				}
				List<JsonObject> matched = new ArrayList<>();
				for (JsonObject c : candidates) {
					if (test.equals("*") || test.equals("node()") || test.equals(c.getString("type"))) {
						matched.add(c);
					}
				}
				out.addAll(filter(ctx, matched, predicates));
			}
			return new ArrayList<>(out);
		}
	}

	static List<JsonObject> filter(Context ctx, List<JsonObject> in, List<Expr> predicates) {
		List<JsonObject> current = in;
		for (Expr predicate : predicates) {
			List<JsonObject> next = new ArrayList<>();
			for (int i = 0; i < current.size(); i++) {
				Object v = predicate.eval(ctx, current.get(i), i + 1, current.size());
				if (v instanceof Double ? ((Double) v).intValue() == i + 1 : truth(v)) {
					next.add(current.get(i));
				}
			}
			current = next;
		}
		return current;
	}

	/** @name: the values of a property of the context object. */
	private static final class PropertyRef implements Expr {
		final String name;

		PropertyRef(String name) {
			this.name = name;
		}

		@Override
		public Object eval(Context ctx, JsonObject node, int position, int size) {
			return propertyValues(ctx, node, name);
		}
	}

	/** A path: a start (root, function, '~', '~~') followed by steps. */
	private static final class PathExpr implements Expr {
		Expr start;
		final List<Expr> startPredicates = new ArrayList<>();
		final List<Step> steps = new ArrayList<>();

		@Override
		public Object eval(Context ctx, JsonObject node, int position, int size) {
			List<JsonObject> current;
			if (start == null) {
				current = new ArrayList<>();
				current.add(ctx.store().root());
			} else {
				current = nodes(start.eval(ctx, node, position, size));
			}
			current = filter(ctx, current, startPredicates);
			for (Step step : steps) {
				current = step.apply(ctx, current);
			}
			return current;
		}
	}

	// ---------------------------------------------------------------- parser

	private static final class Parser {
		private final String s;
		private final List<String> tokens = new ArrayList<>();
		private final List<Integer> positions = new ArrayList<>();
		private int i;

		Parser(String s) {
			this.s = s;
			tokenize();
		}

		SyntaxException error(String what) {
			return new SyntaxException(s, i < positions.size() ? positions.get(i) : s.length(), what);
		}

		private void tokenize() {
			int p = 0;
			while (p < s.length()) {
				char c = s.charAt(p);
				int start = p;
				if (Character.isWhitespace(c)) {
					p++;
					continue;
				}
				if (c == '"' || c == '\'') {
					StringBuilder b = new StringBuilder();
					p++;
					while (true) {
						if (p >= s.length()) {
							throw new SyntaxException(s, start, "unterminated string");
						}
						char d = s.charAt(p);
						if (d == c) {
							if (p + 1 < s.length() && s.charAt(p + 1) == c) {
								b.append(c);
								p += 2;
								continue;
							}
							p++;
							break;
						}
						b.append(d);
						p++;
					}
					add("'" + b, start);
					continue;
				}
				String two = p + 1 < s.length() ? s.substring(p, p + 2) : "";
				if (two.equals("//") || two.equals("~~") || two.equals("!=") || two.equals("<=") || two.equals(">=")
						|| two.equals("::") || two.equals("..")) {
					add(two, start);
					p += 2;
					continue;
				}
				if ("/[]()|@=<>,~*".indexOf(c) >= 0) {
					add(String.valueOf(c), start);
					p++;
					continue;
				}
				if (Character.isDigit(c) || (c == '-' && p + 1 < s.length() && Character.isDigit(s.charAt(p + 1)))) {
					p++;
					while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
						p++;
					}
					add("#" + s.substring(start, p), start);
					continue;
				}
				if (Character.isLetter(c) || c == '_' || c == '.') {
					p++;
					while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || "_-.".indexOf(s.charAt(p)) >= 0)) {
						p++;
					}
					add(s.substring(start, p), start);
					continue;
				}
				throw new SyntaxException(s, p, "unexpected character '" + c + "'");
			}
		}

		private void add(String token, int pos) {
			tokens.add(token);
			positions.add(pos);
		}

		String peek() {
			return i < tokens.size() ? tokens.get(i) : null;
		}

		String peek(int ahead) {
			return i + ahead < tokens.size() ? tokens.get(i + ahead) : null;
		}

		boolean accept(String t) {
			if (t.equals(peek())) {
				i++;
				return true;
			}
			return false;
		}

		void expect(String t) {
			if (!accept(t)) {
				throw error("expected '" + t + "'");
			}
		}

		String next() {
			String t = peek();
			if (t == null) {
				throw error("unexpected end");
			}
			i++;
			return t;
		}

		Expr union() {
			return union(path());
		}

		/** The first operand, or its union with the paths that follow it after '|'. */
		Expr union(Expr first) {
			if (!"|".equals(peek())) {
				return first;
			}
			List<Expr> parts = new ArrayList<>();
			parts.add(first);
			while (accept("|")) {
				parts.add(path());
			}
			return (ctx, node, position, size) -> {
				List<JsonObject> all = new ArrayList<>();
				for (Expr e : parts) {
					all.addAll(nodes(e.eval(ctx, node, position, size)));
				}
				return all;
			};
		}

		/** A path, which must start here. */
		PathExpr path() {
			PathExpr path = new PathExpr();
			String t = peek();
			if ("/".equals(t)) {
				next();
				if (peek() == null || isPathEnd(peek())) {
					return path;
				}
				path.steps.add(step());
			} else if ("//".equals(t)) {
				next();
				path.steps.add(descendantStep());
			} else if ("~~".equals(t) || "~".equals(t)) {
				next();
				boolean session = t.equals("~~");
				path.start = (ctx, node, position, size) -> single(session ? ctx.session() : ctx.account());
				predicates(path.startPredicates);
			} else if (t != null && isName(t) && "(".equals(peek(1))) {
				path.start = function(true);
				predicates(path.startPredicates);
			} else {
				path.steps.add(step());
			}
			while (true) {
				if (accept("/")) {
					path.steps.add(step());
				} else if (accept("//")) {
					path.steps.add(descendantStep());
				} else {
					break;
				}
			}
			return path;
		}

		private boolean isPathEnd(String t) {
			return t.equals("|") || t.equals("]") || t.equals(")") || t.equals(",");
		}

		private Step descendantStep() {
			Step s = step();
			if (s.axis.equals("child")) {
				Step d = new Step("descendant", s.test);
				d.predicates.addAll(s.predicates);
				return d;
			}
			return s;
		}

		private Step step() {
			String axis = "child";
			Step step;
			if (accept(".")) {
				step = new Step("self", "*");
			} else if (accept("..")) {
				step = new Step("parent", "*");
			} else {
				String t = next();
				if ("::".equals(peek())) {
					next();
					axis = t;
					if (!List.of("child", "descendant", "descendant-or-self", "self", "parent").contains(axis)) {
						throw error("unknown axis " + axis);
					}
					t = next();
				}
				if (!t.equals("*") && !isName(t)) {
					throw error("expected a class name");
				}
				if (t.equals("node") && accept("(")) {
					expect(")");
					t = "node()";
				}
				step = new Step(axis, t);
			}
			predicates(step.predicates);
			return step;
		}

		private void predicates(List<Expr> into) {
			while (accept("[")) {
				into.add(or());
				expect("]");
			}
		}

		private Expr or() {
			Expr left = and();
			while (accept("or")) {
				Expr l = left;
				Expr r = and();
				left = (ctx, node, position, size) -> truth(l.eval(ctx, node, position, size)) || truth(r.eval(ctx, node, position, size));
			}
			return left;
		}

		private Expr and() {
			Expr left = comparison();
			while (accept("and")) {
				Expr l = left;
				Expr r = comparison();
				left = (ctx, node, position, size) -> truth(l.eval(ctx, node, position, size)) && truth(r.eval(ctx, node, position, size));
			}
			return left;
		}

		private Expr comparison() {
			Expr left = primary();
			String op = peek();
			if (op != null && List.of("=", "!=", "<", "<=", ">", ">=").contains(op)) {
				next();
				Expr right = primary();
				Expr l = left;
				return (ctx, node, position, size) -> {
					List<String> a = atoms(ctx, l.eval(ctx, node, position, size));
					List<String> b = atoms(ctx, right.eval(ctx, node, position, size));
					for (String x : a) {
						for (String y : b) {
							if (compare(op, x, y)) {
								return true;
							}
						}
					}
					return false;
				};
			}
			return left;
		}

		private Expr primary() {
			String t = peek();
			if (t == null) {
				throw error("unexpected end");
			}
			if (accept("(")) {
				Expr e = or();
				expect(")");
				return e;
			}
			if (accept("@")) {
				return new PropertyRef(next());
			}
			if (t.startsWith("'")) {
				next();
				String value = t.substring(1);
				return (ctx, node, position, size) -> value;
			}
			if (t.startsWith("#")) {
				next();
				Double value = Double.valueOf(t.substring(1));
				return (ctx, node, position, size) -> value;
			}
			if (isName(t) && "(".equals(peek(1))) {
				Expr f = function(false);
				if ("/".equals(peek()) || "//".equals(peek())) {
					PathExpr path = new PathExpr();
					path.start = f;
					while (true) {
						if (accept("/")) {
							path.steps.add(step());
						} else if (accept("//")) {
							path.steps.add(descendantStep());
						} else {
							break;
						}
					}
					return path;
				}
				return f;
			}
			return path();
		}

		private boolean isName(String t) {
			return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
		}

		private List<Expr> arguments() {
			List<Expr> args = new ArrayList<>();
			expect("(");
			if (!accept(")")) {
				do {
					args.add(union(or())); // a path argument may be a union: expandMembers(A|B, "includeGroups")
				} while (accept(","));
				expect(")");
			}
			return args;
		}

		/** A function call; at the start of a path only the functions that select objects are allowed. */
		private Expr function(boolean pathStart) {
			String name = next();
			List<Expr> args = arguments();
			switch (name) {
			case "storeID":
				return (ctx, node, position, size) -> {
					List<JsonObject> out = new ArrayList<>();
					for (String id : atoms(ctx, args.get(0).eval(ctx, node, position, size))) {
						add(out, ctx.store().get(id));
					}
					return out;
				};
			case "CAMID":
				return (ctx, node, position, size) -> {
					List<JsonObject> out = new ArrayList<>();
					for (String id : atoms(ctx, args.get(0).eval(ctx, node, position, size))) {
						add(out, ctx.store().byCamid(id));
					}
					return out;
				};
			case "membership":
				// the groups and roles whose members hold the selected objects
				return (ctx, node, position, size) -> {
					List<JsonObject> out = new ArrayList<>();
					List<String> ids = new ArrayList<>();
					for (JsonObject o : nodes(args.get(0).eval(ctx, node, position, size))) {
						ids.add(o.getString("id"));
					}
					for (JsonObject o : ctx.store().descendants(ctx.store().root())) {
						if (o.get("members") instanceof List) {
							for (Object m : (List<?>) o.get("members")) {
								if (m instanceof Map && ids.contains(((Map<?, ?>) m).get("id"))) {
									add(out, o);
									break;
								}
							}
						}
					}
					return out;
				};
			case "expandMembers":
				// the members of the selected groups and roles, those of their member groups and roles too; with
				// "includeGroups" the member groups and roles themselves as well
				return (ctx, node, position, size) -> {
					boolean groups = args.size() > 1 && atoms(ctx, args.get(1).eval(ctx, node, position, size)).contains("includeGroups");
					List<JsonObject> out = new ArrayList<>();
					List<JsonObject> todo = new ArrayList<>(nodes(args.get(0).eval(ctx, node, position, size)));
					for (int i = 0; i < todo.size(); i++) {
						for (Object m : todo.get(i).get("members") instanceof List ? (List<?>) todo.get(i).get("members") : List.of()) {
							JsonObject member = m instanceof Map ? ctx.store().get((String) ((Map<?, ?>) m).get("id")) : null;
							if (member != null && !todo.contains(member)) {
								boolean group = member.get("members") instanceof List || !"account".equals(member.getString("type"));
								if (!group || groups) {
									add(out, member);
								}
								todo.add(member);
							}
						}
					}
					return out;
				};
			case "defaultOutput":
				return (ctx, node, position, size) -> {
					List<JsonObject> out = new ArrayList<>();
					for (JsonObject o : nodes(args.get(0).eval(ctx, node, position, size))) {
						JsonObject latest = null;
						for (JsonObject d : ctx.store().descendants(o)) {
							if ("output".equals(d.getString("type"))) {
								latest = d;
							}
						}
						add(out, latest);
					}
					return out;
				};
			default:
				if (pathStart) {
					throw error("unknown path function " + name);
				}
			}
			switch (name) {
			case "not":
				return (ctx, node, position, size) -> !truth(args.get(0).eval(ctx, node, position, size));
			case "true":
				return (ctx, node, position, size) -> true;
			case "false":
				return (ctx, node, position, size) -> false;
			case "last":
				return (ctx, node, position, size) -> (double) size;
			case "position":
				return (ctx, node, position, size) -> (double) position;
			case "permission":
				return (ctx, node, position, size) -> ctx.permission(node, atoms(ctx, args.get(0).eval(ctx, node, position, size)).get(0));
			case "isNull":
			case "hasProperty":
				return (ctx, node, position, size) -> {
					String prop = propertyName(ctx, args.get(0), node, position, size);
					boolean isNull = propertyValues(ctx, node, prop).isEmpty() && isNull(node.get(prop));
					return name.equals("isNull") ? isNull : !isNull;
				};
			case "containsReferences":
				return (ctx, node, position, size) -> {
					List<String> refs = atoms(ctx, args.get(0).eval(ctx, node, position, size));
					for (JsonObject o : nodes(args.get(1).eval(ctx, node, position, size))) {
						if (refs.contains(o.getString("id"))) {
							return true;
						}
					}
					return false;
				};
			case "contains":
			case "starts-with":
				return (ctx, node, position, size) -> {
					String needle = atoms(ctx, args.get(1).eval(ctx, node, position, size)).get(0);
					for (String hay : atoms(ctx, args.get(0).eval(ctx, node, position, size))) {
						if (name.equals("contains") ? hay.contains(needle) : hay.startsWith(needle)) {
							return true;
						}
					}
					return false;
				};
			default:
				throw error("unknown function " + name);
			}
		}

		/** The property named by an argument: a property reference (@p) or a string ('p'). */
		private String propertyName(Context ctx, Expr arg, JsonObject node, int position, int size) {
			return arg instanceof PropertyRef ? ((PropertyRef) arg).name : atoms(ctx, arg.eval(ctx, node, position, size)).get(0);
		}

		private static List<JsonObject> single(JsonObject o) {
			List<JsonObject> out = new ArrayList<>();
			add(out, o);
			return out;
		}

		private static void add(List<JsonObject> out, JsonObject o) {
			if (o != null) {
				out.add(o);
			}
		}
	}
}
