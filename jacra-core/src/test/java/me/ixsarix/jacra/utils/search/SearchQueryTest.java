/*
 * Tests the search query pipeline against fake persistence objects, which are JDK dynamic proxies.
 * The static metamodel is filled once before any test runs. Grouping checks operator precedence
 * and parentheses, Refused checks which inputs fail and with which exception, and a last test
 * checks that versions compare as numbers. tokenize wires a fresh AttributeConverter into a
 * TokenizerWorker, and render turns the predicate built by toPredicate into text. values is shared
 * by each render call within one test instance.
 */
package me.ixsarix.jacra.utils.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

import me.ixsarix.jacra.model.AcraReport_;
import me.ixsarix.jacra.model.jpa.ReportEntity;
import me.ixsarix.jacra.model.jpa.ReportEntity_;
import me.ixsarix.jacra.utils.VersionParserUtils;
import me.ixsarix.jacra.utils.search.exception.IncompleteTreeException;
import me.ixsarix.jacra.utils.search.exception.TokenOrderException;
import me.ixsarix.jacra.utils.search.exception.TokenizerException;
import me.ixsarix.jacra.utils.search.exception.TypeOperationNotSupportedException;
import me.ixsarix.jacra.utils.search.exception.UnknownTokenException;
import me.ixsarix.jacra.utils.search.token.BinaryOperation;
import me.ixsarix.jacra.utils.search.token.PredicateOperation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Runs queries the way the search does, TokenizerWorker to SearchTokens to PredicateTree, and
 * renders the predicate handed to a recording CriteriaBuilder, e.g.
 * "(androidVersion equal '8' OR packageName equal 'b')". Strings are quoted, numbers are not.
 */
class SearchQueryTest {

	/** Values handed to the comparisons, in call order. */
	private final List<Object> values = new ArrayList<>();

	/**
	 * Stands in for the persistence provider: each static metamodel field gets an attribute named
	 * after it with the Java type of its declaration. SearchMetadata copies these fields when it is
	 * initialised, so this has to run before anything in the JVM touches it.
	 */
	@BeforeAll
	static void fillMetamodel() throws ReflectiveOperationException {
		// Only fields whose declared type is exactly SingularAttribute are filled; fields of any
		// other attribute type stay as they are.
		for (Class<?> model : Arrays.asList(AcraReport_.class, ReportEntity_.class)) {
			for (Field field : model.getDeclaredFields()) {
				if (field.getType() == SingularAttribute.class) {
					// For SingularAttribute<X, T> the second type argument is T, the Java type of
					// the value; SingularAttribute<ReportEntity, Long>, for example, gives Long.
					Class<?> javaType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
					field.set(null, attribute(field.getName(), javaType));
				}
			}
		}
	}

	@Nested
	class Grouping {

		/**
		 * "a or b and c" groups b with c, and "a and b or c" groups a with b.
		 */
		@Test
		void andBindsBeforeOr() throws Exception {
			assertEquals("(androidVersion equal '8' OR (packageName equal 'b' AND phoneModel equal 'c'))",
					render("OsVer = 8 or Pkg = b and PModel = c"));
			assertEquals("((androidVersion equal '8' AND packageName equal 'b') OR phoneModel equal 'c')",
					render("OsVer = 8 and Pkg = b or PModel = c"));
		}

		/**
		 * Each right parenthesis closes only the innermost open group, so adding outer parentheses
		 * around the leading part yields the same tree.
		 */
		@Test
		void rightParenthesisClosesItsOwnGroup() throws Exception {
			String expected = "((androidVersion equal '8' AND (packageName equal 'b' OR "
					+ "(availableMemorySize greaterThan 100 AND phoneModel equal 'd'))) OR email equal 'e')";
			assertEquals(expected,
					render("OsVer = 8 and (Pkg = b or (AvMem > 100 and PModel = d)) or EMail = e"));
			assertEquals(expected,
					render("(OsVer = 8 and (Pkg = b or (AvMem > 100 and PModel = d))) or EMail = e"));
		}

		/**
		 * A parenthesised group followed by AND still joins the next comparison before OR applies,
		 * and a group holding a single comparison adds no nesting.
		 */
		@Test
		void closedGroupStillBindsBeforeOr() throws Exception {
			assertEquals("(androidVersion equal '8' OR ((packageName equal 'b' OR phoneModel equal 'c') AND email equal 'e'))",
					render("OsVer = 8 or (Pkg = b or PModel = c) and EMail = e"));
			assertEquals("(androidVersion equal '8' OR (packageName equal 'b' AND phoneModel equal 'c'))",
					render("OsVer = 8 or (Pkg = b) and PModel = c"));
		}

		/**
		 * Each leading parenthesis opens its own group, and parentheses around the whole query add
		 * no extra level to the output.
		 */
		@Test
		void leadingParenthesesEachOpenAGroup() throws Exception {
			assertEquals("((androidVersion equal '8' OR packageName equal 'b') AND phoneModel equal 'c')",
					render("((OsVer = 8 or Pkg = b) and PModel = c)"));
		}

