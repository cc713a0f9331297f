/*
 * Builds a MongoDB query from one parsed SELECT. run checks the statement's shape, records the
 * collection and its alias, turns WHERE into a filter and the paging clauses into skip and limit,
 * then picks one of three shapes. Plain column lists become a FindQuery. Aliases and computed
 * columns become a $match/$sort/$skip/$limit/$project pipeline. Grouping becomes a $group pipeline
 * built by group. Constructs the translation cannot express throw the private Unsupported, which
 * translate turns into a SqlSyntaxException at the statement's start. Each call uses a fresh
 * instance, because collection, alias and the accumulator maps fill up during one translation.
 */
package t3.utils.query.sql;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.bson.types.ObjectId;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsBooleanExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Top;
import t3.utils.execution.queries.AggregateQuery;
import t3.utils.execution.queries.ExecutedQuery;
import t3.utils.execution.queries.FindQuery;
import t3.utils.query.sql.errors.SqlSyntaxException;

/**
 * Translates an SQL SELECT on one collection into a MongoDB query: a find when the statement only
 * picks columns, filters, sorts and limits; an aggregation for GROUP BY, aggregate functions
 * (COUNT, SUM, AVG, MIN, MAX), HAVING, DISTINCT, aliases and computed columns.
 */
public final class SqlTranslator {

	/**
	 * Upper-case function names that make a SELECT item an aggregate and force the $group shape.
	 */
	private static final List<String> AGGREGATES = Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX");

	private final SqlStatement source;
	/**
	 * Set by run before any fieldPath call; fieldPath uses collection and alias to drop a leading
	 * collection name or alias from column names.
	 */
	private String collection;
	private String alias;

	private SqlTranslator(SqlStatement source) {
		this.source = source;
	}

	/** Translates the statement; the query is not yet bound to a database. */
	public static ExecutedQuery translate(SqlStatement statement) throws SqlSyntaxException {
		try {
			return new SqlTranslator(statement).run();
		} catch (Unsupported e) {
			// Every translation error points at the statement's first character; no finer position
			// is known here.
			throw new SqlSyntaxException(e.getMessage(), statement.getStart());
		}
	}

