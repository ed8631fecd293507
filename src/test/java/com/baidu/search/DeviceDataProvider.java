/*
 * Each table is stored column by column: an inner array holds the column name, then one value per
 * row. query picks a table from the URI's authority and path. It then builds a MatrixCursor whose
 * columns are exactly the projection, filling a value only where a table column has that name.
 * Each cursor is recorded in handedOut before it is returned.
 */
package com.baidu.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Vector;

/**
 * The device's contacts, music and messages for the local search: answers a query with the rows
 * of its authority, in the columns asked for.
 */
public class DeviceDataProvider extends ContentProvider {
	/**
	 * All columns of a table must be as long as the first, which sets the row count.
	 */
	private static final String[][] CONTACTS = { { "contact_id", "1", "2" },
			{ "display_name", "Anna Li", "Bob Wang" }, { "data1", "+8613800000001", "13900000002" } };
	private static final String[][] MUSIC = { { "_id", "11", "12" }, { "title", "Moon River", "Sunny Day" },
			{ "artist", "Anna Band", "Sun Trio" } };
	private static final String[][] SMS = { { "thread_id", "21", "22" }, { "address", "10086", "95555" },
			{ "body", "Your bill is ready", "Meeting at noon" } };
	private static final String[][] MMS = { { "_id", "31", "32" }, { "thread_id", "23", "24" },
			{ "sub", "Holiday photos", "Concert tickets" } };
	/**
	 * One row, so every message that asks for addresses gets the same number.
	 */
	private static final String[][] MMS_ADDRESS = { { "address", "13500000003" } };
	/** The old contacts provider: a person with neither name nor number, then one with a name. */
	private static final String[][] PEOPLE = { { "_id", "41", "42" }, { "display_name", null, "Carl Zhao" },
			{ "name", null, "Carl Zhao" } };
	/**
	 * Only a header, so table[0].length is 1 and the cursor has no rows.
	 */
	private static final String[][] NO_PHONES = { { "number" } };

	/** Every cursor handed out, so that a test can see that each was closed. */
	static final List<Cursor> handedOut = new Vector<Cursor>();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String[][] table;
		String path = uri.getPath();
		switch (uri.getAuthority()) {
		case "com.android.contacts":
			table = CONTACTS;
			break;
		case "media":
			table = MUSIC;
			break;
		case "sms":
			table = SMS;
			break;
		case "contacts":
			// Under this authority a path ending in /phones gets no rows; any other path gets the
			// people.
			table = path.endsWith("/phones") ? NO_PHONES : PEOPLE;
			break;
		default:
			// Covers mms and every other authority; a null path also falls to MMS.
			table = path != null && path.endsWith("/addr") ? MMS_ADDRESS : MMS;
		}
		MatrixCursor c = new MatrixCursor(projection);
		for (int row = 1; row < table[0].length; row++) {
			Object[] values = new Object[projection.length];
			for (int col = 0; col < projection.length; col++) {
				// A projected column that the table lacks stays null; e.g. projection {title, _id}
				// gives MUSIC row 1 as {Moon River, 11}.
				for (String[] column : table) {
					if (column[0].equals(projection[col]))
						values[col] = column[row];
				}
			}
			c.addRow(values);
		}
		// Vector's add is synchronized, so queries from any thread can record here.
		handedOut.add(c);
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes are not supported: nothing is stored, and no row is reported as changed.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
