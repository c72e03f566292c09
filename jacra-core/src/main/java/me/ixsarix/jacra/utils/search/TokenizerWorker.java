/*
 * Stateless EJB that splits a query string into words with the package's StringTokenizer and feeds
 * each word to a new SearchTokens built over the injected AttributeConverter, then returns that
 * instance. The tree field exists only for a single tokenize call: init creates it and cleanup
 * nulls it in finally, while the caller keeps the returned reference. It runs outside any
 * transaction. An IOException from reading words is logged and rethrown as EJBException, and the
 * unchecked tokenizer exceptions propagate unchanged.
 */
package me.ixsarix.jacra.utils.search;

import java.io.IOException;

import javax.annotation.security.PermitAll;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

@Stateless
@PermitAll
public class TokenizerWorker {

	private static final Logger log = LoggerFactory.getLogger(TokenizerWorker.class);
	
	@Inject
	private AttributeConverter converter;
	
	private SearchTokens tree;
	
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public SearchTokens tokenize(String queryStr) {
		init();
		try {
			return tokenizeInternal(queryStr);
		} catch (IOException e) {
			log.error("Error during query parse for '{}'", queryStr, e);
			throw new EJBException(e);
		} finally {
			cleanup();
		}
	}

	private void init() {
		tree = new SearchTokens(converter);
	}
	
	private void cleanup() {
		tree = null;
	}
	
	private SearchTokens tokenizeInternal(String queryStr) throws IOException {
		StringTokenizer tokens = new StringTokenizer(queryStr);
		Option<String> current;
		// Reads until next() returns an empty Option.
		while ((current = tokens.next()).isDefined()) {
			parseWord(current.get());
		}
		return tree;
	}
	
	private void parseWord(String value) {
		tree.addString(value);
	}
	
}
