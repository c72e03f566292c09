/*
 * Drives each UI screen in HtmlUnit and checks both the rendered page and the database rows behind
 * it. Most tests act as the signed-in administrator, and some create a fresh user through the UI
 * first. Reports are seeded with Jacra.report under a nanoTime tag, so searches such as "Package
 * like <tag>" match only this test's rows. JSF forms are then clicked through by their element
 * ids. The helpers find table columns by header text, pager and size links by id prefix, role
 * checkboxes by their label, and a group's controls by the id prefix of the span showing its name.
 * Every WebClient is closed by try-with-resources.
 */
package me.ixsarix.jacra.it;

import static me.ixsarix.jacra.it.Jacra.ADMIN;
import static me.ixsarix.jacra.it.Jacra.ADMIN_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTable;
import org.htmlunit.html.HtmlTableRow;
import org.htmlunit.html.HtmlTextInput;
import org.junit.jupiter.api.Test;

/**
 * Every screen of the web UI doing its job for a signed-in administrator.
 */
class UiScreensIT {

    @Test
    void homeShowsStatisticsInTheTemplate() throws Exception {
        try (WebClient client = admin()) {
            HtmlPage home = client.getPage(Jacra.url("/jacra/index.xhtml"));

            assertEquals("JAcra: overview", home.getTitleText());
            String text = home.asNormalizedText();
            for (String title : new String[] {"Unread reports", "Reports today", "Searches today", "Groups you belong to"}) {
                assertTrue(text.contains(title), title);
            }
            // One statistics row for each of the four titles checked above.
            assertEquals(4, home.<HtmlTable>getHtmlElementById("statistics").getRowCount());
            for (String item : new String[] {"Home", "Users", "Groups", "Reports"}) {
                assertTrue(home.getAnchorByText(item) != null, item);
            }
            assertEquals(ADMIN, home.getHtmlElementById("user").asNormalizedText());
            // The administrator's role names are shown in the page template.
            assertTrue(text.contains("JAcraUserAdministrator"), text);
            // The footer year must match the test JVM's current year.
            assertEquals(String.valueOf(Year.now().getValue()), home.getHtmlElementById("year").asNormalizedText());
            // The total user count, at least 1 and formatted with grouping commas, e.g. 1,024.
            assertTrue(home.getHtmlElementById("users-total").asNormalizedText().matches("[1-9][0-9,]*"));
        }
    }

    @Test
    void queryListsOnlyMatchingReports() throws Exception {
        // The tag makes the package names unique to this run, so only the reports posted here can
        // match it.
        String tag = "demo" + System.nanoTime();
        Jacra.report("com." + tag + ".one", "1.1", 1);
        Jacra.report("com." + tag + ".two", "1.2", 2);
        Jacra.report("com." + tag + ".three", "1.3", 3);
        Jacra.report("com." + tag + ".four", "2.0", 4);
        // Same version 1.3, but tag.substring(4) drops the "demo" prefix, so this package does not
        // contain the tag and the like filter must exclude it.
        Jacra.report("com.other" + tag.substring(4) + ".five", "1.3", 5);
        try (WebClient client = admin()) {
            HtmlPage page = Jacra.search(client, "AppVer > 1.2 and Package like " + tag);

            // Of 1.1, 1.2, 1.3 and 2.0 only 1.3 and 2.0 are above 1.2; the rows come in the
            // default order, latest crash first, so day 4 precedes day 3.
            assertEquals(List.of("com." + tag + ".four", "com." + tag + ".three"), column(page, "Package"));
            assertEquals(List.of("2.0", "1.3"), column(page, "AppVer"));
            assertEquals("2", page.getHtmlElementById("reports:count").asNormalizedText());
        }
    }

