/*
 * Starts ImageListActivity with Play Services installed and waits until either the error view
 * shows or the grid has a cell per tee with every progress bar gone. It prints the title, each
 * cell's marketplace, marked when the image didn't load, and whether the error view is visible. It
 * then saves a PNG of the whole window.
 */
package net.cyraren.teenotifier;

import static net.cyraren.teenotifier.TestServer.startApp;
import static net.cyraren.teenotifier.TestServer.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.FileOutputStream;

import net.cyraren.teenotifier.activity.ImageListActivity;
import net.cyraren.teenotifier.to.TeeInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app against the running server (README: `mvn test -Dtest=StartApp`); the default test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ImageListActivity activity = startApp(true);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		View error = activity.findViewById(R.id.serverErrorLayout);
		waitFor(() -> grid.getAdapter() != null || error.getVisibility() == View.VISIBLE);
		if (grid.getAdapter() != null) {
			// Waits for as many children as adapter items, so every cell is built before the
			// progress bars are checked.
			waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount() && allLoaded(grid));
		}

		System.out.println("Título: " + activity.getSupportActionBar().getTitle());
		// The adapter check covers the error case, where no adapter was ever set.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			TeeInformation tee = (TeeInformation) grid.getAdapter().getItem(i);
			System.out.println("Celda " + i + ": " + tee.getMarketplace().getDescription()
					+ (tee.isImageLoaded() ? "" : " (sin imagen)"));
		}
		System.out.println("Vista de error visible: " + (error.getVisibility() == View.VISIBLE));

		View window = activity.getWindow().getDecorView();
		// Native graphics mode makes the draw fill the bitmap with real pixels.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Pantalla guardada en target/screen.png");
	}

	/**
	 * True when every cell's progress bar is gone, which is also the case for a grid with no
	 * children.
	 */
	private static boolean allLoaded(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.progressBar).getVisibility() != View.GONE) {
				return false;
			}
		}
		return true;
	}
}