	/** A construct the translation cannot express. */
	private static final class Unsupported extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Unsupported(String message) {
			super(message);
		}
	}

	private ExecutedQuery run() {
		Statement statement = source.getStatement();
		// Only a plain SELECT gets past this check; set operations such as UNION, and every other
		// statement type, end here.
		if (!(statement instanceof PlainSelect)) {
			throw new Unsupported("Only SELECT statements on one collection can be run.");
		}
		PlainSelect select = (PlainSelect) statement;
		if (!(select.getFromItem() instanceof Table)) {
			throw new Unsupported("The SELECT needs FROM with a collection name.");
		}
		if (select.getJoins() != null && !select.getJoins().isEmpty()) {
			throw new Unsupported("JOIN is not supported.");
		}
		if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
			throw new Unsupported("WITH is not supported.");
		}
		Table table = (Table) select.getFromItem();
		// For example, FROM people p sets the collection to people and the alias to p, and FROM
		// db.people gives the collection db.people.
		collection = nameOf(table);
		alias = table.getAlias() == null ? null : SqlNames.unquote(table.getAlias().getName());

		// An aggregate function has no field before $group, so the function mapper throws. A WHERE
		// such as a = 1 AND b > 2 gives {a: 1, b: {$gt: 2}}, and a statement with no WHERE gets an
		// empty filter.
		Document filter = select.getWhere() == null ? new Document() : filter(select.getWhere(), this::fieldPath,
				f -> {
					throw new Unsupported("Aggregate functions are not allowed in WHERE: " + f);
				});
		int[] skipLimit = skipLimit(select);

		// The $group shape is chosen for GROUP BY, DISTINCT, HAVING, or an aggregate anywhere in
		// the arithmetic of a SELECT item, such as SUM(a) + 1.
		boolean needsGroup = select.getGroupBy() != null || select.getDistinct() != null || select.getHaving() != null
				|| select.getSelectItems().stream().anyMatch(i -> hasAggregate(i.getExpression()));
		if (needsGroup) {
			return group(select, filter, skipLimit);
		}
		// A find is enough when every item is * or a real column whose alias, if it has one,
		// equals the column's own field path. SELECT a, b AS b stays a find; SELECT a AS x does
		// not.
		boolean plain = select.getSelectItems().stream().allMatch(i -> i.getExpression() instanceof AllColumns
				|| (i.getExpression() instanceof Column && !isLiteralColumn((Column) i.getExpression())
						&& (i.getAlias() == null || SqlNames.unquote(i.getAlias().getName())
								.equals(fieldPath((Column) i.getExpression())))));
		if (plain) {
			Document sort = sort(select.getOrderByElements(), this::sortPathPlain);
			// For example, SELECT a FROM c WHERE x > 5 ORDER BY a LIMIT 10 gives the filter {x:
			// {$gt: 5}}, the projection {a: 1, _id: 0}, the sort {a: 1}, skip 0 and limit 10.
			return new FindQuery(collection, source.getSql(), filter, projection(select), sort, skipLimit[0],
					skipLimit[1]);
		}
		List<Document> pipeline = new ArrayList<>();
		// An empty filter adds no $match stage.
		if (!filter.isEmpty()) {
			pipeline.add(new Document("$match", filter));
		}
		Document project = new Document();
		boolean hasId = false;
		for (SelectItem<?> item : select.getSelectItems()) {
			if (item.getExpression() instanceof AllColumns) {
				throw new Unsupported("* cannot be combined with computed columns.");
			}
			String name = outputName(item);
			hasId |= "_id".equals(name);
			// Each output name maps to its expression, e.g. a + 1 AS s gives s: {$add: ["$a", 1]}.
			project.append(name, expression(item.getExpression(), this::fieldPath));
		}
		if (!hasId) {
			// _id is hidden unless some output is named _id.
			project.append("_id", 0);
		}
		// ORDER BY on output names only (aliases, computed columns) sorts after the projection;
		// else the sort runs before it, on the collection's fields.
		Document sortAfter = sort(select.getOrderByElements(), e -> {
			// Maps an ORDER BY column to an output name. An unqualified column matches by its bare
			// name and a qualified one by its field path; anything else gives null.
			String name = e instanceof Column ? (((Column) e).getTable() == null ? SqlNames.unquote(((Column) e).getColumnName())
					: fieldPath((Column) e)) : null;
			return name != null && project.containsKey(name) ? name : null;
		});
		// Sorting after $project needs every ORDER BY item to be an output name. An item that is
		// not leaves a null key in sortAfter, and the sort then runs before $project, on stored
		// fields. ORDER BY s, where s is a + 1, therefore sorts after the projection, while ORDER
		// BY a + 1 falls to the other branch and is refused there. With no ORDER BY, sortAfter is
		// null and no $sort is added.
		if (sortAfter != null && !sortAfter.containsKey(null)) {
			pipeline.add(new Document("$project", project));
			addPaging(pipeline, sortAfter, skipLimit);
		} else {
			addPaging(pipeline, sortWithAliases(select), skipLimit);
			pipeline.add(new Document("$project", project));
		}
		return new AggregateQuery(collection, source.getSql(), pipeline);
	}

	// ---- find parts

	private Document projection(PlainSelect select) {
		// A * anywhere in the list yields null, which means all fields. The cast below holds
		// because run chooses a find only when every item is * or a column.
		Document projection = new Document();
		for (SelectItem<?> item : select.getSelectItems()) {
			if (item.getExpression() instanceof AllColumns) {
				return null;
			}
			projection.append(fieldPath((Column) item.getExpression()), 1);
		}
		// _id is excluded unless it was selected.
		if (!projection.containsKey("_id")) {
			projection.append("_id", 0);
		}
		return projection;
	}

	/**
	 * Used where sort keys must be stored fields; only columns are accepted, and they map through
	 * fieldPath.
	 */
	private String sortPathPlain(Expression e) {
		if (e instanceof Column) {
			return fieldPath((Column) e);
		}
		throw new Unsupported("ORDER BY supports column names only: " + e);
	}

	/** In a plain aggregation, an ORDER BY on an alias of a column sorts by that column. */
	private Document sortWithAliases(PlainSelect select) {
		// For example, SELECT a AS x FROM c ORDER BY x sorts on a. An alias of a computed column
		// is refused, because this sort runs before $project creates that column.
		return sort(select.getOrderByElements(), e -> {
			if (e instanceof Column && ((Column) e).getTable() == null) {
				String name = SqlNames.unquote(((Column) e).getColumnName());
				for (SelectItem<?> item : select.getSelectItems()) {
					if (item.getAlias() != null && SqlNames.unquote(item.getAlias().getName()).equals(name)) {
						if (item.getExpression() instanceof Column) {
							return fieldPath((Column) item.getExpression());
						}
						throw new Unsupported("ORDER BY on a computed column is not supported: " + name);
					}
				}
			}
			return sortPathPlain(e);
		});
	}

	/**
	 * Returns null when there is no ORDER BY, which callers read as no sort. ASC and the default
	 * give 1, DESC gives -1. A path listed twice keeps a single entry, with the later direction.
	 */
	private static Document sort(List<OrderByElement> elements, Function<Expression, String> path) {
		if (elements == null || elements.isEmpty()) {
			return null;
		}
		Document sort = new Document();
		for (OrderByElement element : elements) {
			sort.append(path.apply(element.getExpression()), element.isAsc() ? 1 : -1);
		}
		return sort;
	}

	/**
	 * Returns {skip, limit}, where 0 means none.
	 */
	private static int[] skipLimit(PlainSelect select) {
		int skip = 0;
		int limit = 0;
		Limit l = select.getLimit();
		if (l != null) {
			// LIMIT ALL and LIMIT NULL leave the limit at 0, which means no limit.
			if (l.getRowCount() != null && !l.isLimitAll() && !l.isLimitNull()) {
				limit = intOf(l.getRowCount(), "LIMIT");
			}
			if (l.getOffset() != null) {
				skip = intOf(l.getOffset(), "OFFSET");
			}
		}
		// A separate OFFSET clause replaces any offset given inside LIMIT.
		if (select.getOffset() != null) {
			skip = intOf(select.getOffset().getOffset(), "OFFSET");
		}
		Top top = select.getTop();
		// TOP and then FETCH replace the LIMIT row count when present, so the last of LIMIT, TOP
		// and FETCH found wins.
		if (top != null && top.getExpression() != null) {
			limit = intOf(top.getExpression(), "TOP");
		}
		if (select.getFetch() != null && select.getFetch().getExpression() != null) {
			limit = intOf(select.getFetch().getExpression(), "FETCH");
		}
		return new int[] { skip, limit };
	}

	private static int intOf(Expression e, String clause) {
		if (e instanceof LongValue) {
			// Only plain integer literals are accepted; expressions and parameters are refused.
			return (int) ((LongValue) e).getValue();
		}
		throw new Unsupported(clause + " needs a number: " + e);
	}

	/**
	 * Stage order is always $sort, $skip, $limit, so paging applies to the sorted order. A zero
	 * skip or limit adds no stage.
	 */
	private static void addPaging(List<Document> pipeline, Document sort, int[] skipLimit) {
		if (sort != null) {
			pipeline.add(new Document("$sort", sort));
		}
		if (skipLimit[0] > 0) {
			pipeline.add(new Document("$skip", skipLimit[0]));
		}
		if (skipLimit[1] > 0) {
			pipeline.add(new Document("$limit", skipLimit[1]));
		}
	}

	// ---- grouping

	/** Accumulators by the text of their function, in the order they were met. */
	private final Map<String, String> accumulatorNames = new LinkedHashMap<>();
	/**
	 * Holds the $group fields other than _id, by name. It fills while SELECT, HAVING and ORDER BY
	 * are translated and is copied into the $group stage afterwards.
	 */
	private final Document accumulators = new Document();
	/**
	 * Names the accumulators from COUNT(DISTINCT x); each holds a set that a later $addFields
	 * stage replaces with its size.
	 */
	private final Map<String, String> sizeOf = new LinkedHashMap<>();

	/**
	 * For example, SELECT city, COUNT(*) AS n FROM people GROUP BY city HAVING n > 2 ORDER BY n
	 * DESC gives $group {_id: {city: "$city"}, COUNT(*): {$sum: 1}}, then $match {COUNT(*): {$gt:
	 * 2}}, $sort {COUNT(*): -1} and $project {city: "$_id.city", n: "$COUNT(*)", _id: 0}.
	 */
	private ExecutedQuery group(PlainSelect select, Document filter, int[] skipLimit) {
		List<Document> pipeline = new ArrayList<>();
		if (!filter.isEmpty()) {
			pipeline.add(new Document("$match", filter));
		}
		// Group keys: path -> key name inside _id.
		Map<String, String> keys = new LinkedHashMap<>();
		// Takes the GROUP BY items, or with DISTINCT and no GROUP BY every SELECT item, so SELECT
		// DISTINCT a, b groups by a and b.
		List<Expression> groupBy = new ArrayList<>();
		if (select.getGroupBy() != null) {
			for (Object e : select.getGroupBy().getGroupByExpressionList()) {
				groupBy.add((Expression) e);
			}
		} else if (select.getDistinct() != null) {
			for (SelectItem<?> item : select.getSelectItems()) {
				if (hasAggregate(item.getExpression())) {
					throw new Unsupported("DISTINCT cannot be combined with aggregate functions without GROUP BY.");
				}
				groupBy.add(item.getExpression());
			}
		}
		for (Expression e : groupBy) {
			// A GROUP BY name may be a SELECT alias: SELECT a AS x ... GROUP BY x groups by a.
			Expression resolved = resolveAlias(select, e);
			if (!(resolved instanceof Column)) {
				throw new Unsupported("GROUP BY supports column names only: " + e);
			}
			String path = fieldPath((Column) resolved);
			// Dots become underscores in the key name, so address.city is grouped as
			// _id.address_city.
			keys.put(path, path.replace('.', '_'));
		}
		// Output columns.
		Document project = new Document();
		boolean hasId = false;
		Map<String, String> outputs = new LinkedHashMap<>();
		for (SelectItem<?> item : select.getSelectItems()) {
			Expression e = item.getExpression();
			if (e instanceof AllColumns) {
				throw new Unsupported("SELECT * cannot be used with GROUP BY or aggregate functions.");
			}
			String name = outputName(item);
			hasId |= "_id".equals(name);
			// Each output reads its value after $group: a grouped column from _id, an aggregate
			// from its accumulator, and any other column from a $first accumulator.
			String groupField = groupLevel(e, keys, true);
			Object value = "$" + groupField;
			project.append(name, value);
			// outputs lets HAVING and ORDER BY refer to an output name, as in HAVING n > 2 with
			// COUNT(*) AS n.
			outputs.put(name, groupField);
		}
		if (!hasId) {
			project.append("_id", 0);
		}
		Document id = null;
		// With no grouping keys, _id stays null and $group folds all matched documents into one,
		// which SELECT COUNT(*) FROM c needs.
		if (!keys.isEmpty()) {
			id = new Document();
			for (Map.Entry<String, String> key : keys.entrySet()) {
				id.append(key.getValue(), "$" + key.getKey());
			}
		}
		// Unqualified output names resolve first. Anything else must be a grouped column or an
		// aggregate, since $first is not allowed here.
		Function<Expression, String> groupPath = e -> {
			if (e instanceof Column && ((Column) e).getTable() == null
					&& outputs.containsKey(SqlNames.unquote(((Column) e).getColumnName()))) {
				return outputs.get(SqlNames.unquote(((Column) e).getColumnName()));
			}
			return groupLevel(e, keys, false);
		};
		// An aggregate named only in HAVING or ORDER BY still gets its own accumulator, e.g.
		// HAVING SUM(x) > 10 adds SUM(x).
		Document having = select.getHaving() == null ? null
				: filter(select.getHaving(), c -> groupPath.apply(c), f -> groupPath.apply(f));
		Document sort = sort(select.getOrderByElements(), groupPath);

		// The stage is built only now, after SELECT, HAVING and ORDER BY have all added their
		// accumulators; building it earlier would leave the later ones out.
		Document groupStage = new Document("_id", id);
		groupStage.putAll(accumulators);
		pipeline.add(new Document("$group", groupStage));
		// $addToSet collected the distinct values; $size replaces each set with its count under
		// the same name.
		if (!sizeOf.isEmpty()) {
			Document sizes = new Document();
			for (String name : sizeOf.keySet()) {
				sizes.append(name, new Document("$size", "$" + name));
			}
			pipeline.add(new Document("$addFields", sizes));
		}
		// HAVING filters the grouped documents before sorting and paging.
		if (having != null) {
			pipeline.add(new Document("$match", having));
		}
		addPaging(pipeline, sort, skipLimit);
		// $project comes last because HAVING and the sort use the internal names, such as _id.city
		// and COUNT(*), that it hides.
		pipeline.add(new Document("$project", project));
		return new AggregateQuery(collection, source.getSql(), pipeline);
	}

	/**
	 * The field after $group that holds the expression: "_id.key" for a grouped column, the
	 * accumulator's name for an aggregate function. Other columns take their first value when
	 * allowed.
	 */
	private String groupLevel(Expression e, Map<String, String> keys, boolean allowFirst) {
		// Parentheses are dropped first, so (SUM(a)) counts as SUM(a).
		e = unwrap(e);
		if (e instanceof net.sf.jsqlparser.expression.Function && isAggregate((net.sf.jsqlparser.expression.Function) e)) {
			return accumulator((net.sf.jsqlparser.expression.Function) e, null);
		}
		if (e instanceof Column && !isLiteralColumn((Column) e)) {
			String path = fieldPath((Column) e);
			if (keys.containsKey(path)) {
				return "_id." + keys.get(path);
			}
			if (allowFirst) {
				// For example, a non-grouped address.city becomes first_address_city: {$first:
				// "$address.city"}, the value from the first document of each group. A repeated
				// column only replaces that same entry.
				String name = "first_" + path.replace('.', '_');
				accumulators.append(name, new Document("$first", "$" + path));
				return name;
			}
			throw new Unsupported("Column " + path + " is neither grouped nor aggregated.");
		}
		// Computed expressions such as a + 1 are refused in the grouped shape.
		throw new Unsupported("Not supported with GROUP BY: " + e);
	}

	/** Adds (once) the accumulator of an aggregate function and returns its field name. */
	private String accumulator(net.sf.jsqlparser.expression.Function f, String preferred) {
		String text = f.toString();
		// Keys are the upper-cased text, so sum(x) and SUM(x) share one accumulator.
		String existing = accumulatorNames.get(text.toUpperCase(Locale.ROOT));
		if (existing != null) {
			return existing;
		}
		// The name is the function's text with dots turned to underscores and $ removed, e.g.
		// SUM(a.b) gives SUM(a_b). A name already taken gets a suffix, so a later SUM(a_b) becomes
		// SUM(a_b)_1.
		String name = text.replace('.', '_').replace("$", "");
		int n = 1;
		while (accumulators.containsKey(name)) {
			name = text.replace('.', '_').replace("$", "") + "_" + n++;
		}
		String op = f.getName().toUpperCase(Locale.ROOT);
		// Only the first argument is used.
		Expression arg = f.getParameters() == null || f.getParameters().isEmpty() ? null
				: (Expression) f.getParameters().get(0);
		Document acc;
		if ("COUNT".equals(op)) {
			// COUNT(*) and COUNT with no argument add 1 per document.
			if (f.isAllColumns() || arg == null || arg instanceof AllColumns) {
				acc = new Document("$sum", 1);
			} else if (f.isDistinct()) {
				// COUNT(DISTINCT x) collects the distinct values here; the size is taken after
				// $group.
				acc = new Document("$addToSet", expression(arg, this::fieldPath));
				sizeOf.put(name, name);
			} else {
				Object value = expression(arg, this::fieldPath);
				// COUNT(x) adds 1 only when x is neither missing nor null: $ifNull turns a missing
				// value into null, and $cond then gives 0 for null and 1 otherwise.
				acc = new Document("$sum", new Document("$cond",
						Arrays.asList(new Document("$eq", Arrays.asList(new Document("$ifNull", Arrays.asList(value, null)), null)), 0, 1)));
			}
		} else {
			if (arg == null) {
				throw new Unsupported(op + " needs an argument.");
			}
			// SUM, AVG, MIN and MAX map to the accumulator with the same name in lower case, e.g.
			// AVG(price) gives {$avg: "$price"}.
			acc = new Document("$" + op.toLowerCase(Locale.ROOT), expression(arg, this::fieldPath));
		}
		accumulators.append(name, acc);
		// Registered under its text so that a repeated function reuses this name.
		accumulatorNames.put(text.toUpperCase(Locale.ROOT), name);
		return name;
	}

	/**
	 * Only unqualified columns can be aliases; when a SELECT item's alias matches, that item's
	 * expression is returned.
	 */
	private static Expression resolveAlias(PlainSelect select, Expression e) {
		if (e instanceof Column && ((Column) e).getTable() == null) {
			String name = SqlNames.unquote(((Column) e).getColumnName());
			for (SelectItem<?> item : select.getSelectItems()) {
				if (item.getAlias() != null && SqlNames.unquote(item.getAlias().getName()).equals(name)) {
					return item.getExpression();
				}
			}
		}
		return e;
	}

	private static boolean isAggregate(net.sf.jsqlparser.expression.Function f) {
		return AGGREGATES.contains(f.getName().toUpperCase(Locale.ROOT));
	}

	/**
	 * Looks through parentheses and both sides of any binary expression; function arguments are
	 * not searched.
	 */
	private static boolean hasAggregate(Expression e) {
		e = unwrap(e);
		if (e instanceof net.sf.jsqlparser.expression.Function) {
			return isAggregate((net.sf.jsqlparser.expression.Function) e);
		}
		if (e instanceof BinaryExpression) {
			return hasAggregate(((BinaryExpression) e).getLeftExpression())
					|| hasAggregate(((BinaryExpression) e).getRightExpression());
		}
		return false;
	}

	/**
	 * An alias wins. Otherwise a real column gives its field path, and anything else gives its
	 * text with dots turned to underscores and $ removed, e.g. a.b + 1 becomes a_b + 1.
	 */
	private String outputName(SelectItem<?> item) {
		if (item.getAlias() != null) {
			return SqlNames.unquote(item.getAlias().getName());
		}
		Expression e = unwrap(item.getExpression());
		if (e instanceof Column && !isLiteralColumn((Column) e)) {
			return fieldPath((Column) e);
		}
		return e.toString().replace('.', '_').replace("$", "");
	}

	// ---- names and values

	private static String nameOf(Table table) {
		// The schema and table name are unquoted one by one and joined with a dot.
		List<String> parts = new ArrayList<>();
		if (table.getSchemaName() != null && !table.getSchemaName().isEmpty()) {
			parts.add(SqlNames.unquote(table.getSchemaName()));
		}
		parts.add(SqlNames.unquote(table.getName()));
		return String.join(".", parts);
	}

	/** The document field a column names; a leading collection name or alias is dropped. */
	private String fieldPath(Column column) {
		List<String> parts = new ArrayList<>();
		Table table = column.getTable();
		if (table != null && table.getFullyQualifiedName() != null && !table.getFullyQualifiedName().isEmpty()) {
			// Each part of the qualifier is unquoted on its own.
			for (String part : table.getFullyQualifiedName().split("\\.")) {
				parts.add(SqlNames.unquote(part));
			}
		}
		parts.add(SqlNames.unquote(column.getColumnName()));
		// Only one leading part is dropped, and only when something follows it. With FROM people
		// p, both p.name and people.name give name, while address.city stays address.city.
		if (parts.size() > 1 && (parts.get(0).equals(alias) || parts.get(0).equals(collection))) {
			parts.remove(0);
		}
		return String.join(".", parts);
	}

	/**
	 * A bare, unqualified true or false, in any case, counts as a boolean literal rather than a
	 * column.
	 */
	private static boolean isLiteralColumn(Column c) {
		String name = c.getColumnName();
		return c.getTable() == null && ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name));
	}

	/**
	 * Strips parentheses and single-element lists repeatedly, so ((a)) yields a.
	 */
	private static Expression unwrap(Expression e) {
		while (true) {
			if (e instanceof Parenthesis) {
				e = ((Parenthesis) e).getExpression();
			} else if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
				e = (Expression) ((ExpressionList<?>) e).get(0);
			} else {
				return e;
			}
		}
	}

	private static boolean isLiteral(Expression e) {
		e = unwrap(e);
		return e instanceof LongValue || e instanceof DoubleValue || e instanceof StringValue
				|| e instanceof NullValue || e instanceof DateValue || e instanceof TimestampValue
				|| (e instanceof SignedExpression && isLiteral(((SignedExpression) e).getExpression()))
				|| (e instanceof Column && isLiteralColumn((Column) e))
				|| (e instanceof net.sf.jsqlparser.expression.Function && literalFunction((net.sf.jsqlparser.expression.Function) e));
	}

	private static boolean literalFunction(net.sf.jsqlparser.expression.Function f) {
		String name = f.getName().toUpperCase(Locale.ROOT);
		// ObjectId, OID, ISODate and DATE calls with exactly one quoted text argument count as
		// literals, and the function name may be in any case.
		return (name.equals("OBJECTID") || name.equals("OID") || name.equals("ISODATE") || name.equals("DATE"))
				&& f.getParameters() != null && f.getParameters().size() == 1
				&& f.getParameters().get(0) instanceof StringValue;
	}

	/** The value of a literal. */
	static Object value(Expression e) {
		e = unwrap(e);
		if (e instanceof LongValue) {
			long v = ((LongValue) e).getValue();
			// Integers that fit an int become Integer and larger ones become Long: 5 gives Integer
			// 5, 3000000000 gives Long.
			return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
		}
		if (e instanceof DoubleValue) {
			return ((DoubleValue) e).getValue();
		}
		if (e instanceof StringValue) {
			// Two single quotes in the text become one.
			return ((StringValue) e).getValue().replace("''", "'");
		}
		if (e instanceof NullValue) {
			return null;
		}
		if (e instanceof DateValue) {
			// Dates and timestamps are read as UTC, and a date alone means midnight.
			return Date.from(((DateValue) e).getValue().toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant());
		}
		if (e instanceof TimestampValue) {
			return Date.from(((TimestampValue) e).getValue().toLocalDateTime().toInstant(ZoneOffset.UTC));
		}
		if (e instanceof SignedExpression) {
			Object v = value(((SignedExpression) e).getExpression());
			// Only a minus changes the value: -(5) gives -5 with the same number type. A sign in
			// front of anything but a number is refused.
			if (((SignedExpression) e).getSign() != '-') {
				return v;
			}
			if (v instanceof Integer) {
				return -(Integer) v;
			}
			if (v instanceof Long) {
				return -(Long) v;
			}
			if (v instanceof Double) {
				return -(Double) v;
			}
			throw new Unsupported("A sign needs a number: " + e);
		}
		if (e instanceof Column && isLiteralColumn((Column) e)) {
			return Boolean.valueOf(((Column) e).getColumnName().toLowerCase(Locale.ROOT));
		}
		if (e instanceof net.sf.jsqlparser.expression.Function && literalFunction((net.sf.jsqlparser.expression.Function) e)) {
			net.sf.jsqlparser.expression.Function f = (net.sf.jsqlparser.expression.Function) e;
			String text = ((StringValue) f.getParameters().get(0)).getValue();
			String name = f.getName().toUpperCase(Locale.ROOT);
			if (name.equals("OBJECTID") || name.equals("OID")) {
				// The text must pass ObjectId.isValid, which needs 24 hex digits, before an
				// ObjectId is built.
				if (!ObjectId.isValid(text)) {
					throw new Unsupported("Not an ObjectId: " + text);
				}
				return new ObjectId(text);
			}
			// ISODate and DATE share the same date parser.
			return date(text);
		}
		throw new Unsupported("Not a value: " + e);
	}

	private static Date date(String text) {
		// Forms are tried from most to least precise and the first that parses wins. Forms without
		// a zone are read as UTC, and strict parsing refuses out-of-range values such as month 13.
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
				"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new Unsupported("Not a date: " + text);
	}

	/** An aggregation expression: "$field", a literal, or arithmetic on them. */
	private Object expression(Expression e, Function<Column, String> path) {
		e = unwrap(e);
		if (isLiteral(e)) {
			Object v = value(e);
			// MongoDB reads a text starting with $ as a field path, so such text is wrapped in
			// $literal: '$x' gives {$literal: "$x"}.
			return v instanceof String && ((String) v).startsWith("$") ? new Document("$literal", v) : v;
		}
		if (e instanceof Column) {
			return "$" + path.apply((Column) e);
		}
		// Arithmetic nests recursively, e.g. (a + b) * 2 gives {$multiply: [{$add: ["$a", "$b"]},
		// 2]}.
		String op = e instanceof Addition ? "$add" : e instanceof Subtraction ? "$subtract"
				: e instanceof Multiplication ? "$multiply" : e instanceof Division ? "$divide"
						: e instanceof Modulo ? "$mod" : null;
		if (op != null) {
			BinaryExpression b = (BinaryExpression) e;
			return new Document(op, Arrays.asList(expression(b.getLeftExpression(), path),
					expression(b.getRightExpression(), path)));
		}
		if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
			// A minus in front of a non-literal becomes multiplication by -1.
			return new Document("$multiply", Arrays.asList(-1, expression(((SignedExpression) e).getExpression(), path)));
		}
		throw new Unsupported("Not supported here: " + e);
	}

	// ---- conditions

	/**
	 * A query filter for a condition. columns gives the field of a column, functions the field of
	 * an aggregate function (after $group).
	 */
	private Document filter(Expression e, Function<Column, String> columns,
			Function<net.sf.jsqlparser.expression.Function, String> functions) {
		e = unwrap(e);
		// AND parts merge into one document while their keys differ: a = 1 AND b > 2 gives {a: 1,
		// b: {$gt: 2}}. a > 1 AND a < 5 repeats a, so it gives {$and: [{a: {$gt: 1}}, {a: {$lt:
		// 5}}]}.
		if (e instanceof AndExpression) {
			List<Document> parts = new ArrayList<>();
			flatten(e, AndExpression.class, parts, columns, functions);
			Document merged = new Document();
			for (Document part : parts) {
				if (part.keySet().stream().anyMatch(merged::containsKey)) {
					return new Document("$and", parts);
				}
				merged.putAll(part);
			}
			return merged;
		}
		if (e instanceof OrExpression) {
			List<Document> parts = new ArrayList<>();
			flatten(e, OrExpression.class, parts, columns, functions);
			// A chain of ORs flattens into one $or list, so a = 1 OR b = 2 OR c = 3 gives three
			// entries.
			return new Document("$or", parts);
		}
		if (e instanceof NotExpression) {
			// NOT x becomes $nor over a single condition, which matches the documents where x does
			// not hold.
			return new Document("$nor", List.of(filter(((NotExpression) e).getExpression(), columns, functions)));
		}
		// Maps an operand to a field name: a real column through columns, an aggregate through
		// functions, and anything else to null.
		Function<Expression, String> field = x -> {
			x = unwrap(x);
			if (x instanceof Column && !isLiteralColumn((Column) x)) {
				return columns.apply((Column) x);
			}
			if (x instanceof net.sf.jsqlparser.expression.Function && isAggregate((net.sf.jsqlparser.expression.Function) x)) {
				return functions.apply((net.sf.jsqlparser.expression.Function) x);
			}
			return null;
		};
		if (e instanceof IsNullExpression) {
			IsNullExpression n = (IsNullExpression) e;
			String f = require(field.apply(n.getLeftExpression()), n);
			// IS NULL gives {f: null}, which MongoDB also matches for missing fields; IS NOT NULL
			// gives {f: {$ne: null}}.
			return new Document(f, n.isNot() ? new Document("$ne", null) : null);
		}
		if (e instanceof IsBooleanExpression) {
			IsBooleanExpression b = (IsBooleanExpression) e;
			String f = require(field.apply(b.getLeftExpression()), b);
			// x IS TRUE gives {x: true}, and x IS NOT FALSE gives {x: {$ne: false}}.
			return new Document(f, b.isNot() ? new Document("$ne", b.isTrue()) : b.isTrue());
		}
		if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			String f = require(field.apply(in.getLeftExpression()), in);
			// A subquery on the right is refused.
			if (!(in.getRightExpression() instanceof ExpressionList)) {
				throw new Unsupported("IN supports a list of values only: " + in);
			}
			List<Object> values = new ArrayList<>();
			for (Object v : (ExpressionList<?>) in.getRightExpression()) {
				values.add(value((Expression) v));
			}
			// For example, a IN (1, 2) gives {a: {$in: [1, 2]}}, and NOT IN uses $nin.
			return new Document(f, new Document(in.isNot() ? "$nin" : "$in", values));
		}
		if (e instanceof Between) {
			Between b = (Between) e;
			String f = require(field.apply(b.getLeftExpression()), b);
			// BETWEEN includes both ends: a BETWEEN 1 AND 5 gives {a: {$gte: 1, $lte: 5}}, and NOT
			// BETWEEN wraps that range in $not.
			Document range = new Document("$gte", value(b.getBetweenExpressionStart())).append("$lte",
					value(b.getBetweenExpressionEnd()));
			return new Document(f, b.isNot() ? new Document("$not", range) : range);
		}
		if (e instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) e;
			String f = require(field.apply(like.getLeftExpression()), like);
			Object pattern = value(like.getRightExpression());
			if (!(pattern instanceof String)) {
				throw new Unsupported("LIKE needs a text pattern: " + like);
			}
			// ILIKE adds the i flag; plain LIKE stays case-sensitive.
			boolean ignoreCase = like.getLikeKeyWord() == LikeExpression.KeyWord.ILIKE;
			BsonRegularExpression regex = new BsonRegularExpression(likeToRegex((String) pattern), ignoreCase ? "i" : "");
			return new Document(f, like.isNot() ? new Document("$not", regex) : regex);
		}
		String op = e instanceof EqualsTo ? "$eq" : e instanceof NotEqualsTo ? "$ne" : e instanceof GreaterThan ? "$gt"
				: e instanceof GreaterThanEquals ? "$gte" : e instanceof MinorThan ? "$lt"
						: e instanceof MinorThanEquals ? "$lte" : null;
		if (op != null) {
			BinaryExpression b = (BinaryExpression) e;
			String left = field.apply(b.getLeftExpression());
			String right = field.apply(b.getRightExpression());
			// A field compared with a literal becomes a query condition. A literal on the left
			// flips the operator, so 5 < a gives {a: {$gt: 5}}.
			if (left != null && right == null && isLiteral(b.getRightExpression())) {
				return comparison(left, op, value(b.getRightExpression()));
			}
			if (right != null && left == null && isLiteral(b.getLeftExpression())) {
				return comparison(right, flip(op), value(b.getLeftExpression()));
			}
			if (left != null && right != null) {
				// Two fields are compared document by document through $expr, e.g. a > b gives
				// {$expr: {$gt: ["$a", "$b"]}}.
				return new Document("$expr", new Document(op, Arrays.asList("$" + left, "$" + right)));
			}
		}
		throw new Unsupported("Condition not supported: " + e);
	}

	private static Document comparison(String field, String op, Object value) {
		// Equality uses the short form {a: 1} and other operators {a: {$gt: 1}}; a Document value
		// keeps the explicit $eq.
		return new Document(field, "$eq".equals(op) && !(value instanceof Document) ? value : new Document(op, value));
	}

	private void flatten(Expression e, Class<? extends BinaryExpression> type, List<Document> parts,
			Function<Column, String> columns, Function<net.sf.jsqlparser.expression.Function, String> functions) {
		e = unwrap(e);
		// Only nodes of the same type are descended, so in a AND (b OR c) the OR stays one part.
		if (type.isInstance(e)) {
			flatten(((BinaryExpression) e).getLeftExpression(), type, parts, columns, functions);
			flatten(((BinaryExpression) e).getRightExpression(), type, parts, columns, functions);
		} else {
			parts.add(filter(e, columns, functions));
		}
	}

	private static String require(String field, Expression e) {
		// Raised when the tested operand is neither a column nor an aggregate, e.g. 5 IS NULL.
		if (field == null) {
			throw new Unsupported("The condition needs a column on its left: " + e);
		}
		return field;
	}

	private static String flip(String op) {
		// Mirrors an ordering operator for swapped operands; $eq and $ne are symmetric and pass
		// through unchanged.
		switch (op) {
		case "$gt":
			return "$lt";
		case "$gte":
			return "$lte";
		case "$lt":
			return "$gt";
		case "$lte":
			return "$gte";
		default:
			return op;
		}
	}

	/** An SQL LIKE pattern (% and _) as an anchored regular expression. */
	static String likeToRegex(String like) {
		// For example, a_b%.txt gives ^a.b.*\.txt$. Regex metacharacters are escaped, and the
		// anchors make the pattern match the whole value.
		StringBuilder regex = new StringBuilder("^");
		for (char c : like.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
				regex.append('\\').append(c);
			} else {
				regex.append(c);
			}
		}
		return regex.append('$').toString();
	}
}
