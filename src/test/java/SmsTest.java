/*
 * JUnit tests that drive the sms MIDlet under the headless emulator. Once per class, a local
 * SmsGateway HTTP server starts on a free port and the JVM proxy properties point to it. Before
 * each test a fresh MIDlet starts and the test waits for its TextBox. Tests call commandAction
 * directly with the MIDlet's own commands and screens, then poll the display through waitFor,
 * because screen changes may appear later. Sending only works after setOwnNumber, so most tests
 * call it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

// Runs the MIDlet as the phone does: the headless emulator starts it, and each test picks
// its commands on its screens. The gateway URLs reach the stand-in through the HTTP proxy.
public class SmsTest {

    /**
     * Kept as text so a test that points the proxy elsewhere can set it back.
     */
    private static String gatewayPort;
    /**
     * Replaced in tests that call restart(); waitFor reads this instance's display.
     */
    private sms app;
    /**
     * The first TextBox shown after start; helpers later compare against this very object.
     */
    private TextBox messageBox;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        HttpServer gateway = SmsGateway.start(0);
        gatewayPort = String.valueOf(gateway.getAddress().getPort());
        // Set once for the class, so the MIDlet's requests to the gateway host go to this local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", gatewayPort);
    }

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "sms"});
        app = (sms) MIDletBridge.getCurrentMIDlet();
        // The MIDlet shows its first screen asynchronously, so the test polls for it.
        messageBox = (TextBox) waitFor(TextBox.class);
    }

    // The phone starts the MIDlet again, with the record stores it had
    private sms restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Callers must assign the result to app, because waitFor reads app.display.
        return (sms) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds. A Class argument matches any screen of that
     * type, and any other argument must be the identical screen object. On timeout it fails and
     * names the screen actually shown.
     */
    private Displayable waitFor(Object screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // display can still be null while the MIDlet is starting.
            Displayable current = app.display == null ? null : app.display.getCurrent();
            if (screen instanceof Class ? ((Class<?>) screen).isInstance(current) : current == screen) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + screen + ", but " + app.display.getCurrent());
    }

    private String alertText() throws InterruptedException {
        return ((Alert) waitFor(Alert.class)).getString();
    }

    /**
     * Waiting for the message box at the end makes later steps start from the main screen.
     */
    private void setOwnNumber(String number) throws InterruptedException {
        app.commandAction(app.settingsCommand, messageBox);
        waitFor(app.settingsForm);
        app.ownNumberField.setString(number);
        app.commandAction(app.saveCommand, app.settingsForm);
        waitFor(messageBox);
    }

    /**
     * Reaches the recipient form only when an own number is set and the text is non-empty;
     * otherwise an alert is shown and the wait fails.
     */
    private void openRecipientForm(String text) throws InterruptedException {
        messageBox.setString(text);
        app.commandAction(app.sendCommand, messageBox);
        waitFor(app.recipientForm);
    }

    private String send(String text, String recipient) throws InterruptedException {
        openRecipientForm(text);
        return sendTo(recipient);
    }

    /**
     * Returns the result form's status, such as "Odesláno\n..." on success or "Neodesláno\n"
     * followed by the reason.
     */
    private String sendTo(String recipient) throws InterruptedException {
        app.recipientField.setString(recipient);
        app.commandAction(app.okCommand, app.recipientForm);
        waitFor(app.resultForm);
        return app.statusItem.getText();
    }

    /**
     * Expects the contact list to be showing. It does not wait after confirming, so the caller
     * checks the list or an alert next.
     */
    private void addContact(String name, String number) throws InterruptedException {
        waitFor(app.contactList);
        app.commandAction(app.addCommand, app.contactList);
        waitFor(app.addForm);
        app.nameField.setString(name);
        app.numberField.setString(number);
        app.commandAction(app.confirmAddCommand, app.addForm);
    }

    /**
     * If no entry matches, the selection stays as it was.
     */
    private void selectContact(String name) {
        for (int i = 0; i < app.contactList.size(); i++) {
            if (app.contactList.getString(i).equals(name)) {
                app.contactList.setSelectedIndex(i, true);
            }
        }
    }

    @Test
    public void firstStartWritesSettingsAndShowsMessageBox() {
        // A first start with no stored records writes defaults: an empty own number and login "0".
        assertEquals("", app.ownNumber);
        assertEquals("0", app.userLogin);
        assertTrue(app.userPassword.startsWith("Děkujeme"));
    }

    /**
     * The title changes after the text does, so it is polled up to 40 times at 50 ms before the
     * final assert reports any difference.
     */
    private void assertCounter(String text, String title) throws InterruptedException {
        messageBox.setString(text);
        for (int i = 0; i < 40 && !messageBox.getTitle().equals(title); i++) {
            Thread.sleep(50);
        }
        assertEquals(title, messageBox.getTitle());
    }

    @Test
    public void counterShowsLengthSizeAndSegmentsInTitleAlsoAfterResume() throws Exception {
        // A 61-character ASCII text gives "61:1:2:1" and "Ahoj" gives "4:1:1:1".
        assertCounter("0123456789012345678901234567890123456789012345678901234567890", "61:1:2:1");
        // Pausing and resuming through MIDletAccess checks that the counter still updates after
        // startApp runs again.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(app);
        phone.pauseApp();
        phone.startApp();
        assertCounter("Ahoj", "4:1:1:1");
    }

    @Test
    public void capitalizeStripsDiacriticsAndSpaces() {
        messageBox.setString("žluťoučký kůň úpěl Ďábelské ódy");
        app.commandAction(app.capitalizeCommand, messageBox);
        assertEquals("ZlutouckyKunUpelDabelskeOdy", messageBox.getString());
    }

    @Test
    public void settingsAreSavedAndReadAtNextStart() throws Exception {
        setOwnNumber("602111222");
        // restart keeps the record stores, so the saved number must appear in the new instance's
        // settings form.
        sms next = restart();
        assertNotSame(app, next);
        app = next;
        app.commandAction(app.settingsCommand, waitFor(TextBox.class));
        assertEquals("602111222", app.ownNumberField.getString());
    }

    @Test
    public void aboutShowsAndBackReturns() throws Exception {
        app.commandAction(app.aboutCommand, messageBox);
        waitFor(app.aboutForm);
        app.commandAction(app.backCommand, app.aboutForm);
        waitFor(messageBox);
    }

    @Test
    public void sendAlertsWithoutOwnNumberOrText() throws Exception {
        messageBox.setString("Ahoj");
        app.commandAction(app.sendCommand, messageBox);
        // With text present and no own number, the own-number alert shows, so that check runs
        // first.
        assertEquals("Je nutno nastavit v menu sve cislo", alertText());
        setOwnNumber("602111222");
        messageBox.setString("");
        app.commandAction(app.sendCommand, messageBox);
        assertEquals("Nezadali jste zadny text!", alertText());
    }

    @Test
    public void sendGoesThroughGatewayAndStoresNewLogin() throws Exception {
        setOwnNumber("731000111");
        String status = send("Ahoj, přijď večer", "777123456");
        // Diacritics are stripped and special characters are percent-encoded in lower-case hex, so
        // ", " becomes %2c%20. l carries the stored login, still 0.
        assertTrue(app.requestUrl, app.requestUrl.startsWith("http://gateway.example/main/o.php?z=Ahoj%2c%20prijd%20vecer&c=777123456&m=731000111&l=0"));
        assertTrue(status, status.startsWith("Odesláno\nZpráva pro 777123456 přijata"));
        // The gateway reply "ok1" plus one character sets the new login, which is stored and read
        // again after a restart.
        assertEquals("1", app.userLogin);
        assertEquals("1", restart().userLogin);
    }

    @Test
    public void prefixPicksGatewayScript() throws Exception {
        setOwnNumber("602111222");
        // Each pair is a recipient and the expected script. The +420 prefix is dropped, leaving
        // the last 9 digits as c; 608 goes to o.php, while 602 and 729 go to e.php.
        String[][] cases = {{"+420608123456", "o.php"}, {"602123456", "e.php"}, {"729123456", "e.php"}};
        for (int i = 0; i < cases.length; i++) {
            send("Test", cases[i][0]);
            String number = cases[i][0].substring(cases[i][0].length() - 9);
            assertTrue(app.requestUrl, app.requestUrl.startsWith("http://gateway.example/main/" + cases[i][1] + "?z=Test&c=" + number + "&"));
        }
    }

    @Test
    public void invalidNumberAlertsAndSendsNothing() throws Exception {
        setOwnNumber("602111222");
        openRecipientForm("Ahoj");
        // Both numbers are rejected before any request is made, so requestUrl stays null.
        for (String number : new String[] {"123456789", "77712345"}) {
            app.recipientField.setString(number);
            app.commandAction(app.okCommand, app.recipientForm);
            assertEquals("Neplatne cislo.", alertText());
            // The alert replaces the form, so the form is shown again before the next number is
            // tried.
            app.display.setCurrent(app.recipientForm);
            waitFor(app.recipientForm);
        }
        assertNull(app.requestUrl);
    }

    @Test
    public void refusedOrFailedSendShowsTheReason() throws Exception {
        setOwnNumber("602111222");
        // This number passes the app's check, but the gateway answers "ok0" with a reason, which
        // follows "Neodesláno".
        assertEquals("Neodesláno\nČíslo příjemce musí mít 9 číslic", send("Ahoj", "777*23456"));
        // Nothing listens on port 1, so the connection is refused and the exception text becomes
        // the reason.
        System.setProperty("http.proxyPort", "1");
        try {
            String status = send("Ahoj", "777123456");
            assertTrue(status, status.startsWith("Neodesláno\n") && status.indexOf("Connection refused") >= 0);
            HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            blank.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
            blank.start();
            System.setProperty("http.proxyPort", String.valueOf(blank.getAddress().getPort()));
            // An empty 200 reply carries no reason, so only the prefix remains.
            assertEquals("Neodesláno\n", send("Ahoj", "777123456"));
            blank.stop(0);
        }
        finally {
            // Restored even when an assert fails, because later tests share this property.
            System.setProperty("http.proxyPort", gatewayPort);
        }
    }

    @Test
    public void resultScreenCommands() throws Exception {
        setOwnNumber("602111222");
        send("Ahoj", "777123456");
        // Next recipient keeps the text and clears the number. Back returns to the message box
        // with the text kept. New SMS clears the text.
        app.commandAction(app.nextRecipientCommand, app.resultForm);
        waitFor(app.recipientForm);
        assertEquals("", app.recipientField.getString());
        sendTo("602123456");
        assertTrue(app.requestUrl.indexOf("?z=Ahoj&c=602123456&") > 0);
        app.commandAction(app.backCommand, app.resultForm);
        waitFor(messageBox);
        assertEquals("Ahoj", messageBox.getString());
        send("Ahoj", "777123456");
        app.commandAction(app.newSmsCommand, app.resultForm);
        waitFor(messageBox);
        assertEquals("", messageBox.getString());
    }

    @Test
    public void contactBookAddsSortedRefusesDuplicateSelectsAndDeletes() throws Exception {
        setOwnNumber("602111222");
        openRecipientForm("Ahoj");
        app.commandAction(app.listCommand, app.recipientForm);
        waitFor(app.contactList);
        // Select and delete on an empty list must not throw, and the list stays empty.
        app.commandAction(app.selectCommand, app.contactList);
        app.commandAction(app.deleteCommand, app.contactList);
        assertEquals(0, app.contactList.size());
        addContact("Zdeněk", "777111222");
        addContact("Adam", "602333444");
        assertEquals(2, app.contactList.size());
        // Entries are kept in name order whatever the order in which they were added.
        assertEquals("Adam", app.contactList.getString(0));
        assertEquals("Zdeněk", app.contactList.getString(1));

        addContact("Adam", "777999999");
        assertEquals("Toto jméno už v seznamu existuje! Zvolte jiné", alertText());
        // After the duplicate alert, going back and reopening the list shows it unchanged.
        app.commandAction(app.backCommand, app.addForm);
        app.commandAction(app.listCommand, app.recipientForm);
        assertEquals(2, app.contactList.size());

        selectContact("Zdeněk");
        app.commandAction(app.selectCommand, app.contactList);
        waitFor(app.recipientForm);
        // Selecting a contact puts its number in the recipient field and returns to the recipient
        // form.
        assertEquals("777111222", app.recipientField.getString());

        app.commandAction(app.listCommand, app.recipientForm);
        selectContact("Adam");
        app.commandAction(app.deleteCommand, app.contactList);
        assertEquals(1, app.contactList.size());
        assertEquals("Zdeněk", app.contactList.getString(0));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        app.commandAction(app.exitCommand, messageBox);
        // Exit destroys the MIDlet, so the emulator no longer reports this instance as current.
        assertTrue(MIDletBridge.getCurrentMIDlet() != app);
    }
}
