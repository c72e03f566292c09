/*
 * Shared helpers through which every integration test reaches the running application. URLs are
 * built from the jacra.url system property, and requests can carry HTTP Basic credentials. It
 * sends SOAP and JSON posts to the services, reads and writes the database at jacra.db.url over
 * plain JDBC, and drives the UI through HtmlUnit. Tests usually seed rows with createUser or
 * report, act over HTTP or through a WebClient, and then check the tables through query. No state
 * is held between calls: each send builds a new HttpClient, and each query opens and closes its
 * own connection.
 */
package me.ixsarix.jacra.it;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

/**
 * The deployed application as its users reach it: HTTP, SOAP, the UI's sign-in, and its tables.
 */
final class Jacra {

    /**
     * An account the tests expect to exist in the deployed database; its name and password are the
     * same text.
     */
    static final String ADMIN = "admin";
    static final String ADMIN_PASSWORD = "admin";

    private Jacra() {
    }

    static String url(String path) {
        // Plain concatenation with no separator, so every path passed in starts with '/'.
        return System.getProperty("jacra.url") + path;
    }

    static HttpRequest.Builder request(String path, String user, String password) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path)));
        // With a null user no Authorization header is sent, which lets SignInIT check the 401
        // answer for a request without credentials.
        if (user != null) {
            // Basic scheme: Base64 of "user:password" in UTF-8, e.g. admin:admin becomes "Basic
            // YWRtaW46YWRtaW4=".
            String credentials = user + ":" + password;
            builder.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    static HttpResponse<String> send(HttpRequest request) throws Exception {
        // A fresh client per call; the whole body is read into a String, so callers can check the
        // status and the text after the call returns.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Calls the operation {@code list} of a SOAP service of the services WAR. */
    static HttpResponse<String> soapList(String service, String user, String password) throws Exception {
        // A minimal SOAP 1.1 envelope whose body holds one empty list element in the ws namespace,
        // so the same envelope serves both the users and the reports service.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ws=\"http://ws.jacra.ixsarix.me/\"><soapenv:Body><ws:list/></soapenv:Body></soapenv:Envelope>";
        return send(request("/jacra-ws/" + service, user, password)
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope))
                .build());
    }

    /** Runs a query on the application's database; each row's columns joined by '|'. */
    static List<String> query(String sql, Object... parameters) throws Exception {
        // Fixed sa/sa credentials; try-with-resources closes the statement and the connection on
        // every exit, including the early return for statements that change rows.
        try (Connection connection = DriverManager.getConnection(System.getProperty("jacra.db.url"), "sa", "sa");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1, so parameters[0] binds the first '?'.
                statement.setObject(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            // execute returns false when there is no result set (INSERT, UPDATE), so the same
            // helper serves statements that change rows and answers an empty list for them.
            if (!statement.execute()) {
                return rows;
            }
            try (ResultSet result = statement.getResultSet()) {
                int columns = result.getMetaData().getColumnCount();
                while (result.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= columns; c++) {
                        // The columns are joined with '|', e.g. a row (7, admin) becomes
                        // "7|admin"; an SQL NULL is appended as the text "null".
                        row.append(c > 1 ? "|" : "").append(result.getString(c));
                    }
                    rows.add(row.toString());
                }
            }
            return rows;
        }
    }

    /** MD5 lower-case hex, as PasswordHasher stores passwords. */
    static String hash(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes BigInteger read the digest as a positive number, and %032x pads it back
        // to 32 hex digits when the digest starts with zero bytes.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** A user signing in with its name as password, straight into the tables. */
    static String createUser(String prefix, String... roles) throws Exception {
        // The nanoTime suffix keeps names apart across tests that share one database; the name
        // also serves as the password.
        String name = prefix + "-" + System.nanoTime();
        // The ReportSubmitter row is written first, then the User row with the hashed password,
        // then one Role row per role; with no roles given the user holds none.
        query("INSERT INTO ReportSubmitter (userType, \"name\", version) VALUES ('user', ?, 0)", name);
        query("INSERT INTO User (\"name\", password) VALUES (?, ?)", name, hash(name));
        for (String role : roles) {
            query("INSERT INTO Role (\"ownerId\", name) VALUES (?, ?)", name, role);
        }
        return name;
    }

    /** Posts a JSON crash report to the intake. */
    static HttpResponse<String> postReport(String user, String password, String json) throws Exception {
        // Posts to the JSON intake of the services WAR and returns the response unchecked, so
        // callers assert the status themselves.
        return send(request("/jacra-ws/api/reports", user, password)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build());
    }

    static WebClient browser() {
        WebClient client = new WebClient();
        // Failing status codes do not throw, so tests can look at error pages and refusal
        // messages; CSS is not processed.
        client.getOptions().setThrowExceptionOnFailingStatusCode(false);
        client.getOptions().setCssEnabled(false);
        return client;
    }

    /** Fills and sends the UI's sign-in form; answers the page that follows. */
    static HtmlPage signIn(WebClient client, String user, String password) throws Exception {
        // The fields are found by their JSF ids in the login form; type sends keystrokes as a user
        // would, so any client-side handlers run.
        HtmlPage login = client.getPage(url("/jacra/login.xhtml"));
        login.getHtmlElementById("login:username").type(user);
        login.getHtmlElementById("login:password").type(password);
        return login.getHtmlElementById("login:submit").click();
    }

    /** Runs a query in the reports page's search box. */
    static HtmlPage search(WebClient client, String query) throws Exception {
        // Loads the reports page anew before typing, so the search runs on a fresh copy of the
        // page held by this client's session.
        HtmlPage page = client.getPage(url("/jacra/reports.xhtml"));
        page.getHtmlElementById("reports:query").type(query);
        return page.getHtmlElementById("reports:search").click();
    }

    /** The administrator posts a report of that package and version, crashed on that day of 2020. */
    static void report(String packageName, String appVersion, int crashDay) throws Exception {
        // The crash date is noon UTC on January crashDay of 2020 with the day padded by %02d, e.g.
        // 3 gives 2020-01-03T12:00:00Z. A random REPORT_ID keeps every post distinct, and the
        // response is not checked.
        postReport(ADMIN, ADMIN_PASSWORD, String.format("{\"REPORT_ID\":\"%s\",\"PACKAGE_NAME\":\"%s\","
                + "\"APP_VERSION_NAME\":\"%s\",\"USER_CRASH_DATE\":\"2020-01-%02dT12:00:00Z\"}",
                UUID.randomUUID(), packageName, appVersion, crashDay));
    }
}