    @Test
    void clickOnAColumnHeaderReversesTheOrder() throws Exception {
        String tag = "order" + System.nanoTime();
        // Crash days 1 to 3 give dates in a known order.
        for (int day = 1; day <= 3; day++) {
            Jacra.report(tag + ".d" + day, "1.0", day);
        }
        try (WebClient client = admin()) {
            HtmlPage page = Jacra.search(client, "Package like " + tag);
            // The default order is crash date descending, so d3 comes first and the header says
            // so.
            assertEquals(List.of(tag + ".d3", tag + ".d2", tag + ".d1"), column(page, "Package"));
            assertTrue(page.asNormalizedText().contains("Crash date (sorted descending)"));

            // Clicking the header of the column already sorted flips the direction to ascending.
            page = page.getAnchorByText("Crash date").click();

            assertEquals(List.of(tag + ".d1", tag + ".d2", tag + ".d3"), column(page, "Package"));
            assertTrue(page.asNormalizedText().contains("Crash date (sorted ascending)"));
        }
    }

    @Test
    void pageSizeFiveOverSevenReportsGivesTwoPages() throws Exception {
        String tag = "paging" + System.nanoTime();
        // Seven reports with crash days 1 to 7.
        for (int day = 1; day <= 7; day++) {
            Jacra.report(tag + ".d" + day, "1.0", day);
        }
        try (WebClient client = admin()) {
            HtmlPage page = Jacra.search(client, "Package like " + tag);
            // The default page size holds all seven rows on one page, and the pager shows a single
            // link.
            assertEquals("1", page.getHtmlElementById("reports:pages").asNormalizedText());

            assertEquals(List.of("1"), pager(page));

            // Page size 5 splits 7 rows into ceil(7 / 5) = 2 pages: 5 on the first, 2 on the
            // second.
            page = link(page, "reports:sizes:", "5").click();
            assertEquals("2", page.getHtmlElementById("reports:pages").asNormalizedText());
            assertEquals(5, column(page, "Package").size());
            assertEquals(List.of("1", "2"), pager(page));

            page = link(page, "reports:pager", "2").click();
            // Page 2 holds the two oldest reports, d2 then d1, still in descending crash order.
            assertEquals(List.of(tag + ".d2", tag + ".d1"), column(page, "Package"));
            assertEquals("2", page.getHtmlElementById("reports:page").asNormalizedText());
            assertEquals(List.of("1", "2"), pager(page));

            // Sorting by Package and searching again keep the page size, so the pager still shows
            // two pages.
            page = page.getAnchorByText("Package").click();
            page = page.<HtmlElement>getHtmlElementById("reports:search").click();
            assertEquals(List.of("1", "2"), pager(page));

            page = link(page, "reports:pager", "1").click();
            assertEquals("1", page.getHtmlElementById("reports:page").asNormalizedText());
            assertEquals(List.of("1", "2"), pager(page));

            // A narrower search started from page 2 drops back to page 1 of 1, which holds only
            // d3.
            page = link(page, "reports:pager", "2").click();
            page.<HtmlTextInput>getHtmlElementById("reports:query").setValue("Package like " + tag + ".d3");
            page = page.<HtmlElement>getHtmlElementById("reports:search").click();
            assertEquals("1", page.getHtmlElementById("reports:page").asNormalizedText());
            assertEquals("1", page.getHtmlElementById("reports:pages").asNormalizedText());
            assertEquals(List.of(tag + ".d3"), column(page, "Package"));
        }
    }

    @Test
    void markThisPageAndAllRead() throws Exception {
        String tag = "read" + System.nanoTime();
        Jacra.report(tag + ".a", "1.0", 1);
        Jacra.report(tag + ".b", "1.0", 2);
        try (WebClient client = admin()) {
            HtmlPage page = Jacra.search(client, "Package like " + tag);
            // unread gives the digits of the menu badge; at least the two new reports are unread,
            // and other tests' reports may add more.
            assertTrue(Integer.parseInt(unread(page)) >= 2);

            // mark-page marks the reports shown on this page as read, so none with this tag remain
            // unread.
            page = page.<HtmlElement>getHtmlElementById("reports:mark-page").click();
            assertEquals(List.of("0"), Jacra.query("SELECT COUNT(*) FROM Report WHERE NOT read AND packageName LIKE ?", tag + "%"));

            // A third report arrives after the page was rendered; mark-all still covers it, being
            // the administrator's own, and the menu badge then disappears.
            Jacra.report(tag + ".c", "1.0", 3);
            page = page.<HtmlElement>getHtmlElementById("reports:mark-all").click();
            assertNull(unread(page));
            assertEquals(List.of("0"), Jacra.query("SELECT COUNT(*) FROM Report WHERE NOT read AND \"ownerId\" = ?", ADMIN));
        }
    }

