/*
 * Stand-in for android.support.v4.content.FileProvider from the Android support library
 * (support-core-utils), which no registry here serves.
 *
 * getUriForFile turns a file under one of the configured roots into
 * content://<authority>/<root name>/<path inside the root>, and the provider (declared in the
 * manifest with android:exported="false" and android:grantUriPermissions="true") serves such URIs
 * back: openFile, getType and query with the OpenableColumns.
 *
 * The roots come from the provider's "android.support.FILE_PROVIDER_PATHS" meta-data, an xml
 * resource of the form
 *   <paths>
 *       <external-path name="..." path="..."/>         (Environment.getExternalStorageDirectory())
 *   </paths>
 * the one kind the project's res/xml/file_paths.xml uses. Other element kinds are ignored.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    private static final String TAG_EXTERNAL_PATH = "external-path";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_PATH = "path";

    private static final String[] DEFAULT_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    private Roots roots;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
        roots = getRoots(context, info.authority.split(";")[0]);
    }

    /**
     * Returns the content URI for a file under one of the roots configured for the provider with
     * this authority. Throws IllegalArgumentException if no provider has that authority or the
     * file is under none of its roots.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return getRoots(context, authority).getUriForFile(file);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = roots.getFileForUri(uri);
        if (projection == null) {
            projection = DEFAULT_COLUMNS;
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = OpenableColumns.DISPLAY_NAME;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = OpenableColumns.SIZE;
                values[count++] = file.length();
            }
        }
        String[] resultColumns = new String[count];
        Object[] resultValues = new Object[count];
        System.arraycopy(columns, 0, resultColumns, 0, count);
        System.arraycopy(values, 0, resultValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(resultColumns, 1);
        cursor.addRow(resultValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = roots.getFileForUri(uri);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = roots.getFileForUri(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return roots.getFileForUri(uri).delete() ? 1 : 0;
    }

    /**
     * Reads the roots from the meta-data each time (nothing is cached across contexts, so a new
     * Application, as in each Robolectric test, gets its own directories).
     */
    private static Roots getRoots(Context context, String authority) {
        try {
            return parseRoots(context, authority);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
    }

    private static Roots parseRoots(Context context, String authority)
            throws IOException, XmlPullParserException {
        Roots roots = new Roots(authority);
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if (in == null) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        try {
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = in.getName();
                String name = in.getAttributeValue(null, ATTR_NAME);
                String path = in.getAttributeValue(null, ATTR_PATH);

                if (TAG_EXTERNAL_PATH.equals(tag)) {
                    File base = Environment.getExternalStorageDirectory();
                    roots.add(name, path == null ? base : new File(base, path));
                }
            }
        } finally {
            in.close();
        }
        return roots;
    }

    /** The named root directories of one authority. */
    private static final class Roots {
        private final String authority;
        private final Map<String, File> roots = new LinkedHashMap<>();

        Roots(String authority) {
            this.authority = authority;
        }

        void add(String name, File root) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Name must not be empty");
            }
            try {
                roots.put(name, root.getCanonicalFile());
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
            }
        }

        Uri getUriForFile(File file) {
            String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            Map.Entry<String, File> best = null;
            for (Map.Entry<String, File> root : roots.entrySet()) {
                String rootPath = root.getValue().getPath();
                if (isUnder(path, rootPath)
                        && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                    best = root;
                }
            }
            if (best == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String rootPath = best.getValue().getPath();
            String relative;
            if (path.length() == rootPath.length()) {
                relative = "";
            } else if (rootPath.endsWith("/")) {
                relative = path.substring(rootPath.length());
            } else {
                relative = path.substring(rootPath.length() + 1);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/"))
                    .build();
        }

        File getFileForUri(Uri uri) {
            String path = uri.getEncodedPath();
            if (path == null) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            int split = path.indexOf('/', 1);
            if (split < 0) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            String name = Uri.decode(path.substring(1, split));
            File root = roots.get(name);
            if (root == null) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            File file = new File(root, Uri.decode(path.substring(split + 1)));
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            if (!isUnder(file.getPath(), root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        }

        /**
         * Needs a separator after the root, so "/a/bc" is not under "/a/b"; the support library's
         * FileProvider compares with a plain startsWith here, both when choosing a root and when
         * checking a resolved file.
         */
        private static boolean isUnder(String path, String rootPath) {
            if (path.equals(rootPath)) {
                return true;
            }
            String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
            return path.startsWith(prefix);
        }
    }
}
