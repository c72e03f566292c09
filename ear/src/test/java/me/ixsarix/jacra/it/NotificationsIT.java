package me.ixsarix.jacra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Mail through the mail session to GreenMail on its port (new reports, digests, e-mail codes), and
 * the JMS queue.
 */
class NotificationsIT {

    /**
     * Fixed host and port with authentication disabled, so the server's mail session can deliver
     * here without credentials; the static field keeps it registered for the whole class.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /** A report submitter with an e-mail address and, when periodicity is given, its settings. */
    private static String submitter(String periodicity) throws Exception {
        // Given the submitter role so that its own posts to the intake are accepted; the password
        // equals the name.
        String name = Jacra.createUser("notified", "JAcraReportSubmitter");
        Jacra.query("UPDATE ReportSubmitter SET email = ? WHERE \"name\" = ?", name + "@example.com", name);
        // With a null periodicity no UserSettings row is written at all, which is the case the
        // first test expects to receive no mail.
        if (periodicity != null) {
            // readOnNotification TRUE is what makes the first test expect the notified report to
            // be marked read as well.
            Jacra.query("INSERT INTO UserSettings (\"ownerId\", periodicity, readOnNotification) VALUES (?, ?, TRUE)",
                    name, periodicity);
        }
        return name;
    }

    private static List<MimeMessage> mailTo(String user) {
        // Received messages filtered by this user's address, so only mail sent to this test's user
        // is listed.
        return Arrays.asList(MAIL.getReceivedMessagesForDomain(user + "@example.com"));
    }

    @Test
    void instantSubmitterGetsOneMailPerReportAndTheReportIsNotified() throws Exception {
        // Two submitters post one report each: the INSTANTLY one must be mailed, and the one
        // without settings must not be.
        String instant = submitter("INSTANTLY");
        String unset = submitter(null);
        String reportId = "instant-" + System.nanoTime();

        Jacra.postReport(instant, instant, ServicesIT.report(reportId));
        Jacra.postReport(unset, unset, ServicesIT.report("unset-" + System.nanoTime()));

        // Waits for the first mail, then 2 s more, so that any second, unwanted mail would also
        // have arrived before the counts are taken.
        assertTrue(MAIL.waitForIncomingEmail(10_000, 1));
        Thread.sleep(2_000);
        List<MimeMessage> mails = mailTo(instant);
        assertEquals(1, mails.size());
        assertEquals("New report in JAcra", mails.get(0).getSubject());
        // The mail body carries the report as JSON written with " : " between key and value.
        assertTrue(GreenMailUtil.getBody(mails.get(0)).contains("\"REPORT_ID\" : \"" + reportId + "\""));
        assertEquals(List.of(), mailTo(unset));
        // Notifying sets notified, and readOnNotification also sets read, so the row reads
        // TRUE|TRUE.
        assertEquals(List.of("TRUE|TRUE"), Jacra.query("SELECT notified, read FROM Report WHERE reportId = ?", reportId));
    }

    @Test
    void hourlySubmitterGetsOneDigestOfItsReportsOnATimerTick() throws Exception {
        String hourly = submitter("HOURLY");
        String first = "digest-" + System.nanoTime();
        String second = "digest-" + System.nanoTime();
        Jacra.postReport(hourly, hourly, ServicesIT.report(first));
        Jacra.postReport(hourly, hourly, ServicesIT.report(second));

        // the test server's timer fires every two minutes; a day's first tick past the daily hour serves the daily digests
        for (int second10 = 0; second10 < 30 && mailTo(hourly).isEmpty(); second10++) {
            // At most 30 sleeps of 10 s, 300 s in all, which covers more than two ticks two
            // minutes apart; the loop condition stops at the first mail.
            Thread.sleep(10_000);
        }
        List<MimeMessage> mails = mailTo(hourly);
        // One digest for both reports rather than one mail each, and both rows are flagged
        // notified afterwards, in either order.
        assertEquals(1, mails.size());
        assertEquals("Reports summary from JAcra", mails.get(0).getSubject());
        String body = GreenMailUtil.getBody(mails.get(0));
        assertTrue(body.contains(first) && body.contains(second), body);
        assertEquals(List.of("TRUE", "TRUE"), Jacra.query("SELECT notified FROM Report WHERE \"ownerId\" = ?", hourly));
    }

    @Test
    void emailChangesWithTheMailedCodeAndCodesAreLimited() throws Exception {
        // The web-client role lets this user sign in to the UI; its ReportSubmitter row has no
        // e-mail yet.
        String user = Jacra.createUser("mailer", "JAcraWebClient");
        String address = user + "@example.com";
        try (WebClient client = Jacra.browser()) {
            Jacra.signIn(client, user, user);
            // Submitting the address mails a code to it; the address is only stored once that code
            // is confirmed.
            HtmlPage account = requestCode(client, address);
            MimeMessage mail = mailTo(user).get(0);
            assertEquals("E-Mail verification code", mail.getSubject());
            // The code is what remains of the mail body once the fixed prefix and the surrounding
            // whitespace are removed.
            String code = GreenMailUtil.getBody(mail).replace("Your code is ", "").trim();

            // A wrong code (the real one with an x appended) is refused first; the page returned
            // still has the code field, so the right code is entered on it.
            account = confirm(account, code + "x");
            assertTrue(account.asNormalizedText().contains("Verification code does not match"));
            account = confirm(account, code);
            assertTrue(account.asNormalizedText().contains("E-mail address changed."), account.asNormalizedText());
            assertEquals(List.of(address), Jacra.query("SELECT email FROM ReportSubmitter WHERE \"name\" = ?", user));

            // Counting mails: one code was sent above, these four requests send codes two to five,
            // and the next request sends a sixth while still showing the code field. The seventh
            // request is refused, so six mails arrive in all.
            for (int i = 0; i < 4; i++) {
                requestCode(client, address);
            }
            assertTrue(requestCode(client, address).getElementById("email:code") != null);
            String refused = requestCode(client, address).asNormalizedText();
            assertTrue(refused.contains("Too many codes sent. Next available in"), refused);
            assertEquals(6, mailTo(user).size());
        }
    }

