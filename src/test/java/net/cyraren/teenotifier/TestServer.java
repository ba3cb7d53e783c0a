package net.cyraren.teenotifier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.cyraren.teenotifier.activity.ImageListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import teeserver.TeeServer;

/**
 * The server stand-in on the port that the app's strings name, serving the given tees, the app's
 * start, and a wait that runs the main looper while the app's background work goes on.
 */
public class TestServer {

	public static final String USER = "teenotifier";

	/** A tee as the server sends it, with the given JSON fields and one the app doesn't know. */
	public static String tee(String code, String image, String... fields) {
		StringBuilder json = new StringBuilder("{\"marketplace\":{\"code\":\"" + code + "\",\"description\":\"Tienda " + code + "\"},"
				+ "\"imageURL\":\"" + (image.isEmpty() ? "" : "http://localhost:18080/images/" + image) + "\",\"extra\":1");
		for (String field : fields) {
			json.append(',').append(field);
		}
		return json.append('}').toString();
	}

	public static ImageListActivity startApp(boolean playServices) {
		// A Picasso of its own for each start, so that no download, batch or context left from an
		// earlier test holds this one's images
		try {
			Field picasso = Picasso.class.getDeclaredField("singleton");
			picasso.setAccessible(true);
			picasso.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		}
		return Robolectric.buildActivity(ImageListActivity.class).setup().get();
	}

	public static TeeServer start(String password, String... tees) throws Exception {
		Path json = Files.createTempFile("tees", ".json");
		Files.write(json, ("[" + String.join(",", tees) + "]").getBytes("UTF-8"));
		return new TeeServer(18080, USER, password, json, Paths.get("stubs/server/teeserver/sample"));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// The clock moves too, so that delayed messages (Picasso's batches) go out
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Tiempo de espera agotado");
	}
}