    @Test
    void userIsCreatedEditedAndDeleted() throws Exception {
        String name = "user" + System.nanoTime();
        try (WebClient client = admin()) {
            // Created through the UI with the web-client role only.
            HtmlPage users = createUser(client, name, "secret", "JAcraWebClient");
            assertEquals(List.of("JAcraWebClient"), roles(name));

            HtmlForm search = users.getFormByName("search");
            search.getInputByName("search:pattern").type(name);
            users = search.getInputByName("search:submit").click();
            // The user's name in the search results links to its edit page.
            HtmlPage edit = users.getAnchorByText(name).click();
            assertEquals("Edit user " + name, edit.getTitleText());
            // With only one role held, the first role checkbox being checked shows that
            // JAcraWebClient is listed first.
            assertTrue(edit.<HtmlCheckBoxInput>getHtmlElementById("edit:roles:0:role").isChecked());

            // check toggles the box, so this adds the viewer role.
            check(edit, "JAcraReportViewer");
            edit = edit.<HtmlElement>getHtmlElementById("edit:save").click();
            assertTrue(edit.asNormalizedText().contains("Saved."), edit.asNormalizedText());
            // roles sorts by name, so the viewer role is listed before the web-client role.
            assertEquals(List.of("JAcraReportViewer", "JAcraWebClient"), roles(name));

            users = edit.<HtmlElement>getHtmlElementById("edit:delete").click();
            assertTrue(users.getUrl().getPath().endsWith("/users.xhtml"), users.getUrl().toString());
            // Quoted upper-case USER; under standard SQL the unquoted User in Jacra.createUser
            // folds to the same name.
            assertEquals(List.of(), Jacra.query("SELECT \"name\" FROM \"USER\" WHERE \"name\" = ?", name));

            // The administrator edits itself: unchecking both its user-admin and UI roles is
            // refused with one message for each, and the admin role stays.
            HtmlPage self = client.getPage(Jacra.url("/jacra/user-edit.xhtml?username=" + ADMIN));
            check(self, "JAcraUserAdministrator");
            check(self, "JAcraWebClient");
            String text = self.<HtmlElement>getHtmlElementById("edit:save").<HtmlPage>click().asNormalizedText();
            assertTrue(text.contains("You cannot remove users administration role from yourself"), text);
            assertTrue(text.contains("You cannot remove UI access role from yourself"), text);
            assertTrue(roles(ADMIN).contains("JAcraUserAdministrator"));
        }
    }

