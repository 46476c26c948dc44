/*
 * Image-load callback for an image step: when the bitmap arrives it hides the progress bar, then
 * shows the bitmap and plays the step audio only if the step view is still in the current
 * activity's content view.
 */
package org.zenvenix.player.feature

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import app.analytics.ImageLoader
import app.analytics.AudioPlayerManager

class ImageLoadingCallback(val bar: ProgressBar,
                           val service: PlayerService,
                           val view: AppCompatImageView,
                           val audioPath: String) : ImageLoader.ImageLoadCallback {
    override fun onLoaded(bitmap: Bitmap) {
        bar.visibility = View.GONE

        val rootView: ViewGroup? = service.viewHelper.getRootView()
        val parentView = rootView?.findViewById<ViewGroup>(android.R.id.content)
        // Same fixed id that PlayerService.removeStepViews removes, so a cleared step gets neither
        // image nor audio.
        val imageStepView = parentView?.findViewById<View>(4987)

        // Show the image and play the step audio only while the step view is still shown
        if (imageStepView != null) {
            view.setImageBitmap(bitmap)

            val playerController = AudioPlayerManager.obtainInstance(service.viewHelper.getCurrentActivity())
            playerController?.playAudio(audioPath)
        }
    }
}
