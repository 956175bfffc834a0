/*
 * On click, records an instagram button tap through the fragment, then opens the profile URL with
 * an ACTION_VIEW intent started from the fragment.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment

class InstagramLinkClickListener(private val fragment: ProcessingServerErrorDialogFragment, private val context: Context) : View.OnClickListener
{

    override fun onClick(v: View?) {
        val TAG = ProcessingServerErrorDialogFragment.TAG

        val instagramUrl = "https://instagram.com/example_account/"

        try
        {
            fragment.trackPopupButtonTapped(context, "instagram")

            val shareIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(instagramUrl)
            )
            fragment.startActivity(shareIntent)
        } catch (e: Throwable)
        {
            // Any throwable, such as no app for the link or a fragment not attached, is only
            // printed, so the tap does nothing visible.
            e.printStackTrace()
        }
    }

}
