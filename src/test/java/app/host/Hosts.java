package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import java.io.File;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/** Starts the stand-ins in stubs/app/host for Robolectric tests. */
public final class Hosts {
    /** The sample site folder, relative to the project dir (surefire's working directory). */
    public static final File SAMPLE = new File("stubs/app/host/sample");
    /** The package that owns the storage provider on a device. */
    public static final String STORAGE_PACKAGE = "com.android.externalstorage";

    private Hosts() {}

    /** Starts a {@link RedditServer} over {@code folder} on a free port; stop it when done. */
    public static RedditServer site(File folder) {
        RedditServer server = new RedditServer(folder, 0);
        server.start();
        return server;
    }

    /**
     * Points {@link FileDocumentsProvider} at {@code root}, registers it as the device has it (its
     * own package, exported, MANAGE_DOCUMENTS, answering the DOCUMENTS_PROVIDER intent) and
     * returns the tree URI of the root, as the folder picker hands it out. Call it in every test
     * (Robolectric resets the package manager and the content resolver between tests).
     */
    public static Uri storage(File root) {
        root.mkdirs();
        FileDocumentsProvider.setRoot(root);
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = STORAGE_PACKAGE;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = STORAGE_PACKAGE;
        pi.applicationInfo = ai;
        pm.installPackage(pi);
        ProviderInfo info = new ProviderInfo();
        info.authority = FileDocumentsProvider.AUTHORITY;
        info.name = FileDocumentsProvider.class.getName();
        info.packageName = STORAGE_PACKAGE;
        info.applicationInfo = ai;
        info.enabled = info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        pm.addOrUpdateProvider(info);
        pm.addIntentFilterForProvider(new ComponentName(STORAGE_PACKAGE, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        FileDocumentsProvider provider = Robolectric.buildContentProvider(FileDocumentsProvider.class).create(info).get();
        // Robolectric quirk: ShadowContentResolver sends ContentResolver.query(uri, proj, sel, args,
        // sort) (DocumentFile's query) to ContentProvider.query with the same 5 arguments, which
        // DocumentsProvider makes final and throws on. A facade in front of it answers that form.
        Facade facade = new Facade(provider);
        facade.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(info.authority, facade);
        return FileDocumentsProvider.treeUri();
    }

    /** Passes everything to the provider, turning old-style queries into Bundle queries. */
    private static final class Facade extends ContentProvider {
        private final ContentProvider p;
        Facade(ContentProvider p) { this.p = p; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) { return query(uri, proj, sel, args, sort, null); }
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort, CancellationSignal signal) {
            return p.query(uri, proj, ContentResolver.createSqlQueryBundle(sel, args, sort), signal);
        }
        @Override public Cursor query(Uri uri, String[] proj, Bundle queryArgs, CancellationSignal signal) { return p.query(uri, proj, queryArgs, signal); }
        @Override public String getType(Uri uri) { return p.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { return p.insert(uri, values); }
        @Override public int delete(Uri uri, String sel, String[] args) { return p.delete(uri, sel, args); }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return p.update(uri, values, sel, args); }
        @Override public Bundle call(String authority, String method, String arg, Bundle extras) { return p.call(authority, method, arg, extras); }
        @Override public Bundle call(String method, String arg, Bundle extras) { return p.call(method, arg, extras); }
        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException { return p.openAssetFile(uri, mode); }
        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            return p.openAssetFile(uri, mode, signal);
        }
        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
            return p.openTypedAssetFile(uri, mimeFilter, opts, signal);
        }
        @Override public String[] getStreamTypes(Uri uri, String mimeFilter) { return p.getStreamTypes(uri, mimeFilter); }
    }
}
