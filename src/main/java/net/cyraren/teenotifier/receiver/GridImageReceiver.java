/*
 * Reloads the tee image grid whenever any broadcast arrives, ignoring the intent's contents, by
 * handing the stored context and grid to a new TeeListLoader started with the service address and
 * credentials read from string resources.
 */
package net.cyraren.teenotifier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.service2.TeeListLoader;

/**
 * Receiver para la descarga de informacion sobre las nuevas imagenes descargadas
 */
public class GridImageReceiver extends BroadcastReceiver {

    private Context context;
    private GridView gridView;

    public GridImageReceiver(Context context, GridView gridView) {
        this.context = context;
        this.gridView = gridView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the context given at construction rather than the one onReceive is passed, both for
        // the loader and for every resource lookup.
        TeeListLoader teeLoader = new TeeListLoader(this.context, gridView, null, null, null);
        teeLoader.execute(this.context.getString(R.string.get_images_service), this.context.getString(R.string.service_user), this.context.getString(R.string.service_password));
    }
}
