package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

/**
 * Stand-in for the Play Services holder of kt.a, written from ll's calls alone: three int values
 * under ids 1 to 3 and the set of ids present, parcelled through ll.
 */
public class kt {

	public static final class a implements Parcelable {

		public static final ll CREATOR = new ll();

		private final Set<Integer> fields;
		private final int first;
		private final int second;
		private final int third;

		public a(Set<Integer> fields, int first, int second, int third) {
			this.fields = fields;
			this.first = first;
			this.second = second;
			this.third = third;
		}

		public Set<Integer> e() {
			return fields;
		}

		public int f() {
			return first;
		}

		public int g() {
			return second;
		}

		public int h() {
			return third;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			ll.a(this, parcel, flags);
		}
	}
}
