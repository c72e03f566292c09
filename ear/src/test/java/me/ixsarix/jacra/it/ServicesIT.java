/*
 * Exercises the services WAR over HTTP the way its clients do: the JSON report intake, fetching a
 * report by id, and the SOAP list operations of the reports and users services. Each test seeds
 * users, groups or reports under unique nanoTime names through Jacra and sends requests with Basic
 * credentials. It then checks both the HTTP answer and the rows written to Report and AuditEvent.
 * The report helper builds one fixed JSON report around a given id and is shared with
 * NotificationsIT.
 */
package me.ixsarix.jacra.it;

import static me.ixsarix.jacra.it.Jacra.ADMIN;
import static me.ixsarix.jacra.it.Jacra.ADMIN_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The services WAR as report submitters and SOAP clients use it.
 */
class ServicesIT {

    private static final String SUBMITTER = "JAcraReportSubmitter";
    private static final String VIEWER = "JAcraReportViewer";

    /**
     * Every field is fixed except REPORT_ID; CUSTOM_KEY is not one of the mapped fields, and the
     * intake test expects it kept in the stored content.
     */
    static String report(String reportId) {
        return "{\"REPORT_ID\":\"" + reportId + "\",\"APP_VERSION_CODE\":\"12\",\"APP_VERSION_NAME\":\"1.3.2\","
                + "\"PACKAGE_NAME\":\"org.demo.app\",\"PHONE_MODEL\":\"Nexus 5\",\"BRAND\":\"google\","
                + "\"ANDROID_VERSION\":\"8.1\",\"TOTAL_MEM_SIZE\":\"2048000\",\"AVAILABLE_MEM_SIZE\":\"1024000\","
                + "\"USER_APP_START_DATE\":\"2026-12-01T10:00:00.000Z\",\"USER_CRASH_DATE\":\"2026-12-01T10:05:00.000Z\","
                + "\"STACK_TRACE\":\"java.lang.NullPointerException\",\"CUSTOM_KEY\":\"ignored\"}";
    }

    private static List<String> stored(String reportId) throws Exception {
        // Ordered by owner so that a group's copies come back in a stable order; each row reads
        // "id|owner".
        return Jacra.query("SELECT id, \"ownerId\" FROM Report WHERE reportId = ? ORDER BY \"ownerId\"", reportId);
    }

    @Test
    void submitterPostsReportThatIsStoredWithItsFields() throws Exception {
        String user = Jacra.createUser("submitter", SUBMITTER);
        String reportId = "intake-" + System.nanoTime();

        HttpResponse<String> response = Jacra.postReport(user, user, report(reportId));

        // The intake answers 204 No Content on success; the body is passed along only to explain a
        // failure.
        assertEquals(204, response.statusCode(), response.body());
        // The expected row holds each field's stored value: the name 1.3.2 with its internal form,
        // code 12 with its internal form, memory sizes, dates kept without a zone, the stack
        // trace, and the full posted JSON as content.
        assertEquals(List.of("1.3.2|1000300002000000|12|12000000000000000|8.1|2048000|1024000"
                        + "|2026-12-01 10:00:00|2026-12-01 10:05:00|java.lang.NullPointerException|" + report(reportId)),
                Jacra.query("SELECT appVersionName, appVersionNameInternal, appVersionCode, appVersionCodeInternal,"
                        + " androidVersion, totalMemorySize, availableMemorySize, startDate, crashDate, stackTrace, content"
                        + " FROM Report WHERE reportId = ? AND \"ownerId\" = ?", reportId, user));
        // One REPORT_CREATED audit row is written for the report id, with the submitting user as
        // initiator.
        assertEquals(List.of("REPORT_CREATED|" + user),
                Jacra.query("SELECT type, initiator FROM AuditEvent WHERE reportId = ?", reportId));
    }

