// Stand-in for the Pushwoosh SDK's init provider (declared in the manifest): as the SDK does, it
// keeps the application context in AndroidPlatformModule from app start. It serves no data.
package com.pushwoosh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class PushwooshInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        AndroidPlatformModule.init(getContext().getApplicationContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
