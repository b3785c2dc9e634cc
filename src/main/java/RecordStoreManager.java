/*
 * Wraps one RMS record store behind open, add, enumerate and close calls, and also acts as that
 * store's record filter and comparator. Callers must call openStore first, then addRecord or
 * enumerateRecords, then closeStore. Enumerations pass this object back into the store, so each
 * record's first UTF string decides both whether the record is listed and where it is ordered.
 * Failures are printed and turned into false, null or EQUIVALENT rather than thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager implements RecordFilter, RecordComparator {
    /**
     * Holds the store from the latest openStore call, or null if that open failed. closeStore does
     * not clear it, so calls made after closing reach a closed store and end in their catch
     * blocks.
     */
    private RecordStore store;
    private String prefix = "";

    public final boolean addRecord(ByteArrayOutputStream stream) {
        if (store != null) {
            try {
                byte[] data = stream.toByteArray();
                store.addRecord(data, 0, data.length);
                return true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }
    }

    public final RecordEnumeration enumerateRecords() {
        if (store != null) {
            try {
                // Passing this as both filter and comparator means matches drops records and
                // compare orders the rest. The false argument means the enumeration is not kept in
                // step with later store changes.
                return store.enumerateRecords(this, this, false);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
        else {
            return null;
        }
    }

    protected final RecordStore openStore(String s) {
        try {
            store = RecordStore.openRecordStore(s, true);
        }
        catch (Exception exception) {
            store = null;
            exception.printStackTrace();
        }

        return store;
    }

    protected final void closeStore() {
        try {
            store.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final int compare(byte[] first, byte[] second) {
        try {
            DataInputStream firstInput = new DataInputStream(new ByteArrayInputStream(first));
            DataInputStream secondInput = new DataInputStream(new ByteArrayInputStream(second));
            // Only the first UTF string of each record is compared, with String.compareTo, so the
            // order is case-sensitive by UTF-16 code: "Bob" precedes "alice" because 'B' (66) is
            // below 'a' (97).
            int i = firstInput.readUTF().compareTo(secondInput.readUTF());
            if (i == 0)
                return EQUIVALENT;
            if (i >= 0)
                return FOLLOWS;
            else
                return PRECEDES;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // A record whose first string cannot be read ranks as equal to the other record.
        return EQUIVALENT;
    }

    public final boolean matches(byte[] data) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            String s = input.readUTF();
            // The record's first string is lowercased before the test, so a prefix containing
            // upper-case letters can never match.
            if(!s.toLowerCase().startsWith(prefix)){
                return false;
             }
            else {
                return true;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        // Records that cannot be parsed are left out of enumerations.
        return false;
    }

}
