/*
 * Shows one tee's detail. It inflates fragment_detail, takes the TeeInformation stored in the
 * arguments under "teeInformation", and writes its marketplace description into detailMarketplace.
 * It then gives the activity, the image view and the tee to ImageLoader, whose downloadBitmap
 * fills the picture.
 */
package net.cyraren.teenotifier.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.service2.ImageLoader;
import net.cyraren.teenotifier.to.TeeInformation;

/**
 * Detalle de una camiseta: la tienda y la imagen
 */
public class DetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
		// Needs arguments holding a tee under this key: with no arguments, or no entry, this line
		// or the next throws a NullPointerException.
		TeeInformation teeInformation = getArguments().getParcelable("teeInformation");

		((TextView) rootView.findViewById(R.id.detailMarketplace)).setText(teeInformation.getMarketplace().getDescription());
		ImageView imageView = (ImageView) rootView.findViewById(R.id.detailImageView);
		new ImageLoader(getActivity(), imageView, teeInformation).downloadBitmap();

		return rootView;
	}
}
