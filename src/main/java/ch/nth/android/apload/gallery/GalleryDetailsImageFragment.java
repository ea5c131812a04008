/*
 * Shows one enclosure as a zoomable image. newInstance puts the item into the arguments, onCreate
 * reads it back, and onCreateView inflates the view. onActivityCreated then attaches a
 * PhotoViewAttacher and has Glide load the URL into the view. A successful load hides the progress
 * bar, refreshes the attacher and tells a parent GalleryDetailsPagerFragment to update its views;
 * a failure only hides the progress bar. A tap on the image is turned into a click on the root
 * view.
 */
package ch.nth.android.apload.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryDetailsImageFragment extends Fragment implements View.OnClickListener, PhotoViewAttacher.OnViewTapListener {

	private ChannelItemEnclosure mItem;
	private ImageView mImageView;
	private ProgressBar mProgressView;

	/**
	 * The item is stored in the arguments so that it survives recreation, when the system rebuilds
	 * the fragment with the same arguments.
	 */
	public static GalleryDetailsImageFragment newInstance(final ChannelItemEnclosure item) {
		Bundle args = new Bundle();
		args.putSerializable("extra_enclosure_item", item);

		GalleryDetailsImageFragment fragment = new GalleryDetailsImageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so mImageView already exists. Taps on the image are then
		// reported through onViewTap.
		final PhotoViewAttacher attacher = new PhotoViewAttacher(mImageView);
		attacher.setOnViewTapListener(this);

		Glide
				.with(getContext())
				.load(mItem.getUrl())
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
						// Only the spinner is hidden; the attacher and the parent are left as they
						// are.
						mProgressView.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
						// The listener runs before Glide puts the image into the view, so the
						// attacher fits it once it is there.
						mImageView.post(new Runnable() {
							@Override
							public void run() {
								attacher.update();
							}
						});
						mProgressView.setVisibility(View.GONE);

						// Only a GalleryDetailsPagerFragment parent is told; under any other
						// parent, or with none, nothing is notified.
						Fragment parent = getParentFragment();
						if (parent != null) {
							if (parent instanceof GalleryDetailsPagerFragment) {
								((GalleryDetailsPagerFragment) parent).updateViews();
							}
						}
						return false;
					}
				})
				.into(mImageView);
	}

	/**
	 * Root clicks, including the ones passed on from onViewTap, end here with no action.
	 */
	@Override
	public void onClick(final View v) {
		// Nothing
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mItem = (ChannelItemEnclosure) bundle.getSerializable("extra_enclosure_item");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gallery_details_image, container, false);
		v.setOnClickListener(this);

		mImageView = (ImageView) v.findViewById(R.id.gallery_details_image);
		mProgressView = (ProgressBar) v.findViewById(R.id.gallery_details_image_progress);

		return v;
	}

	@Override
	public void onViewTap(final View view, final float x, final float y) {
		// Sends an image tap to the root view's click listener, which is this fragment's onClick.
		getView().performClick();
	}
}
