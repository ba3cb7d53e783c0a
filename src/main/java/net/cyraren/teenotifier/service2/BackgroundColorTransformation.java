package net.cyraren.teenotifier.service2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.squareup.picasso.Transformation;

import net.cyraren.teenotifier.to.TeeInformation;

/**
 * Transformacion necesaria para llenar el fondo de la imagen con el color de
 * fondo
 * 
 */
public class BackgroundColorTransformation implements Transformation {

	private TeeInformation teeInformation;

	public BackgroundColorTransformation(TeeInformation teeInformation) {
		this.teeInformation = teeInformation;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// Dibuja sobre una copia de la imagen original
		Bitmap imageFitBitmap;
		// Null and empty backgrounds both leave the source untouched. Any other value must be a
		// colour Color.parseColor accepts, or it throws IllegalArgumentException.
		if (teeInformation.getImageBackground() == null || teeInformation.getImageBackground().equals("")) {
			// La imagen no necesita fondo
			imageFitBitmap = source;
		} else {
			// Creamos la imagen del fondo
			Bitmap background = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			background.eraseColor(Color.parseColor(teeInformation.getImageBackground()));

			// Crear el bitmap final donde pintar
			imageFitBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			// Pintar el fondo
			Canvas canvas = new Canvas(imageFitBitmap);
			// The background is drawn first, so transparent source pixels show the colour.
			canvas.drawBitmap(background, new Matrix(), null);

			// Pintamos la imagen por encima
			canvas.drawBitmap(source, new Matrix(), null);
		}

		// Recycles the source only when a new bitmap replaced it; recycling a returned bitmap
		// would break drawing it.
		if (imageFitBitmap != source) {
			source.recycle();
		}
		source = imageFitBitmap;

		return source;
	}

	// Clave que identifica la transformacion
	@Override
	public String key() {
		return "backgroundColor()";
	}

}
