/*
 * Callbacks LoginPresenter uses to report login progress and outcome, and to reach the host
 * Activity.
 */
package im.maka.smc.login

import android.app.Activity

interface ILoginView {
    fun showLoginProgress()
    fun showLoginSuccess()
    fun hideLoginProgress()
    fun showLoginFailed(msg: String)
    fun getActivity():Activity?
}
