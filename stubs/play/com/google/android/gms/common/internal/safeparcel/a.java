package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

/**
 * Stand-in for the Play Services safe-parcel reader: reads what c writes.
 */
public class a {

	/** Reads an object header and returns the position where the object ends. */
	public static int b(Parcel parcel) {
		if (parcel.readInt() != c.OBJECT_HEADER) {
			throw new b("Expected object header", parcel);
		}
		int size = parcel.readInt();
		int start = parcel.dataPosition();
		if (size < 0 || start + size > parcel.dataSize()) {
			throw new b("Size read is invalid start=" + start + " size=" + size, parcel);
		}
		return start + size;
	}

	/** Reads a field header. */
	public static int a(Parcel parcel) {
		return parcel.readInt();
	}

	/** The id of a field header. */
	public static int a(int header) {
		return header & 0xFFFF;
	}

	/** Skips the field whose header was just read. */
	public static void b(Parcel parcel, int header) {
		parcel.setDataPosition(parcel.dataPosition() + (header >>> 16));
	}

	/** Reads an int field whose header was just read. */
	public static int g(Parcel parcel, int header) {
		if (header >>> 16 != 4) {
			throw new b("Expected an int field of size 4, got " + (header >>> 16), parcel);
		}
		return parcel.readInt();
	}
}