    @Test
    void groupIsCreatedWithMembersAndAMemberAddedAndRemoved() throws Exception {
        String group = "group" + System.nanoTime();
        String member = "member" + System.nanoTime();
        try (WebClient client = admin()) {
            createUser(client, member, "secret", "JAcraReportSubmitter");
            HtmlPage page = client.getPage(Jacra.url("/jacra/groups.xhtml"));
            page.getHtmlElementById("create:name").type(group);
            page.getHtmlElementById("create:password").type("secret");
            // Only the administrator's checkbox is left checked, whatever the form checked by
            // default.
            for (HtmlCheckBoxInput box : page.getHtmlElementById("create:members").<HtmlCheckBoxInput>getByXPath(".//input")) {
                box.setChecked(ADMIN.equals(box.getValueAttribute()));
            }
            page = page.<HtmlElement>getHtmlElementById("create:submit").click();
            assertEquals(List.of(ADMIN), members(group));
            // Group rows carry generated ids; the prefix is taken from the span that shows this
            // group's name.
            String prefix = groupPrefix(page, group);
            assertTrue(page.getHtmlElementById(prefix + "member:0:name").asNormalizedText().equals(ADMIN));

            // The add select lists users; the new member is chosen by its value.
            HtmlSelect add = page.getHtmlElementById(prefix + "add-name");
            add.setSelectedAttribute(member, true);
            page = page.<HtmlElement>getHtmlElementById(prefix + "add").click();
            assertEquals(List.of(ADMIN, member), members(group));

            // Re-read from the page returned by the post-back, since the ids may differ there.
            prefix = groupPrefix(page, group);
            // No fixed member order is assumed: the member's row is found by comparing the first
            // name cell.
            int row = page.getHtmlElementById(prefix + "member:0:name").asNormalizedText().equals(member) ? 0 : 1;
            assertEquals(member, page.getHtmlElementById(prefix + "member:" + row + ":name").asNormalizedText());
            page = page.<HtmlElement>getHtmlElementById(prefix + "member:" + row + ":remove").click();
            assertEquals(List.of(ADMIN), members(group));

            // Deleting a member user leaves the group to the others.
            page.<HtmlSelect>getHtmlElementById(groupPrefix(page, group) + "add-name").setSelectedAttribute(member, true);
            // The member is added again and then its user is deleted from the edit page; the group
            // keeps only the administrator.
            page.<HtmlElement>getHtmlElementById(groupPrefix(page, group) + "add").click();
            client.<HtmlPage>getPage(Jacra.url("/jacra/user-edit.xhtml?username=" + member)).getHtmlElementById("edit:delete").click();
            assertEquals(List.of(ADMIN), members(group));
            page = client.getPage(Jacra.url("/jacra/groups.xhtml"));

            // Removing the group deletes its SubmitGroup row.
            page = page.<HtmlElement>getHtmlElementById(groupPrefix(page, group) + "remove").click();
            assertEquals(List.of(), Jacra.query("SELECT name FROM SubmitGroup WHERE name = ?", group));
        }
    }

    @Test
    void newPasswordWorksAtNextSignInAndWrongOldOneIsRefused() throws Exception {
        String name = "pw" + System.nanoTime();
        try (WebClient client = admin()) {
            // The user is created by the administrator; a separate browser then signs in as that
            // user.
            createUser(client, name, "old-secret", "JAcraWebClient");
        }
        try (WebClient client = Jacra.browser()) {
            Jacra.signIn(client, name, "old-secret");
            // A wrong old password is refused before the right one is accepted.
            HtmlPage account = changePassword(client, "wrong", "new-secret");
            assertTrue(account.asNormalizedText().contains("The old password is incorrect"), account.asNormalizedText());

            account = changePassword(client, "old-secret", "new-secret");
            assertTrue(account.asNormalizedText().contains("Password changed."), account.asNormalizedText());
        }
        // A fresh client, so no session from the password change carries over; it signs in twice,
        // failing first with the old password.
        try (WebClient client = Jacra.browser()) {
            assertTrue(Jacra.signIn(client, name, "old-secret").asNormalizedText().contains("Invalid credentials"));
            assertEquals(name, Jacra.signIn(client, name, "new-secret").getHtmlElementById("signed-in-user").asNormalizedText());
        }
    }

