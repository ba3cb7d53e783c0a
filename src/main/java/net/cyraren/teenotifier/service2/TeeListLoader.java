/*
 * Loads the tee list off the UI thread, preferring the cached JSON file and falling back to the
 * authenticated web service, and drops entries without URLs. Back on the UI thread, it either
 * shows the list in the grid or shows the error view. A successful server response is parsed and
 * then written to the cache, so later loads read the file while it exists. The serverError flag,
 * set in doInBackground and read in onPostExecute, carries the outcome between the two threads.
 * The progress dialog and refresh layout are both optional and are only stopped when present.
 */
package net.cyraren.teenotifier.service2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.cyraren.teenotifier.adapter.TeeInformationAdapter;
import net.cyraren.teenotifier.storage.FileStorage;
import net.cyraren.teenotifier.storage.JsonListMapper;
import net.cyraren.teenotifier.to.TeeInformation;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Async task to load the list of tees from a server or the cached json in file
 */
public class TeeListLoader extends AsyncTask<String, Void, List> {

	/**
	 * Set only when loading throws IOException. The list is then null, and showTees shows the
	 * error view instead of the grid.
	 */
	private boolean serverError;

	private GridView gridView;

	private JsonListMapper jsonParser;

	private Context context;

	private ProgressDialog progressDialog;

	private ScrollView scrollView;

	private SwipeRefreshLayout refreshLayout;

	public TeeListLoader(Context context, GridView gridView, ProgressDialog progressDialog, ScrollView scrollView,
			SwipeRefreshLayout refreshLayout) {
		this.gridView = gridView;
		this.context = context;
		this.jsonParser = new JsonListMapper(TeeInformation.class);
		this.progressDialog = progressDialog;
		this.scrollView = scrollView;
		this.refreshLayout = refreshLayout;
	}

	private List loadFromFile() throws IOException {
		Log.d("TeeNotifier", "Recuperando información de camisetas del fichero");
		String response = FileStorage.readFile(context, "TEE_LIST_FILE_JSON");
		return jsonParser.fromJson(response);
	}

	private List loadFromServer(String service, String user, String password) throws IOException {
		List lista;
		try {
			HttpClient httpClient = new DefaultHttpClient();

			Log.d("TeeNotifier", "Recuperando información de camisetas del servidor");

			// Autenticacion basica en el servicio
			String credentials = user + ":" + password;
			// Builds the Basic authentication header. NO_WRAP keeps the Base64 text on one line,
			// so "u:p" becomes "Basic dTpw".
			String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			HttpGet headRequest = new HttpGet(service);
			headRequest.setHeader("Authorization", base64EncodedCredentials);
			headRequest.setHeader("Content-Type", "text/plain; charset=utf-8");
			headRequest.setHeader("Accept-Charset", "utf-8");

			// Ejecutamos la peticion al servicio
			HttpResponse response = httpClient.execute(headRequest);

			// Comprobar si ha terminado correctamente y recuperar los datos
			StatusLine statusLine = response.getStatusLine();
			String strResponse;
			Log.d("TeeNotifier", "Respuesta recibida del servidor " + statusLine.getStatusCode());
			// Only status 200 counts as success. Any other status closes the response stream and
			// throws with the reason phrase, which loadTees turns into serverError.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				strResponse = out.toString("UTF-8");
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

			// Mapear el objeto json a la lista de TeeInformation
			lista = jsonParser.fromJson(strResponse);

			// The body is written only after parsing, so a body the mapper rejects with an
			// exception is never cached.
			FileStorage.writeFile(context, "TEE_LIST_FILE_JSON", strResponse);

			return lista;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Carga en un hilo separado la informacion necesaria para la exposicion de
	 * las camisetas en el grid
	 * 
	 * @param params
	 *            parametros para la descarga de las camisetas del servidor: [0]
	 *            = Url, [1] = usuario, [2] = password
	 */
	protected List loadTees(String... params) {
		// Expects the three execute arguments in this order; fewer than three raises
		// ArrayIndexOutOfBoundsException.
		String service = params[0];
		String user = params[1];
		String password = params[2];

		List lista = null;

		try {
			// While the cache file exists, the server is not contacted. The server is used only if
			// the file is missing or reading it throws IOException.
			if (FileStorage.fileExists(context, "TEE_LIST_FILE_JSON")) {
				try {
					lista = loadFromFile();
				} catch (IOException e) {
					Log.e("TeeNotifier", "Error recuperando informacion del fichero. La recuperamos del servidor", e);
					lista = loadFromServer(service, user, password);
				}
			} else {
				lista = loadFromServer(service, user, password);
			}
			// Removes entries without URLs through the iterator, so the list can be changed while
			// it is walked.
			Iterator<TeeInformation> iter = lista.iterator();

			while (iter.hasNext()) {
				TeeInformation item = iter.next();
				if (!item.hasUrls()) {
					iter.remove();
				}
			}
		} catch (IOException e) {
			serverError = true;
			Log.e("TeeNotifier", "Error al recuperar la información del servidor", e);
		}

		return lista;
	}

	/**
	 * Runs on the UI thread from onPostExecute. It stops the dialog and the refresh spinner before
	 * switching views, so both end on success and on error.
	 */
	protected void showTees(List lista) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		if (serverError) {

			if (scrollView != null) {
				scrollView.setVisibility(View.VISIBLE);
			}

			gridView.setVisibility(View.GONE);
		} else {

			if (scrollView != null) {
				scrollView.setVisibility(View.GONE);
			}
			gridView.setVisibility(View.VISIBLE);
			// Each successful load replaces the grid contents with a new adapter.
			gridView.setAdapter(new TeeInformationAdapter(context, lista));
		}
	}

	@Override
	protected List doInBackground(String... params) {
		return loadTees(params);
	}

	@Override
	protected void onPostExecute(List result) {
		showTees(result);
	}
}