		@Test
		void clearedTokensTakeANewQuery() throws Exception {
			SearchTokens tokens = tokenize("(OsVer = 8 or Pkg = b)");
			// After clear(), addString builds the next query from scratch, and nothing from the
			// earlier group survives.
			tokens.clear();
			Arrays.asList("PModel", "=", "c").forEach(tokens::addString);
			assertEquals("phoneModel equal 'c'", render(tokens));
		}

		@Test
		void upperCaseConnectiveMayRepeat() {
			PredicateOperation operation = new PredicateOperation();
			operation.addValue(new BinaryOperation());
			// Setting the same upper-case connective again before each further value keeps the
			// operation valid.
			operation.setOperation("AND");
			operation.addValue(new BinaryOperation());
			operation.setOperation("AND");
			operation.addValue(new BinaryOperation());
			assertTrue(operation.isValid());
		}

		@Test
		void strayRightParenthesisIsRefused() {
			// A right parenthesis with no open group fails while tokenizing, before any predicate
			// is built.
			assertThrows(TokenOrderException.class,
					() -> tokenize("(OsVer = 8 or Pkg = b) ) and PModel = c"));
		}
	}

	@Nested
	class Refused {

		@Test
		void unknownColumn() {
			// Exactly the base class is expected here, so an unknown column must not raise a
			// subclass such as UnknownTokenException.
			assertThrowsExactly(TokenizerException.class, () -> tokenize("Colour = red"));
		}

		@Test
		void unknownOperator() {
			assertThrows(UnknownTokenException.class, () -> tokenize("OsVer ~ 8"));
		}

		@Test
		void missingValue() throws Exception {
			// Tokenizing the incomplete comparison succeeds; the failure is expected only when
			// building the predicate, so a null builder and root suffice.
			SearchTokens tokens = tokenize("OsVer = 8 and Pkg =");
			assertThrows(IncompleteTreeException.class, () -> tokens.toPredicate(null, null));
		}

		@Test
		void likeOnNumberColumn() {
			// LIKE on a numeric column is refused while tokenizing.
			assertThrows(TypeOperationNotSupportedException.class, () -> tokenize("AvMem like 5"));
		}
	}

	@Test
	void versionComparesAsNumber() throws Exception {
		// The expected value is a number and so renders unquoted; the cast below shows that the
		// parsed version is a Long.
		assertEquals("appVersionNameInternal greaterThan " + VersionParserUtils.parseVersion("1.2"),
				render("AppVer > 1.2"));
		render("AppVer > 1.10");
		// As text "1.2" sorts after "1.10".
		assertTrue((Long) values.get(0) < (Long) values.get(1));
	}

	private static SearchTokens tokenize(String query) throws ReflectiveOperationException {
		// No container runs here, so init() is called by hand and the converter is put into the
		// worker's private field.
		AttributeConverter converter = new AttributeConverter();
		converter.init();
		TokenizerWorker worker = new TokenizerWorker();
		Field field = TokenizerWorker.class.getDeclaredField("converter");
		field.setAccessible(true);
		field.set(worker, converter);
		return worker.tokenize(query);
	}

	private String render(String query) throws ReflectiveOperationException {
		return render(tokenize(query));
	}

	private String render(SearchTokens tokens) {
		// Calls to and or or receive an array of predicates and render it as "(x AND y)". Every
		// other method is treated as a comparison of a path with a value, e.g. greaterThan(path,
		// 100) renders as "availableMemorySize greaterThan 100".
		CriteriaBuilder builder = proxy(CriteriaBuilder.class, (p, method, args) -> {
			String name = method.getName();
			if (name.equals("and") || name.equals("or")) {
				return named(Predicate.class, Arrays.stream((Object[]) args[0])
						.map(String::valueOf)
						.collect(Collectors.joining(" " + name.toUpperCase() + " ", "(", ")")));
			}
			values.add(args[1]);
			// Strings are quoted and other values are not, e.g. "OsVer = 8" gives '8' while "AvMem
			// > 100" gives 100.
			Object value = args[1] instanceof String ? "'" + args[1] + "'" : args[1];
			return named(Predicate.class, args[0] + " " + name + " " + value);
		});
		// Any call on the root is taken as get(attribute) and answers with a path named after that
		// attribute.
		Root<ReportEntity> root = proxy(Root.class,
				(p, method, args) -> named(Path.class, ((Attribute<?, ?>) args[0]).getName()));
		return tokens.toPredicate(builder, root).toString();
	}

	private static SingularAttribute<?, ?> attribute(String name, Class<?> javaType) {
		// Only the name and Java type are answered, and any other metamodel call throws so that an
		// unexpected use makes the test fail.
		return proxy(SingularAttribute.class, (p, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getJavaType":
				return javaType;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	/** A proxy that only knows its toString. */
	private static <T> T named(Class<T> type, String text) {
		return proxy(type, (p, method, args) -> {
			if (method.getName().equals("toString")) {
				return text;
			}
			// equals and hashCode also reach this handler and throw, so these proxies cannot be
			// compared or put into hash-based collections.
			throw new UnsupportedOperationException(method.getName());
		});
	}

	/**
	 * The cast is unchecked: T comes from the call site, and the proxy implements only the single
	 * interface passed as type.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<?> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(SearchQueryTest.class.getClassLoader(), new Class<?>[]{type}, handler);
	}
}
