/*
 * Downloads a tee image with Picasso and fills its background through
 * BackgroundColorTransformation. It works in one of three modes, chosen by which fields the
 * constructor set: into an ImageView with a callback, into an ImageView alone, or synchronously
 * into a returned Bitmap.
 */
package net.cyraren.teenotifier.service2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.to.TeeInformation;

/**
 * Se utiliza para descargar la imagen del servidor y sustituirla por la modificada
 */
public class ImageLoader {

	private Context context;

	private TeeInformation teeInformation;

	private ImageView imageView;

	private Callback callback;

	public ImageLoader(Context context, ImageView imageView, Callback callback, TeeInformation teeInformation) {
		this.imageView = imageView;
		this.callback = callback;
		this.teeInformation = teeInformation;
		this.context = context;
	}

	public ImageLoader(Context context, ImageView imageView, TeeInformation teeInformation) {
		this.context = context;
		this.imageView = imageView;
		this.teeInformation = teeInformation;
	}

	public ImageLoader(Context context, TeeInformation teeInformation) {
		this.teeInformation = teeInformation;
		this.context = context;
	}

	public Bitmap downloadBitmap() {
		Bitmap result = null;
		// Descargamos y pintamos la imagen
		try {
			Picasso picasso = Picasso.with(context);
			picasso.setIndicatorsEnabled(false);

			// Declara la transformacion para rellenar el fondo con el color de
			// fondo del servidor
			BackgroundColorTransformation imagePadTransformation = new BackgroundColorTransformation(teeInformation);

			// Both view modes load asynchronously and return null. The image is scaled to fit
			// within 500x500 while keeping its ratio, so 1000x600 becomes 500x300, and the error
			// drawable is shown if loading fails.
			if (imageView != null && callback != null) {
				picasso.load(teeInformation.getImageURL()).centerInside().transform(imagePadTransformation)
						.error(R.drawable.download_image_error)
						.resize(500, 500).into(imageView, callback);
			} else if(imageView != null) {
				picasso.load(teeInformation.getImageURL()).centerInside().transform(imagePadTransformation)
						.error(R.drawable.download_image_error)
						.resize(500, 500).into(imageView);
			} else {
				// Without a view, the download blocks the calling thread and the image is not
				// resized. This is the only branch that can return a non-null bitmap.
				result = picasso.load(teeInformation.getImageURL()).transform(imagePadTransformation).get();
			}
		} catch (IOException e) {
			// Only the synchronous get() throws IOException here; the failure is logged and null
			// is returned.
			Log.e("TeeNotifier", "Error descargando la imagen", e);
		}

		return result;
	}
}
