/*
 * A phone MIDlet that lets the user write a text message, choose a recipient number (typed in or
 * picked from a stored address book) and send it through an HTTP gateway. commandAction is the hub
 * for every screen: it moves between the message box, the settings, about, recipient, contact-list
 * and add forms. Sending runs sendSms, which builds requestUrl and starts a thread; run then reads
 * the reply, may store new login data through saveSettings, and shows the result form. Settings
 * live in record 1 of the "sets" store as three UTF strings (own number, login, password).
 * Contacts live in "addresar.txt" and are read through RecordStoreManager.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that sendSms can run the network request on a separate thread, with run
 * handling the gateway reply.
 */
public class sms extends MIDlet implements CommandListener, Runnable {

    /**
     * The main editing screen, holding up to 760 characters; the back, new-SMS and save paths all
     * return here.
     */
    private TextBox messageBox;
    Command sendCommand;
    Command exitCommand;
    Command settingsCommand;
    Command aboutCommand;
    Command saveCommand;
    Command backCommand;
    Command okCommand;
    Command newSmsCommand;
    Command nextRecipientCommand;
    Command capitalizeCommand;
    Command listCommand;
    Command addCommand;
    Command confirmAddCommand;
    Command selectCommand;
    Command deleteCommand;

    Form settingsForm;
    Form aboutForm;
    Form recipientForm;
    Form resultForm;
    Form addForm;

    List contactList;

    /**
     * Filled by loadContacts with three entries per contact: name, number, then the contact's
     * position as a string. A contact's number therefore sits at the index just after its name.
     */
    Vector contacts = new Vector();

    StringItem aboutItem;
    StringItem statusItem;

    TextField ownNumberField;
    TextField recipientField;
    TextField nameField;
    TextField numberField;

    Timer timer;



    Display display;

    /**
     * Shared by startApp and saveSettings; each opens "sets" afresh and closes it before
     * returning.
     */
    RecordStore recordStore;
    /**
     * Reused by the delete and add handlers for their scans of the address-book store.
     */
    RecordEnumeration recordEnumeration;

    String userLogin;
    String ownNumber;
    String recipient;
    /**
     * Set by sendSms and read by run on the sending thread.
     */
    String requestUrl;
    String statusMessage;
    String messageText;
    String userPassword;

    /**
     * Scratch streams that several methods overwrite while parsing records; they hold no state
     * between calls.
     */
    ByteArrayInputStream recordInput;
    DataInputStream recordData;

    /**
     * Used only for the address-book store: opened and closed around each add and each
     * loadContacts.
     */
    private RecordStoreManager recordManager = new RecordStoreManager();


    // Shows message length, size estimate and SMS segment counts in the title
    TimerTask refreshTask = new TimerTask() {
        // Runs on the timer thread once a second. It does nothing unless the message box is
        // showing, so other screens keep their own titles.
        public final void run() {
            if (display.getCurrent() == messageBox) {
                int messageLength = messageBox.size();
                int shortSegments;
                int longSegments;
                int messageSize;

                // For 130 characters: 130/55 = 2, and 2*55 = 110 < 130, so the count rounds up to
                // 3. Lengths up to 60 give 1.
                if (messageLength > 60) {
                    shortSegments = messageLength / 55;
                    if (shortSegments * 55 < messageLength)
                        shortSegments++;
                } else {
                    shortSegments = 1;
                }

                // Same round-up with 152: 153 characters gives 153/152 = 1, then 152 < 153 bumps
                // it to 2. Lengths up to 152 give 1.
                if (messageLength > 152) {
                    longSegments = messageLength / 152;
                    if (longSegments * 152 < messageLength)
                        longSegments++;
                } else {
                    longSegments = 1;
                }

                // Integer division: 130 characters gives (130+710)/1024 + 1 = 0 + 1 = 1, and the
                // result reaches 2 once the length is 314.
                messageSize = (messageLength + 710) / 1024 + 1;
                // The title reads length:size:shortSegments:longSegments, e.g. "130:1:3:1".
                messageBox.setTitle(messageLength + ":" + messageSize + ":" + shortSegments + ":" + longSegments);
            }
        }
    };



