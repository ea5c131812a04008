/*
 * Plays one enclosure's video URL in a VideoView with a MediaController, starting only when the
 * page is visible to the user. The playback position is saved with the instance state and read
 * back in onActivityCreated after recreation; the seek to it happens only once. A pager calls
 * setUserVisibleHint as pages come and go. When the page becomes visible, playback starts or
 * resumes and the controller is shown. When it leaves, the controller is hidden and playback
 * paused. Nothing happens before the view exists.
 */
package ch.nth.android.apload.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;

public class GalleryDetailsVideoFragment extends Fragment {

	private static final String STATE_POSITION = "position";

	/**
	 * -1 means no saved position. A seek happens only for values of 0 or more, once: the position
	 * is dropped when playback starts from it.
	 */
	private int mVideoPosition = -1;
	private ChannelItemEnclosure mItem;
	private VideoView mVideoView;
	private MediaController mMediaController;

	public static GalleryDetailsVideoFragment newInstance(final ChannelItemEnclosure item) {
		Bundle args = new Bundle();
		args.putSerializable("extra_enclosure_item", item);

		GalleryDetailsVideoFragment fragment = new GalleryDetailsVideoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore last video position, if it was saved
		if (savedInstanceState != null) {
			// Gives -1 (no seek) when the key is absent.
			mVideoPosition = savedInstanceState.getInt(STATE_POSITION, -1);
		}

		mMediaController = new MediaController(getActivity());
		mVideoView.setMediaController(mMediaController);

		Uri uri = Uri.parse(mItem.getUrl());
		mVideoView.setVideoURI(uri);

		// getUserVisibleHint is true unless set otherwise, so outside a pager playback starts at
		// once; inside one, only the current page plays. E.g. a saved value of 12000 ms is sought,
		// then reset to -1.
		if (getUserVisibleHint()) {
			if (mVideoPosition >= 0) {
				mVideoView.seekTo(mVideoPosition);
				mVideoPosition = -1;
			}
			mVideoView.start();
		}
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
		View v = inflater.inflate(R.layout.fragment_gallery_details_video, container, false);

		mVideoView = (VideoView) v.findViewById(R.id.gallery_details_video);

		return v;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Save current video position
		if (outState != null && mVideoView != null) {
			// getCurrentPosition is in milliseconds, the same unit that seekTo takes.
			outState.putInt(STATE_POSITION, mVideoView.getCurrentPosition());
		}
		super.onSaveInstanceState(outState);

		if (mVideoView != null) {
			// A new controller bound to the current activity replaces the old one on the video
			// view.
			mMediaController = new MediaController(getActivity());
			mVideoView.setMediaController(mMediaController);
		}
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// A pager can set the hint before onCreateView, so there may be no view yet. The hint is
		// still stored, and onActivityCreated reads it later.
		if (mVideoView == null) {
			// View not created yet, return
			return;
		}

		if (isVisibleToUser) {
			if (mVideoPosition >= 0) {
				mVideoView.seekTo(mVideoPosition);
				mVideoPosition = -1;
			}
			mVideoView.start();
			mMediaController.show();
		} else {
			mMediaController.hide();
			mVideoView.pause();
		}
	}
}
