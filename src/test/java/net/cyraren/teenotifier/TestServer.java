package net.cyraren.teenotifier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import teeserver.TeeServer;

/**
 * The server stand-in on the port that the app's strings name, serving the given tees, and a wait
 * that runs the main looper while the app's background work goes on.
 */
public class TestServer {

	public static final String USER = "teenotifier";

	public static String tee(String code, String image) {
		return "{\"marketplace\":{\"code\":\"" + code + "\",\"description\":\"Tienda " + code + "\"},"
				+ "\"imageURL\":\"" + (image.isEmpty() ? "" : "http://localhost:18080/images/" + image) + "\",\"extra\":1}";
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
