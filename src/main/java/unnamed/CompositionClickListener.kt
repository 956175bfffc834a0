/*
 * Click handler that shows the composition tutorial on whichever fragment currently occupies
 * content_frame in the activity.
 */
package unnamed

import android.view.View
import com.velvador.photostudio.activities.maintab.MainTabActivity
import com.velvador.photostudio.fragments.CompositionFragment
import com.velvador.photostudiopro.R

class CompositionClickListener(private val activity: MainTabActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val frag = activity.supportFragmentManager.findFragmentById(R.id.content_frame)
        // An empty frame or a fragment of another type fails this check, so the click does
        // nothing.
        if (frag is CompositionFragment) {
            frag.showTutorial()
        }
    }
}
