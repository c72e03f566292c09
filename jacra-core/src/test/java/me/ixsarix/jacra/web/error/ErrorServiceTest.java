package me.ixsarix.jacra.web.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response.Status;

import me.ixsarix.jacra.web.error.writer.MimeAwareMessageWriter;

import org.junit.jupiter.api.Test;

/**
 * Sends an error through an ErrorService with an html writer as primary and a plain-text writer
 * besides, and checks which writer the request's Accept header picks.
 */
class ErrorServiceTest {

	/** Names of the writers called, in call order. */
	private final List<String> calls = new ArrayList<>();

	private final ErrorService service = new ErrorService(
			new RecordingWriter("html", "text/html"), new RecordingWriter("plain", "text/plain"));

	@Test
	void acceptedTypeGoesToItsWriter() throws Exception {
		assertEquals("plain", write("text/plain"));
		assertEquals("html", write("text/html"));
		assertEquals("html", write("text/html,application/xhtml+xml,*/*;q=0.8"));
		assertEquals("plain", write("text/html;q=0.5, text/plain"));
		assertEquals("plain", write("text/plain;charset=UTF-8"));
	}

	@Test
	void unknownOrMissingTypeGoesToPrimary() throws Exception {
		assertEquals("html", write("application/json"));
		// A missing header counts as */*, which every writer matches alike: the primary should win.
		assertEquals("html", write(null));
		assertEquals("html", write("*/*"));
	}

	/** Writes an error for a request with the given Accept header, or none for null. */
	private String write(String accept) throws Exception {
		HttpServletRequest request = proxy(HttpServletRequest.class, (p, method, args) -> {
			if (method.getName().equals("getHeaders") && "Accept".equalsIgnoreCase((String) args[0])) {
				return Collections.enumeration(accept == null
						? Collections.<String>emptyList() : Collections.singletonList(accept));
			}
			throw new UnsupportedOperationException(method.getName());
		});
		HttpServletResponse response = proxy(HttpServletResponse.class, (p, method, args) -> {
			throw new UnsupportedOperationException(method.getName());
		});
		calls.clear();
		service.writeError(new ErrorMessage(Status.NOT_FOUND, "Report not found"), request, response);
		assertEquals(1, calls.size(), "writers called for " + accept);
		return calls.get(0);
	}

	private class RecordingWriter extends MimeAwareMessageWriter {

		private final String name;

		RecordingWriter(String name, String type) {
			super(type);
			this.name = name;
		}

		@Override
		public void write(ErrorMessage msg, HttpServletRequest request, HttpServletResponse response) {
			calls.add(name);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<?> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ErrorServiceTest.class.getClassLoader(), new Class<?>[]{type}, handler);
	}
}
