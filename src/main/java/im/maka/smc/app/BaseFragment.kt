package im.maka.smc.app

import android.support.v4.app.Fragment
import android.view.View

/**
 * Base of the home tab pages.
 */
open class BaseFragment : Fragment() {

    /**
     * Called when the user taps the page's tab again while it is shown.
     */
    open fun refresh() {
    }

    /**
     * Gives the page the back press first. Returns true when the page handled it; the page may run
     * originBack later to fall back to the activity's own back.
     */
    open fun onBasePressed(originBack: Runnable): Boolean {
        return false
    }

    /**
     * The page's view, for code that runs only while it exists (support Fragment 28 has no
     * requireView). Throws IllegalStateException before onCreateView or after onDestroyView.
     */
    fun requireView(): View {
        return view ?: throw IllegalStateException(
                "Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
    }
}
