package app.player.tutorial

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import app.player.tutorial2.TutorialGuideDialog
import com.google.gson.Gson
import org.zenvenix.player.restapi.model.Tour
import timber.log.Timber

object TutorialHelper {

    fun showTutorial(activity: Activity, tutorialString: String) {
        try {
            val tour = Gson().fromJson(tutorialString, Tour::class.java)
            // A new dialog for every call, so a tutorial requested while another is still added shows too.
            val tutorialDialog = TutorialGuideDialog()
            tutorialDialog.setTour(tour)
            tutorialDialog.show(
                (activity as AppCompatActivity).supportFragmentManager,
                TutorialGuideDialog::class.java.name
            )
        } catch (e: Exception) {
            Timber.e("Exception caught in tutorialDialog ${e.message}")
        }
    }
}
