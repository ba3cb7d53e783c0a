/*
 * Robolectric unit tests, with native graphics so bitmaps hold real pixels. They cover three
 * pieces: TeeInformation's round trip through the JSON list mapper and a Parcel,
 * BackgroundColorTransformation on a two-pixel bitmap, and kt.a's CREATOR reading parcels that are
 * either written by kt.a or built by hand with c.
 */
package net.cyraren.teenotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.common.internal.safeparcel.c;
import com.google.android.gms.internal.kt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.cyraren.teenotifier.service2.BackgroundColorTransformation;
import net.cyraren.teenotifier.storage.JsonListMapper;
import net.cyraren.teenotifier.to.TeeInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

	private final JsonListMapper mapper = new JsonListMapper(TeeInformation.class);

	private TeeInformation fromJson(String json) throws Exception {
		// The mapper reads lists, so the single object is wrapped in brackets and the first
		// element taken.
		return (TeeInformation) mapper.fromJson("[" + json + "]").get(0);
	}

	@Test
	public void teeInformationThroughJsonAndParcel() throws Exception {
		TeeInformation tee = fromJson(TestServer.tee("m1", "tee1.png", "\"imageBackground\":\"#FF0000\""));
		assertEquals("Tienda m1", tee.getMarketplace().getDescription());
		assertTrue(tee.hasUrls());
		// An empty image name makes TestServer.tee write an empty imageURL, which hasUrls rejects.
		assertFalse(fromJson(TestServer.tee("m1", "")).hasUrls());

		tee.setNewTee(true);
		tee.setImageLoaded(true);
		String json = mapper.toJson(new ArrayList<TeeInformation>(Arrays.asList(tee)));
		// imageLoaded was set true just before, so its absence shows @JsonIgnore keeping it out of
		// the output.
		assertFalse(json.contains("imageLoaded"));
		assertTrue(((TeeInformation) mapper.fromJson(json).get(0)).isNewTee());

		Parcel parcel = Parcel.obtain();
		tee.writeToParcel(parcel, 0);
		// Rewinds, since writing left the position at the end of the data.
		parcel.setDataPosition(0);
		TeeInformation copy = TeeInformation.CREATOR.createFromParcel(parcel);
		assertEquals("m1", copy.getMarketplace().getCode());
		assertEquals(tee.getImageURL(), copy.getImageURL());
		assertEquals("#FF0000", copy.getImageBackground());
		assertTrue(copy.isNewTee());
	}

	@Test
	public void backgroundColourFillsTransparentPixels() throws Exception {
		Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		source.setPixel(1, 0, Color.BLUE);
		// An empty imageBackground must leave the bitmap untouched: the very same object comes
		// back.
		assertSame(source, new BackgroundColorTransformation(fromJson(TestServer.tee("m1", "tee1.png", "\"imageBackground\":\"\""))).transform(source));

		Bitmap result = new BackgroundColorTransformation(fromJson(TestServer.tee("m1", "tee1.png", "\"imageBackground\":\"#FF0000\""))).transform(source);
		// Pixel 0 was never set, so it starts transparent and gets the red background; pixel 1
		// keeps its blue.
		assertEquals(Color.RED, result.getPixel(0, 0));
		assertEquals(Color.BLUE, result.getPixel(1, 0));
	}

	private Parcel parcelled(kt.a value) {
		Parcel parcel = Parcel.obtain();
		// Writes and rewinds, so the CREATOR reads from the start.
		value.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return parcel;
	}

	@Test
	public void llKeepsThePresentIdsAndSkipsUnknownOnes() {
		kt.a copy = kt.a.CREATOR.createFromParcel(parcelled(new kt.a(new HashSet<Integer>(Arrays.asList(1, 3)), 7, 8, 9)));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), copy.e());
		// Written with ids 1 and 3 and values 7, 8, 9, the copy must give back {1, 3} from e(),
		// keep 7 and 9, and read 0 from g().
		assertEquals(Arrays.asList(7, 0, 9), Arrays.asList(copy.f(), copy.g(), copy.h()));

		Parcel parcel = Parcel.obtain();
		// A parcel built by hand with c holds ids 5 and 2; the copy is expected to report only id
		// 2 in e(), with g() reading 8, so 42 under id 5 leaves no trace.
		int start = c.a(parcel);
		c.a(parcel, 5, 42);
		c.a(parcel, 2, 8);
		c.a(parcel, start);
		parcel.setDataPosition(0);
		copy = kt.a.CREATOR.createFromParcel(parcel);
		assertEquals(new HashSet<Integer>(Arrays.asList(2)), copy.e());
		assertEquals(8, copy.g());
	}

	@Test
	public void llRefusesToReadPastTheObjectsEnd() {
		Parcel parcel = Parcel.obtain();
		int start = c.a(parcel);
		c.a(parcel, 1, 7);
		// The header says the object ends half way through its field
		parcel.setDataPosition(start - 4);
		parcel.writeInt(4);
		parcel.setDataPosition(0);
		// Passes only if createFromParcel throws b; returning normally reaches fail.
		try {
			kt.a.CREATOR.createFromParcel(parcel);
			fail();
		} catch (b expected) {
		}
	}
}