    @Test
    void groupReportIsStoredOncePerMemberAndEachMemberSeesItsOwn() throws Exception {
        String first = Jacra.createUser("member", VIEWER);
        String second = Jacra.createUser("member", VIEWER);
        String group = "group-" + System.nanoTime();
        // The group's password is stored as MD5 hex, like a user's; the group then posts with its
        // name and the plain password.
        Jacra.query("INSERT INTO SubmitGroup (name, password) VALUES (?, ?)", group, Jacra.hash("secret"));
        for (String member : List.of(first, second)) {
            Jacra.query("INSERT INTO SubmitGroupMember (groupName, submitterName) VALUES (?, ?)", group, member);
        }
        String reportId = "group-report-" + System.nanoTime();

        // Posting as the group stores one copy for each member, although neither member posted
        // anything itself.
        assertEquals(204, Jacra.postReport(group, "secret", report(reportId)).statusCode());

        List<String> copies = stored(reportId);
        assertEquals(2, copies.size());
        for (String copy : copies) {
            String[] idAndOwner = copy.split("\\|");
            // Each copy is fetched by its own id as its owner, whose password is its name.
            HttpResponse<String> own = Jacra.send(Jacra.request("/jacra-ws/api/reports/" + idAndOwner[0],
                    idAndOwner[1], idAndOwner[1]).build());
            assertEquals(200, own.statusCode());
            assertTrue(own.body().contains("<reportId>" + reportId + "</reportId>"), own.body());
        }
    }

    @Test
    void reportWithoutReportIdIsRefusedInPlainText() throws Exception {
        HttpResponse<String> response = Jacra.postReport(ADMIN, ADMIN_PASSWORD,
                "{\"APP_VERSION_NAME\":\"1.0\",\"PACKAGE_NAME\":\"no-id-" + System.nanoTime() + "\"}");

        assertEquals(400, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(response.body().startsWith("400 Bad Request"), response.body());
        // No row with a null reportId, so the refused report was not stored.
        assertEquals(List.of(), Jacra.query("SELECT id FROM Report WHERE reportId IS NULL"));
    }

    @Test
    void reportByIdAnswersItsOwnerOnlyAndIsAudited() throws Exception {
        String reportId = "by-id-" + System.nanoTime();
        Jacra.postReport(ADMIN, ADMIN_PASSWORD, report(reportId));
        // Only the administrator's copy exists for this reportId, so the first row holds its id.
        String id = stored(reportId).get(0).split("\\|")[0];
        String other = Jacra.createUser("other", VIEWER);

        HttpResponse<String> owner = Jacra.send(Jacra.request("/jacra-ws/api/reports/" + id, ADMIN, ADMIN_PASSWORD).build());
        HttpResponse<String> stranger = Jacra.send(Jacra.request("/jacra-ws/api/reports/" + id, other, other).build());

        assertEquals(200, owner.statusCode());
        assertTrue(owner.body().contains("<startDateTime>2026-12-01T10:00:00.000Z</startDateTime>"), owner.body());
        assertEquals(404, stranger.statusCode());
        // Both fetches are audited as REPORT_GET, the refused one included; ordered by creation
        // time they read admin first, then the other user.
        assertEquals(List.of(ADMIN, other), Jacra.query(
                "SELECT initiator FROM AuditEvent WHERE type = 'REPORT_GET' AND reportId = ? ORDER BY creationTime", id));
    }

    @Test
    void soapReportsListsTheCallersReportsOnly() throws Exception {
        // The user has both roles: submitter to post the report, viewer to list it over SOAP.
        String user = Jacra.createUser("lister", SUBMITTER, VIEWER);
        String own = "own-" + System.nanoTime();
        String foreign = "foreign-" + System.nanoTime();
        Jacra.postReport(user, user, report(own));
        Jacra.postReport(ADMIN, ADMIN_PASSWORD, report(foreign));

        String body = Jacra.soapList("reports", user, user).body();

        assertTrue(body.contains("<reportId>" + own + "</reportId>"), body);
        // The administrator's report must not appear in this user's list.
        assertFalse(body.contains(foreign), body);
    }

    @Test
    void soapUsersAnswersUserAdministratorsWithPasswordsSecured() throws Exception {
        String viewer = Jacra.createUser("viewer", VIEWER);

        String body = Jacra.soapList("users", ADMIN, ADMIN_PASSWORD).body();

        assertTrue(body.contains("<name>" + viewer + "</name>"), body);
        assertTrue(body.contains("<password>(secured)</password>"), body);
        // Counts <password> elements two ways; the counts are equal only if every password element
        // holds "(secured)", e.g. 3 and 3.
        assertEquals(body.split("<password>").length - 1, body.split("<password>\\(secured\\)</password>").length - 1, body);
        HttpResponse<String> refused = Jacra.soapList("users", viewer, viewer);
        // A caller without the user-administrator role gets a SOAP fault, sent with HTTP 500.
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Fault"), refused.body());
    }
}
