package me.ixsarix.jacra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Notifications of new reports: e-mail through the mail session to GreenMail on its port, and the
 * JMS queue.
 */
class NotificationsIT {

    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /** A report submitter with an e-mail address and, when periodicity is given, its settings. */
    private static String submitter(String periodicity) throws Exception {
        String name = Jacra.createUser("notified", "JAcraReportSubmitter");
        Jacra.query("UPDATE ReportSubmitter SET email = ? WHERE \"name\" = ?", name + "@example.com", name);
        if (periodicity != null) {
            Jacra.query("INSERT INTO UserSettings (\"ownerId\", periodicity, readOnNotification) VALUES (?, ?, TRUE)",
                    name, periodicity);
        }
        return name;
    }

    private static List<MimeMessage> mailTo(String user) {
        return Arrays.asList(MAIL.getReceivedMessagesForDomain(user + "@example.com"));
    }

    @Test
    void instantSubmitterGetsOneMailPerReportAndTheReportIsNotified() throws Exception {
        String instant = submitter("INSTANTLY");
        String unset = submitter(null);
        String reportId = "instant-" + System.nanoTime();

        Jacra.postReport(instant, instant, ServicesIT.report(reportId));
        Jacra.postReport(unset, unset, ServicesIT.report("unset-" + System.nanoTime()));

        assertTrue(MAIL.waitForIncomingEmail(10_000, 1));
        Thread.sleep(2_000);
        List<MimeMessage> mails = mailTo(instant);
        assertEquals(1, mails.size());
        assertEquals("New report in JAcra", mails.get(0).getSubject());
        assertTrue(GreenMailUtil.getBody(mails.get(0)).contains("\"REPORT_ID\" : \"" + reportId + "\""));
        assertEquals(List.of(), mailTo(unset));
        assertEquals(List.of("TRUE|TRUE"), Jacra.query("SELECT notified, read FROM Report WHERE reportId = ?", reportId));
    }

    @Test
    void hourlySubmitterGetsOneDigestOfItsReportsOnATimerTick() throws Exception {
        String hourly = submitter("HOURLY");
        String first = "digest-" + System.nanoTime();
        String second = "digest-" + System.nanoTime();
        Jacra.postReport(hourly, hourly, ServicesIT.report(first));
        Jacra.postReport(hourly, hourly, ServicesIT.report(second));

        // the test server's timer fires every two minutes; the first tick of a day serves the daily digests
        for (int second10 = 0; second10 < 30 && mailTo(hourly).isEmpty(); second10++) {
            Thread.sleep(10_000);
        }
        List<MimeMessage> mails = mailTo(hourly);
        assertEquals(1, mails.size());
        assertEquals("Reports summary from JAcra", mails.get(0).getSubject());
        String body = GreenMailUtil.getBody(mails.get(0));
        assertTrue(body.contains(first) && body.contains(second), body);
        assertEquals(List.of("TRUE", "TRUE"), Jacra.query("SELECT notified FROM Report WHERE \"ownerId\" = ?", hourly));
    }

    @Test
    void eachNewReportPutsOneMessageOnTheQueue() throws Exception {
        long before = queueCount();

        Jacra.postReport(Jacra.ADMIN, Jacra.ADMIN_PASSWORD, ServicesIT.report("jms-" + System.nanoTime()));

        Thread.sleep(2_000);
        assertEquals(before + 1, queueCount());
    }

    private static long queueCount() throws Exception {
        Matcher result = Pattern.compile("\"result\" => (\\d+)L").matcher(
                cli("/subsystem=messaging-activemq/server=default/jms-queue=JAcraNotificationQueue:count-messages"));
        assertTrue(result.find());
        return Long.parseLong(result.group(1));
    }

    /** Runs one command with the server's jboss-cli, as the README shows. */
    static String cli(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(System.getProperty("jboss.home") + "/bin/jboss-cli.sh",
                "--connect", "--command=" + command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
