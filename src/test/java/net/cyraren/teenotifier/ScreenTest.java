/*
 * Drives ImageListActivity and DetailActivity under Robolectric against a TeeServer on the test
 * port, started per test with a password and a list of tees. The tests cover the grid loading from
 * the server and then from the cache, the error view under a server started with another password,
 * swipe refresh, and opening a tee's detail, either as a new activity or beside the grid on a
 * large screen. They also check that the registration id is stored and sent again. Each waits with
 * TestServer.waitFor, which runs the main looper between checks.
 */
package net.cyraren.teenotifier;

import static net.cyraren.teenotifier.TestServer.start;
import static net.cyraren.teenotifier.TestServer.startApp;
import static net.cyraren.teenotifier.TestServer.tee;
import static net.cyraren.teenotifier.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.cyraren.teenotifier.activity.DetailActivity;
import net.cyraren.teenotifier.activity.ImageListActivity;
import net.cyraren.teenotifier.storage.FileStorage;
import net.cyraren.teenotifier.to.TeeInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import teeserver.TeeServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Set by each test that starts a server; a test that stops it itself sets it to null, so
	 * stopServer doesn't stop it again.
	 */
	private TeeServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.server.stop(0);
		}
	}

	private GridView grid(ImageListActivity activity) throws InterruptedException {
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Ends on either outcome: an adapter set on success, or the grid hidden on error.
		waitFor(() -> grid.getAdapter() != null || grid.getVisibility() == View.GONE);
		return grid;
	}

	private TeeInformation loadedTee(GridView grid, int position) throws InterruptedException {
		TeeInformation tee = (TeeInformation) grid.getAdapter().getItem(position);
		// Waits until the cell exists and its progress bar is gone, whether or not the image
		// arrived, as the missing.png cell shows.
		waitFor(() -> grid.getChildCount() > position && grid.getChildAt(position)
				.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return tee;
	}

	@Test
	public void startLoadsTheGridFromTheServerThenFromTheCache() throws Exception {
		server = start("camisetas", tee("uno", "tee1.png"), tee("dos", ""), tee("tres", "tee2.png"));
		ImageListActivity activity = startApp(false);

		assertEquals(activity.getString(R.string.list_title), activity.getSupportActionBar().getTitle());
		GridView grid = grid(activity);
		// Of the three served tees, two are expected; "dos" is the one with an empty image name.
		assertEquals(2, grid.getAdapter().getCount());
		waitFor(() -> grid.getChildCount() == 2);
		assertEquals("Tienda uno", ((TextView) grid.getChildAt(0).findViewById(R.id.imageMarketplace)).getText());
		assertEquals(View.GONE, activity.findViewById(R.id.serverErrorLayout).getVisibility());
		// The cache file holds the server's list, tee2.png included.
		assertTrue(FileStorage.readFile(activity, "TEE_LIST_FILE_JSON").contains("tee2.png"));
		// The ad view's text names the emulator test device added to the ad request.
		assertTrue(((TextView) activity.findViewById(R.id.adView)).getText().toString().contains("emulator"));

		// Sin servidor, la cache sigue mostrando las camisetas
		server.server.stop(0);
		server = null;
		// The new start has no server, so both cells can only come from TEE_LIST_FILE_JSON.
		assertEquals(2, grid(startApp(false)).getAdapter().getCount());
	}

	@Test
	public void refusedOrDeadServerShowsTheErrorView() throws Exception {
		server = start("otra", tee("uno", "tee1.png"));
		ImageListActivity activity = startApp(false);
		// The "otra" password leads to the error layout with the grid hidden.
		assertEquals(View.GONE, grid(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.serverErrorLayout).getVisibility());
	}

	@Test
	public void swipeRefreshLoadsAgainAndStopsTheSpinner() throws Exception {
		ImageListActivity activity = startApp(false);
		GridView grid = grid(activity);
		// No server is running yet, so the first load fails and the grid is hidden.
		assertEquals(View.GONE, grid.getVisibility());

		server = start("camisetas", tee("uno", "tee1.png"));
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.imageContainer);
		refresh.setRefreshing(true);
		// SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to
		// fire a refresh as a swipe would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		// The spinner turning off marks the end of the reload.
		waitFor(() -> !refresh.isRefreshing());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void tapOnALoadedTeeOpensTheDetail() throws Exception {
		server = start("camisetas", tee("uno", "tee1.png"), tee("dos", "missing.png"));
		ImageListActivity activity = startApp(false);
		GridView grid = grid(activity);
		TeeInformation loaded = loadedTee(grid, 0);
		// Cell 1 names missing.png; its load ends without the tee being marked loaded.
		assertFalse(loadedTee(grid, 1).isImageLoaded());

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		// Tapping a tee whose image never loaded starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		assertTrue(loaded.isImageLoaded());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());

		// Replays the intent the list built, so the detail opens with the tee that intent carries.
		DetailActivity detailActivity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		assertEquals(activity.getString(R.string.detail_title), detailActivity.getSupportActionBar().getTitle());
		assertEquals("Tienda uno", ((TextView) detailActivity.findViewById(R.id.detailMarketplace)).getText());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheDetailGoesBesideTheGrid() throws Exception {
		server = start("camisetas", tee("uno", "tee1.png"));
		ImageListActivity activity = startApp(false);
		GridView grid = grid(activity);
		loadedTee(grid, 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The detail view appears only after the main looper has run, hence the wait.
		waitFor(() -> activity.findViewById(R.id.detailMarketplace) != null);

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Tienda uno", ((TextView) activity.findViewById(R.id.detailMarketplace)).getText());
	}

	@Test
	public void registrationSendsTheIdAndStoresItWithTheVersion() throws Exception {
		server = start("camisetas");
		// true installs the Play Services package, so the availability check passes and
		// registration runs.
		ImageListActivity activity = startApp(true);
		SharedPreferences prefs = activity.getSharedPreferences("ImageListActivity", 0);
		// Registration ends off the main thread, so the test waits for the id to be stored.
		waitFor(() -> prefs.contains("registration_id"));
		String id = prefs.getString("registration_id", null);
		assertEquals(1, server.registeredIds.size());
		assertEquals(id, server.registeredIds.get(0));
		assertEquals(1, prefs.getInt("appVersion", 0));

		// Misma version: no se registra de nuevo; otra version: si
		startApp(true);
		// The second start, with the same stored version, must not register again; forcing
		// appVersion to 0 makes the next start register, store a new id and set appVersion back to
		// 1.
		prefs.edit().putInt("appVersion", 0).commit();
		startApp(true);
		waitFor(() -> prefs.getInt("appVersion", 0) == 1);
		assertEquals(2, server.registeredIds.size());
		assertFalse(id.equals(prefs.getString("registration_id", null)));
	}

	@Test
	public void refusingServerLeavesTheIdUnstoredUntilTheNextStart() throws Exception {
		server = start("otra");
		SharedPreferences prefs = startApp(true).getSharedPreferences("ImageListActivity", 0);
		// With a refusing server the logged result is the only sign that the attempt has finished.
		waitFor(() -> ShadowLog.getLogsForTag("TeeNotifier").stream().anyMatch(log -> log.msg.startsWith("Resultado del registro")));
		// A refused registration stores no id, so the next start tries again.
		assertFalse(prefs.contains("registration_id"));

		server.server.stop(0);
		server = start("camisetas");
		startApp(true);
		waitFor(() -> prefs.contains("registration_id"));
		assertEquals(prefs.getString("registration_id", null), server.registeredIds.get(0));
	}
}
