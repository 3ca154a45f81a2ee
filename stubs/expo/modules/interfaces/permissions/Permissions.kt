// Stand-in for the runtime's permissions service, with no dialog: the Context's grant is the answer.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import expo.modules.interfaces.permissions.PermissionsStatus.DENIED
import expo.modules.interfaces.permissions.PermissionsStatus.GRANTED

/**
 * Lacks UNDETERMINED, which Expo's PermissionsStatus has.
 */
enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

interface Permissions {
    fun hasGrantedPermissions(vararg permissions: String): Boolean

    fun askForPermissions(listener: (Map<String, PermissionsResponse>) -> Unit, vararg permissions: String)
}

class ContextPermissions(private val context: Context) : Permissions {
    override fun hasGrantedPermissions(vararg permissions: String) =
        permissions.all { context.checkSelfPermission(it) == PERMISSION_GRANTED }

    override fun askForPermissions(
        listener: (Map<String, PermissionsResponse>) -> Unit,
        vararg permissions: String
    ) = listener(permissions.associateWith {
        PermissionsResponse(if (hasGrantedPermissions(it)) GRANTED else DENIED)
    })
}
