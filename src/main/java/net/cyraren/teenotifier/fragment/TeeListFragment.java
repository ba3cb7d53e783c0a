/*
 * Shows the tee list in a grid, loaded in the background by TeeListLoader, and opens a tapped
 * tee's detail either in a side pane or in DetailActivity, depending on whether the activity
 * layout has a parentContainer view. A pull-to-refresh gesture starts a fresh loader, and a scroll
 * listener allows that gesture only while the grid sits at its very top. A local broadcast
 * receiver for tee updates is registered when the view is created and unregistered in onDestroy.
 * The first visible grid position is kept across recreation, and an ad is loaded in single-pane
 * layouts.
 */
package net.cyraren.teenotifier.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.activity.DetailActivity;
import net.cyraren.teenotifier.adapter.TeeInformationAdapter;
import net.cyraren.teenotifier.receiver.GridImageReceiver;
import net.cyraren.teenotifier.service2.TeeListLoader;
import net.cyraren.teenotifier.to.TeeInformation;

/**
 * Pantalla con la lista y detalle de las camisetas
 * 
 */
public class TeeListFragment extends Fragment {

	/**
	 * Receiver de las notificaciones de actualizacion de las camisetas
	 */
	private GridImageReceiver broadcastReceiver;

	/**
	 * Publicidad para el anuncio
	 */
	private AdView adView;

	/**
	 * Posicion actual de la camiseta en el grid, para poder volver a ella al
	 * recargar
	 */
	private int gridPosition = 0;

	/**
	 * Gridview con la lista de las camisetas
	 */
	GridView gridView;

	/**
	 * Restores the position written by onSaveInstanceState, which onResume later scrolls back to.
	 * With no saved state, gridPosition stays 0.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("grid_position")) {
			gridPosition = savedInstanceState.getInt("grid_position");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// True when the hosting activity's layout contains parentContainer (the two-pane case).
		// The click listener then puts DetailFragment in detailContainer instead of starting
		// DetailActivity, and no ad view is looked up.
		final boolean openDetail = getActivity().findViewById(R.id.parentContainer) != null;

		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		gridView = (GridView) rootView.findViewById(R.id.gridview);

		final ScrollView serverErrorLayout = (ScrollView) rootView.findViewById(R.id.serverErrorLayout);
		TextView serverErrorTextView = (TextView) rootView.findViewById(R.id.serverErrorTextView);

		final Context applicationContext = getActivity().getApplicationContext();

		// The receiver stays registered from here until onDestroy, not only while the fragment is
		// visible.
		IntentFilter intentFilter = new IntentFilter("ACTION_UPDATE_TEES");
		broadcastReceiver = new GridImageReceiver(getActivity().getApplicationContext(), gridView);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(broadcastReceiver,
				intentFilter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				GridView gridView = (GridView) view.getParent();
				TeeInformationAdapter teeInformationAdapter = (TeeInformationAdapter) gridView.getAdapter();
				TeeInformation teeInformation = (TeeInformation) teeInformationAdapter.getItem(position);
				// Taps are ignored until the tee's image has loaded. ImageLoadCallback sets this
				// flag true on success and false on error, so a tee whose image failed cannot be
				// opened.
				if (teeInformation.isImageLoaded()) {
					if (openDetail) {
						DetailFragment detailFragment = new DetailFragment();
						Bundle arguments = new Bundle();
						arguments.putParcelable("teeInformation", teeInformation);
						detailFragment.setArguments(arguments);

						FragmentTransaction transaction = getFragmentManager().beginTransaction();

						transaction.replace(R.id.detailContainer, detailFragment);
						transaction.commit();
					} else {
						Intent intent = new Intent(getActivity(), DetailActivity.class);
						intent.putExtra("teeInformation", teeInformation);

						startActivity(intent);
					}
				}
			}
		});

		Log.d("TeeNotifier", "Recuperamos la informacion de las camisetas del servidor");

		// The first load shows a modal progress dialog and passes no refresh layout, so the loader
		// only dismisses the dialog when it finishes.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.downloading_teeinformation));

		AsyncTask<String, Void, List> listLoader = new TeeListLoader(applicationContext, gridView, progressDialog,
				serverErrorLayout, null);
		// The arguments are the service URL, user and password, in the order
		// TeeListLoader.loadTees reads them.
		listLoader
				.execute(applicationContext.getString(R.string.get_images_service),
						applicationContext.getString(R.string.service_user),
						applicationContext.getString(R.string.service_password));

		// This is looked up in the activity rather than in this fragment's view, so the activity
		// layout must contain imageContainer or setting the listener below fails.
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getActivity()
				.findViewById(R.id.imageContainer);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refreshes pass no dialog but do pass the refresh layout, so the loader stops the
				// spinner when done. The loader reads the cached file whenever it exists, so a
				// refresh only reaches the server when there is no cache or the cache cannot be
				// read.
				AsyncTask<String, Void, List> listLoader = new TeeListLoader(applicationContext, gridView, null,
						serverErrorLayout, refreshLayout);
				listLoader.execute(applicationContext.getString(R.string.get_images_service),
						applicationContext.getString(R.string.service_user),
						applicationContext.getString(R.string.service_password));
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean enable = true;
				if (gridView != null && gridView.getChildCount() > 0) {
					boolean firstItemVisible = gridView.getFirstVisiblePosition() == 0;
					boolean topOfFirstItemVisible = gridView.getChildAt(0).getTop() == 0;
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				refreshLayout.setEnabled(enable);
			}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}
		});

		// Swipe-to-refresh is enabled only when the first item is showing and its top edge sits at
		// the grid top. For example, first visible position 0 with a child top of -12 disables it,
		// so scrolling up inside the grid is not taken as a refresh. An empty grid keeps it
		// enabled.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean enable = true;
				if (gridView != null && gridView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = gridView.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = gridView.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				refreshLayout.setEnabled(enable);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Inicializamos la publicidad
		if (!openDetail)
			adView = (AdView) rootView.findViewById(R.id.adView);

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Unregister the receiver
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
				broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * gridPosition holds the value from onActivityCreated or from the last onSaveInstanceState, or
	 * 0 if neither has set it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// refrescamos la posicion por donde estabamos
		gridView.smoothScrollToPosition(gridPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field so onResume can scroll back to it when the fragment resumes
		// without being recreated.
		gridPosition = gridView.getFirstVisiblePosition();
		outState.putInt("grid_position", gridView.getFirstVisiblePosition());
	}

	@Override
	public void onStart() {
		// adView is only set in single-pane layouts, so two-pane layouts never request an ad. The
		// request marks the emulator and one specific device as test devices.
		if (adView != null) {
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("AC7E5BF14A4C314A3E0ED5446096066A").build();
			adView.loadAd(adRequest);
		}
		super.onStart();
	}

}
