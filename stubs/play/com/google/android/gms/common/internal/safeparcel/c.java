package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

/**
 * Stand-in for the Play Services safe-parcel writer, in its own small format: an object is a
 * header (OBJECT_HEADER, then its size in bytes) followed by fields; a field is one header int
 * (size in bytes << 16 | id) followed by its value.
 */
public class c {

	static final int OBJECT_HEADER = 0x4F45;

	/** Begins an object header and returns the position where its fields start. */
	public static int a(Parcel parcel) {
		parcel.writeInt(OBJECT_HEADER);
		parcel.writeInt(0);
		return parcel.dataPosition();
	}

	/** Writes an int field under an id. */
	public static void a(Parcel parcel, int id, int value) {
		parcel.writeInt(4 << 16 | id);
		parcel.writeInt(value);
	}

	/** Finishes the object begun at start by writing its size into the header. */
	public static void a(Parcel parcel, int start) {
		int end = parcel.dataPosition();
		parcel.setDataPosition(start - 4);
		parcel.writeInt(end - start);
		parcel.setDataPosition(end);
	}
}
