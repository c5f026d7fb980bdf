/*
 * Gives a ViewPager one ImageView page per banner. Each page decodes the banner's stored bytes
 * into a bitmap when it is created and is removed from the container when the pager releases it.
 * The page view itself is the key object returned to the pager, so isViewFromObject only has to
 * compare identity.
 */
package com.galnofen.ramanitravels;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnofen.ramanitravels.model.BannerItem;

import java.util.List;

/**
 * A page per banner of the slideshow, showing the banner's image.
 */
public class BannerPagerAdapter extends PagerAdapter {

	private final Context context;
	private final List<BannerItem> banners;

	public BannerPagerAdapter(Context context, List<BannerItem> banners) {
		this.context = context;
		this.banners = banners;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A banner with no image bytes still gets a page, just an empty one, so the page count
		// always equals the list size.
		byte[] image = banners.get(position).image;
		if (image != null) {
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
