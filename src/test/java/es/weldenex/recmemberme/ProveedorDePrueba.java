package es.weldenex.recmemberme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A read-only content provider standing for another app's (gallery, contacts): tests answer query. */
public abstract class ProveedorDePrueba extends ContentProvider {
    /**
     * Returning true marks the provider as loaded; writes are ignored: insert gives null, delete
     * and update report 0 rows.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
