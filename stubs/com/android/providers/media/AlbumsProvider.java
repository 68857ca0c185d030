package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/*
 * Stand-in for the phone's media store, which belongs to the host and is not rebuilt: the albums
 * of MediaStore.Audio.Albums as one SQLite table of artist, album and album_art path. It answers
 * the caller's own projection, selection and arguments.
 */
public class AlbumsProvider extends ContentProvider {
	private SQLiteDatabase mDatabase = null;

	@Override
	public boolean onCreate() {
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE albums (artist TEXT, album TEXT, album_art TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDatabase.query("albums", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDatabase.insert("albums", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
