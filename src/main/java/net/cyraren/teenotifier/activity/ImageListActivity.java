/*
 * Hosts the main list screen and registers the device for Google Cloud Messaging at start-up.
 * onCreate installs TeeListFragment and attaches a NotificationPreferenceListener to the default
 * preferences, which onDestroy removes again. It then checks Play Services and looks up a stored
 * registration only if they are available. checkRegistration and storeRegistrationId share one
 * private preferences file keyed by registration_id and appVersion, and a missing id or a changed
 * version starts registerInBackground. That task gets an id from GCM, reports it through
 * registerWithServer, and stores it only after both succeed.
 */
package net.cyraren.teenotifier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.fragment.TeeListFragment;
import net.cyraren.teenotifier.service2.NotificationPreferenceListener;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageListActivity extends ActionBarActivity
{
    /**
     * Application context set in onCreate before checkRegistration runs; the background task uses
     * it for GCM and for storing the id.
     */
    Context appContext;
    /**
     * Set in onCreate when Play Services are present; the background task creates it itself if it
     * is still null.
     */
    GoogleCloudMessaging gcm;
    private AdView adView;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private NotificationPreferenceListener preferenceListener;
    /**
     * Written on the background thread by registerInBackground and read there by
     * registerWithServer and storeRegistrationId.
     */
    String registrationId;
    
    private void checkRegistration(final Context context) {
        // Same preferences file and keys as storeRegistrationId.
        final SharedPreferences sharedPreferences = this.getSharedPreferences(ImageListActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing key reads as an empty id, which the checks below treat as unregistered.
        String storedId = sharedPreferences.getString("registration_id", "");
        if (storedId.isEmpty()) {
            Log.i("TeeNotifier", "Dispositivo no registrado");
        }
        else {
            Log.i("TeeNotifier", "Dispositivo ya registrado: " + storedId);
        }
        // A new app version needs a new registration
        if (sharedPreferences.getInt("appVersion", Integer.MIN_VALUE) != this.getAppVersion(context)) {
            Log.i("TeeNotifier", "La version de la aplicacion ha cambiado");
            storedId = "";
        }
        if (storedId.isEmpty()) {
            this.registerInBackground();
        }
    }
    
    private boolean checkPlayServices() {
        boolean available = true;
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any nonzero code returns false; isUserRecoverableError decides between showing the dialog and finishing the
        // activity.
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // When the problem can be resolved, the dialog is shown and the activity stays
                // open, but onCreate still skips registration this time.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }
            else {
                Log.i("TeeNotifier", "Dispositivo no soportado");
                this.finish();
            }
            available = false;
        }
        return available;
    }
    
    /**
     * Returns this package's versionCode; a NameNotFoundException is rethrown unchecked, so it
     * would propagate out of onCreate or the background task.
     */
    private int getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("No se puede obtener el nombre del package: " + ex);
        }
    }
    
    /**
     * gcm.register and the HTTP call block, so they run in doInBackground, and onPostExecute logs
     * the outcome on the UI thread.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                try {
                    if (ImageListActivity.this.gcm == null) {
                        ImageListActivity.this.gcm = GoogleCloudMessaging.getInstance(ImageListActivity.this.appContext);
                    }
                    ImageListActivity.this.registrationId = ImageListActivity.this.gcm.register("YOUR_GCM_SENDER_ID");
                    final String result = "Dispositivo registrado, ID=" + ImageListActivity.this.registrationId;
                    // An IOException from gcm.register or registerWithServer skips the store, so
                    // nothing is stored and the next check registers again.
                    ImageListActivity.this.registerWithServer();
                    ImageListActivity.this.storeRegistrationId(ImageListActivity.this.appContext, ImageListActivity.this.registrationId);
                    return result;
                }
                catch (IOException ex) {
                    // Only IOException is caught here, and its message becomes the logged result.
                    return "Error :" + ex.getMessage();
                }
            }
            
            @Override
            protected void onPostExecute(final String result) {
                Log.i("TeeNotifier", "Resultado del registro: " + result);
            }
        }.execute(null, null, null);
    }
    
    /**
     * Saves the id together with the current versionCode so that checkRegistration can detect an
     * upgrade; commit writes to disk before returning, on the background thread that calls this.
     */
    private void storeRegistrationId(final Context context, final String registrationId) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(ImageListActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final int appVersion = this.getAppVersion(context);
        Log.i("TeeNotifier", "Guardando id de registro para la version " + appVersion);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.setContentView(R.layout.activity_list);
        // With readAgain false, the pref_general defaults are applied only if they were never
        // applied before, so the user's choices are not reset.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        this.appContext = this.getApplicationContext();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered on the default preferences, where SettingsActivity stores its values, so
        // changes made there reach the listener while this activity lives.
        this.preferenceListener = new NotificationPreferenceListener(this.appContext);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        final TeeListFragment teeListFragment = new TeeListFragment();
        final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.imageContainer, teeListFragment);
        beginTransaction.commit();
        // GCM setup and the registration check happen only when Play Services are usable; without
        // them the list still shows.
        if (this.checkPlayServices()) {
            this.gcm = GoogleCloudMessaging.getInstance(this);
            this.checkRegistration(this.appContext);
        }
        else {
            Log.i("TeeNotifier", "El dispositivo no dispone de Google Play Services");
        }
        this.getSupportActionBar().setTitle(this.getString(R.string.list_title));
        // Looked up here but loaded in onStart, which runs after onCreate returns.
        this.adView = (AdView)this.findViewById(R.id.adView);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
        if (this.preferenceListener != null) {
            // Removes the listener added in onCreate so the preferences stop calling it once the
            // activity is gone.
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.action_settings) {
            this.startActivity(new Intent(this, SettingsActivity.class));
        }
        // The settings item returns true without consulting the superclass; any other id returns
        // the superclass result.
        return itemId == R.id.action_settings || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Reports registrationId to the server with an authenticated HTTP GET and throws IOException
     * on failure, which makes registerInBackground skip storing the id.
     */
    final void registerWithServer() throws IOException {
        Log.i("TeeNotifier", "Registrando dispositivo " + this.registrationId);
        try {
            final DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            // Every "#DEVICE_ID#" in the register_service string is replaced with the registration
            // id to form the request URL.
            final String url = this.getString(R.string.register_service).replace("#DEVICE_ID#", this.registrationId);
            final HttpGet httpGet = new HttpGet(url);
            // Basic auth value: user and password joined by a colon, then Base64-encoded with
            // NO_WRAP so no line break ends up in the header.
            final String authorization = "Basic " + Base64.encodeToString((this.getString(R.string.service_user) + ":" + this.getString(R.string.service_password)).getBytes(), Base64.NO_WRAP);
            httpGet.setHeader("Authorization", authorization);
            final HttpResponse response = defaultHttpClient.execute(httpGet);
            final StatusLine statusLine = response.getStatusLine();
            Log.d("TeeNotifier", "Respuesta recibida del servidor " + statusLine.getStatusCode());
            // Any status other than 200 closes the response body and is logged and rethrown
            // through the catch below, the same as a network failure.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
            // The connection manager is shut down only on this success path, before the success
            // log below.
            defaultHttpClient.getConnectionManager().shutdown();
        }
        catch (IOException ex) {
            Log.e("TeeNotifier", "Error al registrar el dispositivo en el servidor", ex);
            throw ex;
        }
        Log.i("TeeNotifier", "Dispositivo " + this.registrationId + "registrado en el servidor correctamente");
    }
    
    @Override
    protected void onStart() {
        // adView is null when the layout has no R.id.adView; otherwise a new request loads each
        // time the activity starts, marking the emulator and one fixed device ID as test devices.
        if (this.adView != null) {
            this.adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("AC8C8AE3ABFCB0B79AF74E894A803C3E").build());
        }
        super.onStart();
    }
}