    @Test
    void emailNotificationNeedsAPeriodicity() throws Exception {
        try (WebClient client = admin()) {
            HtmlPage account = client.getPage(Jacra.url("/jacra/account.xhtml"));
            HtmlSelect periodicity = account.getHtmlElementById("notifications:periodicity");
            // The first option is the empty choice.
            assertEquals(List.of("", "Instantly", "Hourly", "Daily"), texts(periodicity.getOptions()));
            account.<HtmlCheckBoxInput>getHtmlElementById("notifications:email").setChecked(true);
            // E-mail turned on with the empty periodicity selected must be refused by validation.
            periodicity.setSelectedAttribute(periodicity.getOption(0), true);
            account = account.<HtmlElement>getHtmlElementById("notifications:submit").click();
            assertTrue(account.asNormalizedText().contains("Periodicity must be set"), account.asNormalizedText());

            // The select is fetched again from the page that the submit returned.
            periodicity = account.getHtmlElementById("notifications:periodicity");
            periodicity.setSelectedAttribute(periodicity.getOptionByText("Daily"), true);
            account = account.<HtmlElement>getHtmlElementById("notifications:submit").click();
            assertTrue(account.asNormalizedText().contains("Saved."), account.asNormalizedText());
            // Stored as the upper-case name DAILY.
            assertEquals(List.of("DAILY"), Jacra.query("SELECT periodicity FROM UserSettings WHERE \"ownerId\" = ?", ADMIN));
        }
    }

    @Test
    void russianTurnsTheMenuRussian() throws Exception {
        String name = "lang" + System.nanoTime();
        try (WebClient client = admin()) {
            // The new user gets the UI and viewer roles, so the menu shows the Reports entry.
            createUser(client, name, "secret", "JAcraWebClient", "JAcraReportViewer");
        }
        try (WebClient client = Jacra.browser()) {
            Jacra.signIn(client, name, "secret");
            HtmlPage account = client.getPage(Jacra.url("/jacra/account.xhtml"));
            HtmlSelect language = account.getHtmlElementById("language:language");
            // The option is picked by its visible Russian label.
            language.setSelectedAttribute(language.getOptionByText("Русский"), true);
            account = account.<HtmlElement>getHtmlElementById("language:submit").click();

            assertTrue(account.getAnchorByText("Отчёты") != null);
            // The locale is stored as ru-RU, and the home page then renders in Russian too.
            assertEquals(List.of("ru-RU"), Jacra.query("SELECT locale FROM UserSettings WHERE \"ownerId\" = ?", name));
            HtmlPage home = client.getPage(Jacra.url("/jacra/index.xhtml"));
            assertEquals("JAcra: обзор", home.getTitleText());
            assertTrue(home.asNormalizedText().contains("Непрочитанные отчёты"), home.asNormalizedText());
        }
    }

    @Test
    void failuresShowTheErrorPages() throws Exception {
        try (WebClient client = admin()) {
            HtmlPage reports = client.getPage(Jacra.url("/jacra/reports.xhtml"));
            // the header link of Crash date, its column name tampered with
            String sort = reports.getAnchorByText("Crash date").getId();
            // Calls Mojarra's JSF client function that the header link runs, passing the link's id
            // and a changedColumn that names no column; the server answers with the 400 error
            // page.
            reports.executeJavaScript("mojarra.jsfcljs(document.getElementById('reports'), {'" + sort + "': '" + sort
                    + "', 'changedColumn': 'NoSuchColumn'}, '')");
            // The script submits the form, so the resulting page is read from the current window
            // rather than from a return value.
            HtmlPage bad = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
            assertEquals(400, bad.getWebResponse().getStatusCode());
            assertEquals("400", bad.getHtmlElementById("error").getAttribute("data-status"));

            // An unknown page yields the 404 error page; both error pages expose their status in
            // data-status.
            HtmlPage missing = client.getPage(Jacra.url("/jacra/no-such-page.xhtml"));
            assertEquals(404, missing.getWebResponse().getStatusCode());
            assertEquals("404", missing.getHtmlElementById("error").getAttribute("data-status"));
        }
    }

    private static WebClient admin() throws Exception {
        // The caller closes the returned client; the result of the sign-in is not checked here.
        WebClient client = Jacra.browser();
        Jacra.signIn(client, ADMIN, ADMIN_PASSWORD);
        return client;
    }

    private static HtmlPage createUser(WebClient client, String name, String password, String... roles) throws Exception {
        // Reaches the create form through the link on the Users page.
        HtmlPage create = client.<HtmlPage>getPage(Jacra.url("/jacra/users.xhtml")).getAnchorByText("Create a user").click();
        create.getHtmlElementById("create:name").type(name);
        create.getHtmlElementById("create:password").type(password);
        for (String role : roles) {
            check(create, role);
        }
        // Answers the page after the submit; userIsCreatedEditedAndDeleted searches for the user
        // on it.
        return create.<HtmlElement>getHtmlElementById("create:submit").click();
    }

