/*
 * Test doubles for Robolectric: a contacts ContentProvider backed by a static list, and a shadow
 * that answers SSInterProcessDataProvider's certificate check from a static set. Both keep their
 * entries in static fields, so one test's data stays for the next unless it is cleared.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's own parts the tests fill: its contacts, and which installed apps carry the maker's
 * certificate.
 */
public class Device {

    /** The contacts provider: contacts with their phone numbers and e-mails. */
    public static class Contacts extends ContentProvider {
        /**
         * One row per contact: the name at index 0, then its numbers and e-mails in the order
         * given.
         */
        public static final List<String[]> people = new ArrayList<String[]>();

        /** A contact: name, then phone numbers and e-mails (those with an '@'). */
        public static void add(String name, String... numbersAndEmails) {
            // Example: add("A", "555", "x@y") stores ["A", "555", "x@y"], and phones(0) returns
            // ["555"].
            String[] row = new String[numbersAndEmails.length + 1];
            row[0] = name;
            System.arraycopy(numbersAndEmails, 0, row, 1, numbersAndEmails.length);
            people.add(row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String path = uri.getPath();
            // "/contacts" lists every contact; any other path asks for one contact's data.
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
                for (int i = 0; i < people.size(); i++)
                    c.addRow(new Object[] {String.valueOf(i + 1), people.get(i)[0], phones(i).isEmpty() ? "0" : "1"});
                return c;
            }
            // Takes the number after '=' in the selection as the 1-based id: "contact_id = 2"
            // picks index 1. A missing or non-numeric selection, or an id outside the list,
            // throws.
            int id = Integer.parseInt(selection.substring(selection.indexOf('=') + 1).trim()) - 1;
            MatrixCursor c = new MatrixCursor(new String[] {"data1"});
            String[] row = people.get(id);
            for (int i = 1; i < row.length; i++)
                if (row[i].contains("@") == path.equals("/data/emails"))
                    c.addRow(new Object[] {row[i]});
            return c;
        }

        /**
         * Entries without '@' count as phone numbers.
         */
        static List<String> phones(int i) {
            List<String> out = new ArrayList<String>();
            for (int j = 1; j < people.get(i).length; j++)
                if (!people.get(i)[j].contains("@"))
                    out.add(people.get(i)[j]);
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; people changes only through add.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Apps installed as signed with the maker's certificate (robolectric.properties names this shadow). */
    @Implements(SSInterProcessDataProvider.class)
    public static class ShadowMakerCertificates {
        public static final Set<String> makerApps = new HashSet<String>();

        @Implementation
        protected static String getPackageSignatureFingerPrint(Context context, String pkgName) {
            // Listed packages get one fixed fingerprint string, and every other package gets an
            // empty one.
            return makerApps.contains(pkgName) ? "BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8" : "";
        }
    }
}
