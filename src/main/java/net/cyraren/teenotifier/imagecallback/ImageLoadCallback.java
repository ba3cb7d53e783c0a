/*
 * Picasso callback that, whether the image loads or fails, hides the progress bar and shows the
 * layout (each only if not null), then records the outcome on the TeeInformation. The grid's click
 * handler opens a tee's detail only when that flag is true.
 */
package net.cyraren.teenotifier.imagecallback;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

import net.cyraren.teenotifier.to.TeeInformation;

public class ImageLoadCallback implements Callback {

	private ProgressBar progressBar;
	private LinearLayout layout;
	private TeeInformation teeInformation;

	public ImageLoadCallback(ProgressBar progressBar, LinearLayout layout, TeeInformation teeInformation) {
		this.progressBar = progressBar;
		this.layout = layout;
		this.teeInformation = teeInformation;
	}

	// Imagen cargada correctamente
	@Override
	public void onSuccess() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		if (layout != null)
			layout.setVisibility(View.VISIBLE);
		teeInformation.setImageLoaded(true);
	}

	// Error al cargar la imagen
	@Override
	public void onError() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		if (layout != null)
			layout.setVisibility(View.VISIBLE);
		teeInformation.setImageLoaded(false);
	}
}
