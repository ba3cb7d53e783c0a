/*
 * Holds one tee as the server's JSON sends it, read and written by the Jackson list mapper, and
 * carries it between screens as a Parcelable. imageLoaded is screen state only: @JsonIgnore keeps
 * it out of the written JSON, and the parcel never carries it, so a copy read back starts false.
 */
package net.cyraren.teenotifier.to;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Informacion de una camiseta tal y como la envia el servidor
 */
public class TeeInformation implements Parcelable {

	private Marketplace marketplace;

	private String imageURL;

	private String imageBackground;

	private boolean newTee;

	/**
	 * Estado de la pantalla: la imagen se ha descargado y pintado
	 */
	private boolean imageLoaded;

	public TeeInformation() {
	}

	public Marketplace getMarketplace() {
		return marketplace;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getImageBackground() {
		return imageBackground;
	}

	public boolean isNewTee() {
		return newTee;
	}

	public void setNewTee(boolean newTee) {
		this.newTee = newTee;
	}

	@JsonIgnore
	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public void setImageLoaded(boolean imageLoaded) {
		this.imageLoaded = imageLoaded;
	}

	/**
	 * Una camiseta sin url de imagen no se puede mostrar
	 */
	public boolean hasUrls() {
		// Only imageURL is checked; imageBackground may be null or empty.
		return imageURL != null && !imageURL.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null marketplace throws a NullPointerException here, so only tees with a marketplace
		// can be parcelled.
		dest.writeString(marketplace.getCode());
		dest.writeString(marketplace.getDescription());
		dest.writeString(imageURL);
		dest.writeString(imageBackground);
		// Stored as 1 or 0; createFromParcel treats only 1 as true.
		dest.writeInt(newTee ? 1 : 0);
	}

	public static final Parcelable.Creator<TeeInformation> CREATOR = new Parcelable.Creator<TeeInformation>() {
		@Override
		public TeeInformation createFromParcel(Parcel source) {
			TeeInformation information = new TeeInformation();
			// Arguments are evaluated left to right, so the first string read is the code and the
			// second the description, the order writeToParcel wrote them in.
			information.marketplace = new Marketplace(source.readString(), source.readString());
			information.imageURL = source.readString();
			information.imageBackground = source.readString();
			information.newTee = source.readInt() == 1;
			return information;
		}

		@Override
		public TeeInformation[] newArray(int size) {
			return new TeeInformation[size];
		}
	};
}
