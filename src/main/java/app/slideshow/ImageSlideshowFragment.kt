/*
 * Shows one tour step's screen image, with a progress bar while it loads, and plays that step's
 * audio while the page is visible. setTourSteps must be called before the view is created, or no
 * image is loaded. Audio starts either from setUserVisibleHint or from the image-load callback,
 * and the playing flag tells the callback which visibility hint came last. Both the image and the
 * audio URLs have the user's cdnSignature appended. Audio is stopped when the page becomes
 * invisible, pauses or is destroyed.
 */
package app.slideshow

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import app.analytics.AudioPlayerManager
import app.analytics.ImageLoader
import app.guide.fragment.BaseFragment
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager

class ImageSlideshowFragment : BaseFragment() {
    private lateinit var mTourSteps : TourSteps
    private lateinit var mImageSlideShow : AppCompatImageView
    private lateinit var mProgressBar : ProgressBar
    private lateinit var mMediaPlayer : AudioPlayerManager
    /**
     * Holds the latest visibility hint, so an image that finishes loading later knows whether to
     * start audio.
     */
    private var playing = false

    private lateinit var mContext : Context
    private lateinit var mUser : User

    private fun setupViews(view: View) {
        mImageSlideShow = view.findViewById(R.id.iv_image_slideshow)
        mProgressBar = view.findViewById(R.id.progress_bar)

        // Without steps, the views are bound but stay empty and no progress bar is shown.
        if (!this::mTourSteps.isInitialized) return

        showProgress()

        ImageLoader.load(
            mContext,
            mTourSteps.screen_url + mUser.cdnSignature,
            mImageSlideShow,
            object : ImageLoader.ImageLoadCallback{
                override fun onLoaded(bitmap: Bitmap) {
                    hideProgress()
                    // Start the step audio once the image is shown, if the page and its slideshow are visible
                    if (playing && parentFragment?.userVisibleHint != false && this@ImageSlideshowFragment::mMediaPlayer.isInitialized)
                        mMediaPlayer.playAudio(mTourSteps.step_audio + mUser.cdnSignature)
                }
            }
        )
    }

    private fun showProgress() {
        mProgressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        mProgressBar.visibility = View.GONE
    }

    fun setTourSteps(tourSteps: TourSteps) {
        this.mTourSteps = tourSteps
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.ipsdk_fragment_image_slideshow, container, false)

        mContext = requireActivity()
        // The player and the user are set before setupViews because its URL and load callback read
        // both.
        mMediaPlayer = AudioPlayerManager.obtainInstance(mContext)
        mUser = AppSessionManager(mContext).user

        setupViews(rootView)

        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Audio starts here only when steps and the player both exist; if the hint arrives earlier,
        // a page visible in a visible slideshow starts it from the image callback.
        if (isVisibleToUser && this::mTourSteps.isInitialized && this::mMediaPlayer.isInitialized) {
            playing = true
            mMediaPlayer.playAudio(mTourSteps.step_audio + mUser.cdnSignature)
        } else {
            // A true hint that arrives before the views exist still sets playing, so the callback
            // starts the audio later. A false hint clears it.
            playing = isVisibleToUser
            if (this::mMediaPlayer.isInitialized) mMediaPlayer.stopAudio()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mMediaPlayer.stopAudio()
    }

    override fun onPause() {
        super.onPause()
        // Resuming does not restart the audio here. Only a new visibility hint or an image load
        // does.
        mMediaPlayer.stopAudio()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