    private static HtmlPage requestCode(WebClient client, String address) throws Exception {
        HtmlPage account = client.getPage(Jacra.url("/jacra/account.xhtml"));
        HtmlInput input = account.getHtmlElementById("email:address");
        input.setValue(address);
        return account.getHtmlElementById("email:submit").click();
    }

    private static HtmlPage confirm(HtmlPage account, String code) throws Exception {
        // Fills the code field on the page returned by the previous submit and sends the same
        // e-mail form again.
        account.<HtmlInput>getHtmlElementById("email:code").setValue(code);
        return account.getHtmlElementById("email:submit").click();
    }

    @Test
    void eachNewReportPutsOneMessageOnTheQueue() throws Exception {
        // The count is compared before and after, since messages from earlier tests may still sit
        // on the queue.
        long before = queueCount();

        Jacra.postReport(Jacra.ADMIN, Jacra.ADMIN_PASSWORD, ServicesIT.report("jms-" + System.nanoTime()));

        // Gives the server 2 s to put the message on the queue before counting.
        Thread.sleep(2_000);
        assertEquals(before + 1, queueCount());
    }

    @Test
    void jmxCountersRiseWithSearchesAndNotifications() throws Exception {
        // An INSTANTLY submitter makes each posted report send a mail, which moves the e-mail and
        // notifier counters.
        String instant = submitter("INSTANTLY");
        MBeanServerConnection jmx = jmx();
        // Each entry holds the subsystem and name for mbean, then the attribute to read, e.g. the
        // second reads OperationCount of the tokenizer in the search subsystem.
        String[][] counters = {
                {"search", "search-service", "SearchCount"},
                {"search", "tokenizer", "OperationCount"},
                {"e-mail", "e-mail-sender", "ProcessedCount"},
                {"notification", "email-notifier-worker", "NotificationsProcessed"},
                {"notification", "jms-notifier-worker", "NotificationsProcessed"}};
        long[] before = new long[counters.length];
        // Two rounds of one UI search and one report post each; round 0 only records the values,
        // and round 1 requires every counter to be above them.
        for (int round = 0; round < 2; round++) {
            try (WebClient client = Jacra.browser()) {
                Jacra.signIn(client, Jacra.ADMIN, Jacra.ADMIN_PASSWORD);
                Jacra.search(client, "AppVer > 1.2");
            }
            Jacra.postReport(instant, instant, ServicesIT.report("jmx-" + System.nanoTime()));
            // Waits until round + 1 mails have arrived in total, because the first round's mail is
            // still held; the boolean result is not checked.
            MAIL.waitForIncomingEmail(10_000, round + 1);
            for (int i = 0; i < counters.length; i++) {
                // MBeans register when their beans are first used, so the first round only reads
                long value = ((Number) jmx.getAttribute(mbean(counters[i][0], counters[i][1]), counters[i][2])).longValue();
                assertTrue(round == 0 || value > before[i], String.join("/", counters[i]) + ": " + value);
                before[i] = value;
            }
        }
    }

    /** The server's platform MBean server, through the JDK's attach API, as jconsole reaches it. */
    private static MBeanServerConnection jmx() throws Exception {
        // Picks the server among the local JVMs by jboss-modules.jar in its display name;
        // orElseThrow fails the test when no such JVM runs on this machine.
        VirtualMachineDescriptor server = VirtualMachine.list().stream()
                .filter(vm -> vm.displayName().contains("jboss-modules.jar"))
                .findFirst().orElseThrow();
        // startLocalManagementAgent starts the JVM's local JMX agent if needed and answers its
        // connector address.
        String address = VirtualMachine.attach(server).startLocalManagementAgent();
        return JMXConnectorFactory.connect(new JMXServiceURL(address)).getMBeanServerConnection();
    }

    /** The name JmxSupport gives an MBean. */
    private static ObjectName mbean(String subsystem, String name) throws MalformedObjectNameException {
        // The keys are put in unquoted, so subsystem and name must not contain ',', '=' or ':'.
        return new ObjectName("me.ixsarix.jacra:subsystem=" + subsystem + ",name=" + name);
    }

    private static long queueCount() throws Exception {
        // The CLI prints a line such as "result" => 3L; the group takes the digits before the L,
        // here 3.
        Matcher result = Pattern.compile("\"result\" => (\\d+)L").matcher(
                cli("/subsystem=messaging-activemq/server=default/jms-queue=JAcraNotificationQueue:count-messages"));
        // Without such a line the output is not a count, and the test fails here.
        assertTrue(result.find());
        return Long.parseLong(result.group(1));
    }

    /** Runs one command with the server's jboss-cli, as the README shows. */
    static String cli(String command) throws IOException, InterruptedException {
        // Runs bin/jboss-cli.sh under the jboss.home property with --connect and one command;
        // stderr is merged into the output.
        Process process = new ProcessBuilder(System.getProperty("jboss.home") + "/bin/jboss-cli.sh",
                "--connect", "--command=" + command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe; a nonzero exit fails the test and shows the output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