    /**
     * Builds every screen and command once and registers this object as the listener on each
     * screen. The single backCommand instance is shared by all forms, and commandAction always
     * answers it by showing the message box.
     */
    public sms() {
        messageBox = new TextBox("ASb", "", 760, TextField.ANY);

        sendCommand = new Command("Odešli", Command.SCREEN, 0);
        backCommand = new Command("Zpět", Command.BACK, 1);
        exitCommand = new Command("Konec", Command.SCREEN, 0);
        settingsCommand = new Command("Nastavení", Command.SCREEN, 0);
        aboutCommand = new Command("O programu", Command.SCREEN, 0);
        saveCommand = new Command("Uložit", Command.SCREEN, 0);
        okCommand = new Command("OK", Command.SCREEN, 0);
        newSmsCommand = new Command("Nová SMS", Command.SCREEN, 0);
        nextRecipientCommand = new Command("Další příjemce", Command.SCREEN, 0);
        listCommand = new Command("Seznam", Command.SCREEN, 0);
        capitalizeCommand = new Command("Zhušťovátko", Command.SCREEN, 0);



        ownNumberField = new TextField("Vaše číslo", "", 10, TextField.PHONENUMBER);
        // Allows 13 characters, which is the longest form sendSms accepts; it cuts such a number
        // down to nine digits.
        recipientField = new TextField("", "", 13, TextField.PHONENUMBER);
        aboutItem = new StringItem("",
                "Absolute SMS brana\nJan Novak ©2004\nautor@smsbrana.example\nhttp://smsbrana.example\nverze:1.3b\n\nPredem bych chtel podekovat Petru Svobodovi (http://pomocnik.example) za pomoc pri vyvoji skriptu pro eurotel. Tato aplikace je vysledkem mnoha probdelych noci a brzkych ran. V potu tvare jsem ji dostaval do nynejsi podoby asi mesic a ucil se na ni programovat v JAVE:) Preji prijemne uzivani vsem kteri oceni uzitecnost tohoto programu zaslanim drobneho prispevku na muj ucet 0000000000/0000 :). Prohlasuji, ze pri vyvoji tohoto midletu nebylo ublizeno zadnemu delfinovi a nezemrel pri nem zadny kun;)");
        statusItem = new StringItem("", "");


        messageBox.addCommand(sendCommand);
        messageBox.addCommand(capitalizeCommand);
        messageBox.addCommand(exitCommand);
        messageBox.addCommand(settingsCommand);
        messageBox.addCommand(aboutCommand);
        messageBox.setCommandListener(this);

        settingsForm = new Form("Nastavení");
        settingsForm.addCommand(backCommand);
        settingsForm.addCommand(saveCommand);
        settingsForm.append(ownNumberField);
        settingsForm.setCommandListener(this);

        aboutForm = new Form("O programu");
        aboutForm.addCommand(backCommand);
        aboutForm.append(aboutItem);
        aboutForm.setCommandListener(this);



        recipientForm = new Form("Číslo příjemce");
        recipientForm.append(recipientField);
        recipientForm.addCommand(backCommand);
        recipientForm.addCommand(okCommand);
        recipientForm.addCommand(listCommand);
        recipientForm.setCommandListener(this);

        resultForm = new Form("");
        resultForm.append(statusItem);
        resultForm.addCommand(exitCommand);
        resultForm.addCommand(newSmsCommand);
        resultForm.addCommand(nextRecipientCommand);
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);

        // IMPLICIT, so choosing an entry fires List.SELECT_COMMAND, which commandAction handles
        // the same way as selectCommand.
        contactList = new List("Seznam", Choice.IMPLICIT);
        selectCommand = new Command("Vyber", Command.SCREEN, 0);
        addCommand = new Command("Přidat", Command.SCREEN, 0);
        deleteCommand = new Command("Smazat", Command.SCREEN, 0);

        contactList.addCommand(selectCommand);
        contactList.addCommand(addCommand);
        contactList.addCommand(deleteCommand);
        contactList.addCommand(backCommand);
        contactList.setCommandListener(this);

        addForm = new Form("přidat záznam");
        nameField = new TextField("Jméno", "", 25, TextField.ANY);
        numberField = new TextField("Číslo", "", 13, TextField.PHONENUMBER);
        confirmAddCommand = new Command("Ok", Command.SCREEN, 0);

        addForm.append(nameField);
        addForm.append(numberField);
        addForm.addCommand(confirmAddCommand);
        addForm.addCommand(backCommand);
        addForm.setCommandListener(this);

