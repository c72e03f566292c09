/*
 * Builds a SOAP message with two users, runs the handler on one shared context twice, and reads
 * the password and name texts back from the body. The context is a dynamic proxy: getMessage
 * returns the built message, and every Map method goes to one HashMap. Anything the handler stores
 * in the context on the first pass is therefore still there on the second. Any other context call
 * throws.
 */
package me.ixsarix.jacra.ws.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

/**
 * Passes one SOAP message context through the handler twice, as JAX-WS does for a request and its
 * response, with a body listing two users by name and password.
 */
class UserPasswordErasingHandlerTest {

	@Test
	void responsePassErasesEveryPassword() throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		// Only this parent element carries a prefix and namespace; the user children are added
		// unqualified.
		SOAPElement users = message.getSOAPBody().addChildElement("getUsersResponse", "ns", "urn:jacra");
		addUser(users, "alice", "x");
		addUser(users, "bob", "y");
		SOAPMessageContext context = context(message);
		UserPasswordErasingHandler handler = new UserPasswordErasingHandler();

		// The first pass leaves both passwords unchanged.
		handler.handleMessage(context);
		assertEquals(Arrays.asList("x", "y"), texts(message.getSOAPBody(), "password"));

		// The second pass replaces each password text with "(secured)" but keeps the names.
		handler.handleMessage(context);
		assertEquals(Arrays.asList("(secured)", "(secured)"), texts(message.getSOAPBody(), "password"));
		assertEquals(Arrays.asList("alice", "bob"), texts(message.getSOAPBody(), "name"));
	}

	private static void addUser(SOAPElement parent, String name, String password) throws Exception {
		SOAPElement user = parent.addChildElement("user");
		user.addChildElement("name").addTextNode(name);
		user.addChildElement("password").addTextNode(password);
	}

	private static List<String> texts(SOAPBody body, String tag) {
		// Matches go in document order, so the lists follow the order of the addUser calls.
		NodeList nodes = body.getElementsByTagName(tag);
		String[] result = new String[nodes.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = nodes.item(i).getTextContent();
		}
		return Arrays.asList(result);
	}

	/** A context whose Map methods go to a HashMap and whose message is the one given. */
	private static SOAPMessageContext context(SOAPMessage message) {
		// One map serves both handleMessage calls.
		Map<String, Object> properties = new HashMap<>();
		return (SOAPMessageContext) Proxy.newProxyInstance(UserPasswordErasingHandlerTest.class.getClassLoader(),
				new Class<?>[]{SOAPMessageContext.class}, (p, method, args) -> {
					if (method.getName().equals("getMessage")) {
						return message;
					}
					if (isMapMethod(method)) {
						// Reflection forwards the call to the HashMap with the proxy's arguments.
						return method.invoke(properties, args);
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	/**
	 * A method counts as a Map method when Map has a public method of the same name and parameter
	 * types.
	 */
	private static boolean isMapMethod(Method method) {
		try {
			Map.class.getMethod(method.getName(), method.getParameterTypes());
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
