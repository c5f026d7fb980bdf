package com.galnofen.ramanitravels.model;

/**
 * One row of the banner slideshow: a banner image or a wish message.
 */
public class BannerItem {

	/** The banner's image as stored (PNG or JPEG bytes). */
	public byte[] image;
	public String wishMessage;

	public BannerItem() {
	}
}
