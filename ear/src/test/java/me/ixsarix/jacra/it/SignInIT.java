/*
 * Checks both sign-in paths: the UI's login form, driven through HtmlUnit, and HTTP Basic on the
 * SOAP services. Each UI attempt is followed by a lookup of the AuditEvent types recorded under
 * that user name, so both successes and failures must leave a row there.
 */
package me.ixsarix.jacra.it;

import static me.ixsarix.jacra.it.Jacra.ADMIN;
import static me.ixsarix.jacra.it.Jacra.ADMIN_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;

/**
 * Sign-in to the UI through LoginForm, and HTTP Basic for the services.
 */
class SignInIT {

    @Test
    void adminSignsInToTheUiAndStaysSignedIn() throws Exception {
        try (WebClient client = Jacra.browser()) {
            HtmlPage page = Jacra.signIn(client, ADMIN, ADMIN_PASSWORD);

            assertEquals(ADMIN, page.getHtmlElementById("signed-in-user").asNormalizedText());
            // Opening the login page again still shows the signed-in user, so the session held by
            // the client's cookies kept the sign-in.
            HtmlPage again = client.getPage(Jacra.url("/jacra/login.xhtml"));
            assertEquals(ADMIN, again.getHtmlElementById("signed-in-user").asNormalizedText());
        }
        assertTrue(auditTypes(ADMIN).contains("LOGIN_SUCCESS"));
    }

    @Test
    void wrongPasswordAndGroupNameAreRefused() throws Exception {
        String group = "signin-group-" + System.nanoTime();
        // A submit group has a valid password but no user account, so signing in to the UI under
        // its name must fail just like a wrong password.
        Jacra.query("INSERT INTO SubmitGroup (name, password) VALUES (?, ?)", group, Jacra.hash("secret"));
        try (WebClient client = Jacra.browser()) {
            for (String[] attempt : new String[][] {{ADMIN, "wrong"}, {group, "secret"}}) {
                HtmlPage page = Jacra.signIn(client, attempt[0], attempt[1]);

                assertTrue(page.asNormalizedText().contains("Invalid credentials"), page.asNormalizedText());
                // On failure both fields are rendered with class "invalid".
                assertEquals("invalid", page.getHtmlElementById("login:username").getAttribute("class"));
                assertEquals("invalid", page.getHtmlElementById("login:password").getAttribute("class"));
                assertTrue(auditTypes(attempt[0]).contains("LOGIN_FAILED"), attempt[0]);
            }
            // After both refusals the site root still shows the login form.
            HtmlPage home = client.getPage(Jacra.url("/jacra/"));
            assertTrue(home.getHtmlElementById("login") != null, "still not signed in");
        }
    }

    @Test
    void servicesNeedBasicCredentials() throws Exception {
        // A request without a header and one with a wrong password are both answered 401.
        assertEquals(401, Jacra.soapList("users", null, null).statusCode());
        assertEquals(401, Jacra.soapList("users", ADMIN, "wrong").statusCode());

        var response = Jacra.soapList("reports", ADMIN, ADMIN_PASSWORD);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("listResponse"), response.body());
    }

    private static List<String> auditTypes(String username) throws Exception {
        return Jacra.query("SELECT type FROM AuditEvent WHERE username = ?", username);
    }
}
