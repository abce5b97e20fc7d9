// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), written from the app's calls:
// asks Android for the permissions not yet granted, through a headless fragment, and emits
// one Permission per name, in the order asked.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * This holds only the name and whether it was granted; RxPermissions' Permission also carries
 * shouldShowRequestPermissionRationale.
 */
class Permission(val name: String, val granted: Boolean)

class RxPermissions(private val activity: FragmentActivity) {

    private val fragment = activity.supportFragmentManager.findFragmentByTag(TAG) as? PermissionsFragment
        ?: PermissionsFragment().also { activity.supportFragmentManager.beginTransaction().add(it, TAG).commitNow() }

    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.defer {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        val answers = if (missing.isEmpty()) Single.never() else fragment.ask(missing.toTypedArray())
        Observable.concat(permissions.map { name ->
            if (name in missing) answers.map { Permission(name, it[name] == true) }.toObservable()
            else Observable.just(Permission(name, true))
        })
    }

    class PermissionsFragment : Fragment() {
        private var pending = SingleSubject.create<Map<String, Boolean>>()
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            pending.onSuccess(it)
        }

        fun ask(permissions: Array<String>): Single<Map<String, Boolean>> {
            val answer = SingleSubject.create<Map<String, Boolean>>().also { pending = it }
            requireActivity().runOnUiThread { launcher.launch(permissions) }
            return answer
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}
