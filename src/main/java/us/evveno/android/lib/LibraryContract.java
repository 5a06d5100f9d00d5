/*
 * Builds the content URIs for the constants, functions and expressions tables of the library
 * provider. The base class gives each table the standard _id column. Each URI is parsed again from
 * the static authority on every call, so changing the authority changes every URI produced after
 * that.
 */
package us.evveno.android.lib;

import android.net.Uri;
import android.provider.BaseColumns;

public final class LibraryContract {

    /**
     * Not final: it is read on each URI call, so assigning it redirects every later query and
     * observer registration that uses these getters.
     */
    public static String authority = "us.evveno.provider.Library";

    public static abstract class LibraryColumns implements BaseColumns {
    }

    public static final class ConstantsContract extends LibraryColumns {

        public static Uri getConstantsUri() {
            return Uri.parse("content://"+authority+"/constants");
        }
    }

    public static final class FunctionsContract extends LibraryColumns {

        public static Uri getFunctionsUri() {
            return Uri.parse("content://" + authority + "/functions");
        }
    }

    public static final class ExpressionsContract extends LibraryColumns {

        public static Uri getExpressionsUri() {
            return Uri.parse("content://" + authority + "/expressions");
        }
    }
}