    /** Toggles the checkbox of a role on the create or edit page. */
    private static void check(HtmlPage page, String role) {
        // The label text must equal the role name exactly, and its for attribute gives the
        // checkbox id; since the box is toggled, calling twice undoes the change.
        HtmlElement label = page.getFirstByXPath("//label[text()='" + role + "']");
        HtmlCheckBoxInput box = page.getHtmlElementById(label.getAttribute("for"));
        box.setChecked(!box.isChecked());
    }

    private static HtmlPage changePassword(WebClient client, String old, String password) throws Exception {
        HtmlPage account = client.getPage(Jacra.url("/jacra/account.xhtml"));
        account.getHtmlElementById("password:old").type(old);
        account.getHtmlElementById("password:new").type(password);
        account.getHtmlElementById("password:confirmation").type(password);
        return account.<HtmlElement>getHtmlElementById("password:submit").click();
    }

    /** The texts of one column of the reports table, the column found by its header. */
    private static List<String> column(HtmlPage page, String header) {
        HtmlTable table = page.getHtmlElementById("reports:table");
        List<HtmlTableRow> headers = table.getHeader().getRows();
        int index = 0;
        // Takes the first header cell whose text starts with header, e.g. "Crash date (sorted
        // descending)" matches "Crash date".
        while (!headers.get(0).getCell(index).asNormalizedText().startsWith(header)) {
            index++;
        }
        List<String> result = new ArrayList<>();
        for (HtmlTableRow row : table.getBodies().get(0).getRows()) {
            // Rows with fewer cells than the index, such as a row for an empty result, are
            // skipped.
            if (row.getCells().size() > index) {
                result.add(row.getCell(index).asNormalizedText());
            }
        }
        return result;
    }

    private static HtmlElement link(HtmlPage page, String idPrefix, String text) {
        // The first link whose id begins with the prefix and whose text equals text, e.g. prefix
        // reports:pager and text 2 give the link to page 2.
        return page.getFirstByXPath("//a[starts-with(@id, '" + idPrefix + "') and text()='" + text + "']");
    }

    /** The texts of the pager's page links. */
    private static List<String> pager(HtmlPage page) {
        return texts(page.getByXPath("//a[starts-with(@id, 'reports:pager')]"));
    }

    /** The unread count beside Reports in the menu; null when none is shown. */
    private static String unread(HtmlPage page) {
        HtmlElement extra = page.getFirstByXPath("//span[starts-with(@id, 'menu:') and contains(@id, ':extra')]");
        // Keeps only the digits, e.g. "(12)" gives "12".
        return extra == null ? null : extra.asNormalizedText().replaceAll("[^0-9]", "");
    }

    private static String groupPrefix(HtmlPage page, String group) {
        HtmlElement name = page.getFirstByXPath("//span[contains(@id, ':name') and text()='" + group + "']");
        // Cuts "name" off the span id but keeps the trailing ':', e.g. groups:3:name gives
        // groups:3:, to which "add" or "remove" is appended.
        return name.getId().substring(0, name.getId().length() - "name".length());
    }

    private static List<String> roles(String user) throws Exception {
        // Sorted so that assertions can compare against a fixed order.
        return Jacra.query("SELECT name FROM Role WHERE \"ownerId\" = ? ORDER BY name", user);
    }

    private static List<String> members(String group) throws Exception {
        return Jacra.query("SELECT submitterName FROM SubmitGroupMember WHERE groupName = ? ORDER BY submitterName", group);
    }

    private static List<String> texts(List<? extends HtmlElement> elements) {
        List<String> result = new ArrayList<>();
        // The normalized text of each element, in the list's order.
        elements.forEach(e -> result.add(e.asNormalizedText()));
        return result;
    }
}
