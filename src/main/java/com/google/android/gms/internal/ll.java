/*
 * Reads and writes kt.a objects through a Parcel, for up to three fields numbered 1 to 3. The
 * writer emits only the field numbers present in value.e(). The reader records each number it
 * meets into a new set, so which fields are present survives a round trip. Both sides frame the
 * fields between a start call and a closing call on the same parcel.
 */
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.common.internal.safeparcel.c;

import java.util.HashSet;
import java.util.Set;

public class ll
  implements Parcelable.Creator<kt.a>
{
  static void a(kt.a value, Parcel parcel, int flags)
  {
    // The value kept here is handed back to c.a after the fields, so every field write must sit
    // between these two calls.
    int start = c.a(parcel);
    Set fields = value.e();
    // A field whose number is absent from the set is skipped entirely, so an empty set writes only
    // the framing calls.
    if (fields.contains(Integer.valueOf(1))) {
      c.a(parcel, 1, value.f());
    }
    if (fields.contains(Integer.valueOf(2))) {
      c.a(parcel, 2, value.g());
    }
    if (fields.contains(Integer.valueOf(3))) {
      c.a(parcel, 3, value.h());
    }
    c.a(parcel, start);
  }
  
  public kt.a[] a(int size)
  {
    return new kt.a[size];
  }
  
  public kt.a a(Parcel parcel)
  {
    // A missing field keeps 0 while its number stays out of the set, which tells an absent field
    // apart from a stored zero.
    int thirdValue = 0;
    int end = a.b(parcel);
    HashSet fields = new HashSet();
    int firstValue = 0;
    int secondValue = 0;
    while (parcel.dataPosition() < end)
    {
      int header = a.a(parcel);
      switch (a.a(header))
      {
      // Any field number other than 1, 2 or 3 goes to a.b with its header and is not stored.
      default: 
        a.b(parcel, header);
        break;
      // A repeated field number overwrites the earlier value, and the set still holds the number
      // once.
      case 1: 
        firstValue = a.g(parcel, header);
        fields.add(Integer.valueOf(1));
        break;
      case 2: 
        secondValue = a.g(parcel, header);
        fields.add(Integer.valueOf(2));
        break;
      case 3: 
        thirdValue = a.g(parcel, header);
        fields.add(Integer.valueOf(3));
      }
    }
    // The loop exits once the position reaches or passes end, so this fires only when the last
    // field ran beyond end.
    if (parcel.dataPosition() != end) {
      throw new b("Overread allowed size end=" + end, parcel);
    }
    return new kt.a(fields, firstValue, secondValue, thirdValue);
  }
  
  @Override
  public kt.a createFromParcel(Parcel parcel)
  {
    return a(parcel);
  }
  
  @Override
  public kt.a[] newArray(int size)
  {
    return a(size);
  }
}