        timer = new Timer();

    }

    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected final void startApp() throws MIDletStateChangeException {
        // On the first start only, the display is fetched and the title refresher is scheduled. A
        // resumed MIDlet skips this, which matters because a TimerTask cannot be scheduled twice.
        if (display == null) {
            display = Display.getDisplay(this);
            timer.schedule(refreshTask, 500, 1000);
        }
        display.setCurrent(messageBox);

        try {
            recordStore = RecordStore.openRecordStore("sets", true);

            // A new store gets record 1 seeded with three UTF strings, so that the getRecord(1)
            // below and the setRecord(1) in saveSettings always find a record.
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream baoutputstream = new ByteArrayOutputStream();
                DataOutputStream doutputstream = new DataOutputStream(baoutputstream);
                doutputstream.writeUTF("");
                doutputstream.writeUTF("0");
                doutputstream.writeUTF("Děkujeme že jste si zvolili Absolute sms bránu. Veškeré informace o ní najdete na http://smsbrana.example");
                byte[] byteBuffer = baoutputstream.toByteArray();
                recordStore.addRecord(byteBuffer, 0, byteBuffer.length);
            }

            byte[] byteBuffer = recordStore.getRecord(1);
            recordInput = new ByteArrayInputStream(byteBuffer);
            recordData = new DataInputStream(recordInput);
            // The read order must match the write order in saveSettings: own number, then login,
            // then password.
            ownNumber = recordData.readUTF();
            userLogin = recordData.readUTF();
            userPassword = recordData.readUTF();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.print("Chyba, řádek 563:" + e.toString());
        }



    }

    /**
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected final void pauseApp() {

    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }


    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        // The checks are separate ifs rather than else-ifs; each command object is distinct, so
        // normally only one branch runs per event.
        if (c == exitCommand) {
            notifyDestroyed();
        }
        if (c == capitalizeCommand) {
            capitalizeWords();
        }
        if (c == settingsCommand) {
            display.setCurrent(settingsForm);
            // The screen is shown before its field is filled from the loaded ownNumber.
            ownNumberField.setString(ownNumber);
        }
        if (c == saveCommand) {
            ownNumber = ownNumberField.getString();
            // saveSettings also switches back to the message box once the record is written.
            saveSettings();
        }
        if (c == backCommand) {
            display.setCurrent(messageBox);
        }
        if (c == aboutCommand) {
            display.setCurrent(aboutForm);
        }
        if (c == newSmsCommand) {
            display.setCurrent(messageBox);
            messageBox.setString("");
        }

        if (c == listCommand) {
            loadContacts();
            display.setCurrent(contactList);
        }

        if (c == addCommand) {
            display.setCurrent(addForm);
        }

        // The guard on contactList.size() makes selecting from an empty list do nothing.
        if ((c == selectCommand || c == List.SELECT_COMMAND) && contactList.size() > 0) {
            String selectedName = contactList.getString(contactList.getSelectedIndex());
            // Scans the name/number/index triples in contacts. When an element equals the chosen
            // name, the element after it is taken as that contact's number and placed in the
            // recipient field.
            for (int cnts = 0; cnts < contacts.size(); cnts++) {
                if (selectedName.equals(contacts.elementAt(cnts))) {
                    recipientField.setString((String) contacts.elementAt(cnts + 1));
                }
            }
            display.setCurrent(recipientForm);

        }

        if (c == deleteCommand && contactList.size() > 0) {
            int selectedRecordId = 0;
            String selectedName = contactList.getString(contactList.getSelectedIndex());
            try {
                RecordStore adrRecord = RecordStore.openRecordStore("addresar.txt", true);
                // rebuild re-reads the store so the ids come from its current contents.
                recordEnumeration = adrRecord.enumerateRecords(null, null, true);
                recordEnumeration.rebuild();
                // Takes one record id per list entry, so it relies on the list holding exactly as
                // many entries as the store has records. It remembers the id of the last record
                // whose first UTF string equals the chosen name.
                for (int runs = 1; runs <= contactList.size(); runs++) {
                    int i = recordEnumeration.nextRecordId();
                    byte[] byteBuffer = adrRecord.getRecord(i);
                    recordInput = new ByteArrayInputStream(byteBuffer);
                    recordData = new DataInputStream(recordInput);
                    String aName = recordData.readUTF();
                    if (aName.equals(selectedName))
                        selectedRecordId = i;
                }
                // If no name matched, the id stays 0. That is never a valid RMS record id, so
                // deleteRecord throws and the catch prints the error.
                adrRecord.deleteRecord(selectedRecordId);
                adrRecord.closeRecordStore();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reloads the contacts after the delete so the list and the contacts vector show the
            // store as it now is.
            loadContacts();
            display.setCurrent(contactList);
        }

        if (c == confirmAddCommand) {
            String nameWantToAdd = nameField.getString();
            boolean nameExists = false;
            try {
                RecordStore adrRecord = RecordStore.openRecordStore("addresar.txt", true);
                recordEnumeration = adrRecord.enumerateRecords(null, null, true);
                recordEnumeration.rebuild();
                // Uses the same id walk as the delete branch, comparing the typed name against
                // each stored record's first string.
                for (int runs = 1; runs <= contactList.size(); runs++) {
                    int i = recordEnumeration.nextRecordId();
                    byte[] byteBuffer = adrRecord.getRecord(i);
                    recordInput = new ByteArrayInputStream(byteBuffer);
                    recordData = new DataInputStream(recordInput);
                    String aName = recordData.readUTF();
                    if (aName.equals(nameWantToAdd)) {
                        nameExists = true;
                        Alert nameExistsAlert = new Alert("Pozor!", "Toto jméno už v seznamu existuje! Zvolte jiné", null, AlertType.INFO);
                        nameExistsAlert.setTimeout(5000);
                        // The alert returns to the add form when it closes; nameExists stops the
                        // record from being written.
                        display.setCurrent(nameExistsAlert, addForm);
                    }
                }
                adrRecord.closeRecordStore();

            } catch (Exception e) {
                e.printStackTrace();
            }

            if(nameExists == false) {
                recordManager.openStore("addresar.txt");

                ByteArrayOutputStream baoutputstream = new ByteArrayOutputStream();
                DataOutputStream doutputstream = new DataOutputStream(baoutputstream);

                try {
                    doutputstream.writeUTF(nameField.getString());
                    doutputstream.writeUTF(numberField.getString());
                    // Each contact record holds name, number and a third single-space string;
                    // loadContacts reads only the first two.
                    doutputstream.writeUTF(" ");
                    // The record is written through recordManager, which catches and prints its
                    // own errors and returns false, so a failed add is not reported here.
                    recordManager.addRecord(baoutputstream);

                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                finally {
                    try {
                        doutputstream.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                recordManager.closeStore();

                // The fields are cleared only after a successful path, so after a duplicate-name
                // alert the user's input stays in the form for editing.
                loadContacts();
                numberField.setString("");
                nameField.setString("");
                display.setCurrent(contactList);
            }
        }


        if (c == nextRecipientCommand) {
            display.setCurrent(recipientForm);
            recipientField.setString("");
        }

        if (c == sendCommand) {
            // ownNumber is filled in startApp, so pressing send before settings load would fail
            // here.
            if (ownNumber.length() == 0) {
                Alert nonumberSetAlert = new Alert("Pozor!", "Je nutno nastavit v menu sve cislo", null, AlertType.INFO);
                nonumberSetAlert.setTimeout(5000);
                display.setCurrent(nonumberSetAlert, messageBox);
            } else if (messageBox.getString().length() == 0) {
                Alert nomessageText = new Alert("Pozor!", "Nezadali jste zadny text!", null, AlertType.INFO);
                nomessageText.setTimeout(5000);
                display.setCurrent(nomessageText, messageBox);
            } else {
                // The text is captured now, so edits made while on the recipient form are not
                // sent.
                messageText = messageBox.getString();
                display.setCurrent(recipientForm);
            }
        }
        if (c == okCommand) {
            recipient = recipientField.getString();
            sendSms();
        }
    }

    /**
     * Runs on the thread started by sendSms. A thrown exception becomes the result text, using its
     * message when it has one, so failures still reach the result screen.
     */
    public final void run() {
        String result;

        try {
            result = WebRequest.fetch(requestUrl);
        } catch (Exception ex) {
            result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }

        if (result != null) {
            // For "ok1" replies, the character at index 3 becomes the login and everything from
            // index 4 becomes the password, and both are saved. For "ok1Xabc", login is "X" and
            // password is "abc". A bare "ok1" keeps the stored values.
            if (result.startsWith("ok1")) {
                if (result.length() > 3) {
                    userLogin = result.substring(3, 4);
                    userPassword = result.substring(4, result.length());
                    saveSettings();
                }
                statusMessage = "Odesláno\n" + userPassword;
            } else if (result.startsWith("ok0")) {
                // Drops the first four characters, capped at the length: "ok0 busy" gives "busy",
                // and "ok0" gives "".
                result = result.substring(Math.min(4, result.length()), result.length());
                statusMessage = "Neodesláno\n" + result;
            } else {
                statusMessage = "Neodesláno\n" + result;
            }
            statusItem.setText(statusMessage);
            recipientForm.setTitle("Číslo příjemce");
            // When result is null nothing is shown, and the recipient form keeps its sending
            // title.
            display.setCurrent(resultForm);
        }

    }

    /**
     * Overwrites record 1 rather than adding a record, so it depends on startApp having created
     * it. The write order must match the read order in startApp.
     */
    public final void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("sets", true);
            ByteArrayOutputStream baoutputstream = new ByteArrayOutputStream();
            DataOutputStream doutputstream = new DataOutputStream(baoutputstream);
            doutputstream.writeUTF(ownNumber);
            doutputstream.writeUTF(userLogin);
            doutputstream.writeUTF(userPassword);
            byte[] byteBuffer = baoutputstream.toByteArray();
            recordStore.setRecord(1, byteBuffer, 0, byteBuffer.length);
            recordStore.closeRecordStore();
            display.setCurrent(messageBox);
        } catch (Exception e) {
            System.out.println("Chyba, řádek xxxxx: " + e.toString());
        }
    }


    /**
     * Chooses a gateway script from the recipient's number and, for a valid number, starts the
     * request thread. An invalid number only raises an alert.
     */
    public final void sendSms() {
            recipientForm.setTitle("....Odesílám....");
            String gMessagetext = encodeUrl (messageText);
            String gMessageRecipientOperator="3";
            String gMessageRecipientNumber= recipient;
            // A number longer than 12 characters is cut to characters 4 to 12. For a 13-character
            // number that keeps the last nine, e.g. "+420608000000" becomes "608000000". The
            // result is always nine long, so the prefix check below always decides its operator.
            if(gMessageRecipientNumber.length()>12){
                gMessageRecipientNumber = gMessageRecipientNumber.substring(4,13);
                gMessageRecipientOperator="0";
            }

            String gOwnNumber = encodeUrl(ownNumber);
            String gUserLogin = encodeUrl(userLogin);

            // The query is built here from the number as it stands; the password is not part of
            // it.
            String query="?z=" + gMessagetext + "&c=" + gMessageRecipientNumber + "&m=" + gOwnNumber + "&l=" + gUserLogin;

            // The number prefix selects the operator gateway
            if(gMessageRecipientNumber.length()==9){
                String numberPrefix = gMessageRecipientNumber.substring(0,3);
                if(numberPrefix.equals("608")||numberPrefix.equals("777")||numberPrefix.equals("776")||numberPrefix.equals("775")){
                    gMessageRecipientOperator="0";
                }    else if(numberPrefix.equals("601")||numberPrefix.equals("602")||numberPrefix.equals("606")||numberPrefix.equals("607")||numberPrefix.equals("720")||numberPrefix.equals("721")  || numberPrefix.equals("722")||numberPrefix.equals("723")||numberPrefix.equals("724")||numberPrefix.equals("725")||numberPrefix.equals("726")||numberPrefix.equals("727")||numberPrefix.equals("728")||numberPrefix.equals("729")) {
                    gMessageRecipientOperator="1";
                }    else {
                    gMessageRecipientOperator="3";
                }
            }
            // The == comparisons hold because gMessageRecipientOperator is only ever assigned
            // string literals, and the language interns those.
            if(gMessageRecipientOperator=="3"){
                Alert badAlert = new Alert("Chyba!","Neplatne cislo.", null, AlertType.INFO);
                badAlert.setTimeout(5000);
                recipientForm.setTitle("číslo příjemce");
                display.setCurrent(badAlert,recipientForm);
            }
            if(gMessageRecipientOperator=="0"){
                requestUrl = "http://gateway.example/main/o.php" + query;
            }   else if (gMessageRecipientOperator=="1"){
                requestUrl = "http://gateway.example/main/e.php" + query;
            }

            // Only the two recognised operators start a request, so a rejected number sends
            // nothing and leaves requestUrl unchanged.
            if((gMessageRecipientOperator=="0") || (gMessageRecipientOperator=="1")){
                new Thread(this).start();
            }
        }

        /**
         * Accented letters are first mapped to plain ones. Characters above 255 become '?', which
         * is then encoded as well. ASCII letters and digits pass through, and everything else
         * becomes % followed by lowercase hex, padded to two digits below 16. For example, "ě a!"
         * becomes "e%20a%21".
         */
        private final String encodeUrl(String word) {
        if (word == null) {
            return null;
        }

        word = removeDiacritics(word);
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c > 255) {
                c = '?';
            }
            // Each bound is checked in turn; together they accept only 0-9, A-Z and a-z.
            if (c >= '0' && (c <= '9' || c >= 'A') && (c <= 'Z' || c >= 'a') && c <= 'z') {
                sb.append(c);
            } else {
                sb.append("%");
                if (c < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(c));
            }

        }

        return sb.toString();
    }

    /**
     * Removes accents, upper-cases the first character of each space-separated word and drops the
     * spaces themselves, so "ahoj jak se" becomes "AhojJakSe". Runs of spaces collapse to nothing.
     */
    private final void capitalizeWords() {
        String s = messageBox.getString();
        s = removeDiacritics(s);
        boolean startOfWord = true;
        StringBuffer stringbuffer = new StringBuffer();
        int i = s.length();
        for (int j = 0; j < i; j++) {
            if (s.charAt(j) == ' ')
                startOfWord = true;
            else if (startOfWord) {
                stringbuffer.append(s.substring(j, j + 1).toUpperCase());
                startOfWord = false;
            } else {
               stringbuffer.append(s.substring(j, j + 1));
            }
        }
        messageBox.setString(stringbuffer.toString());
    }

    /**
     * Maps only the listed Czech accented letters, in both cases, to their base letters; every
     * other character is returned unchanged.
     */
    private final String removeDiacritics(String s) {
        s = s.replace('ň', 'n');
        s = s.replace('ě', 'e');
        s = s.replace('š', 's');
        s = s.replace('č', 'c');
        s = s.replace('ř', 'r');
        s = s.replace('ž', 'z');
        s = s.replace('ý', 'y');
        s = s.replace('á', 'a');
        s = s.replace('í', 'i');
        s = s.replace('é', 'e');
        s = s.replace('ť', 't');
        s = s.replace('ď', 'd');
        s = s.replace('ó', 'o');
        s = s.replace('Ó', 'O');

        s = s.replace('ú', 'u');
        s = s.replace('ů', 'u');
        s = s.replace('Ů', 'U');
        s = s.replace('É', 'E');
        s = s.replace('Ú', 'U');
        s = s.replace('Í', 'I');
        s = s.replace('Ý', 'Y');
        s = s.replace('Á', 'A');
        s = s.replace('Ě', 'E');
        s = s.replace('Ř', 'R');
        s = s.replace('Ť', 'T');
        s = s.replace('Ž', 'Z');
        s = s.replace('Š', 'S');
        s = s.replace('Ď', 'D');
        s = s.replace('Č', 'C');
        s = s.replace('Ň', 'N');
        return s;
    }

    /**
     * Rebuilds both the visible list and the contacts vector from the store, sorted and filtered
     * by RecordStoreManager.
     */
    private final void loadContacts() {
        int j = 0;
        RecordEnumeration enumeration;
        recordManager.openStore("addresar.txt");
        // If the store cannot be opened, the enumeration is null and the current list is left as
        // it was.
        if ((enumeration = recordManager.enumerateRecords()) != null) {
            // The list is cleared from the end so that each delete index stays valid.
            for (int i = contactList.size() - 1; i >= 0; i--)
                contactList.delete(i);
            contacts.removeAllElements();

            try {
                while (enumeration.hasNextElement()) {
                    byte record[] = enumeration.nextRecord();
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                    String name = input.readUTF();
                    String number = input.readUTF();
                    contactList.append(name, null);
                    contacts.addElement(name);
                    contacts.addElement(number);
                    // j counts the contacts read, so the third entry of each triple is its
                    // position in the sorted list.
                    contacts.addElement(Integer.toString(j));
                    j++;
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Runs even when opening failed; closeStore catches the resulting error itself.
        recordManager.closeStore();
    }
}
