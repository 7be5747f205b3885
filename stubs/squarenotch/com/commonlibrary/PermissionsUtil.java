// Stand-in for the maker's own PermissionsUtil library (not served): runtime permissions through the platform API.
package squarenotch.com.commonlibrary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public class PermissionsUtil {

	public static final int REQUEST_CODE = 1001;

	/**
	 * True when the permission is held (always below API 23). Otherwise shows the rationale where
	 * the platform says to, asks for the permission and returns false; the answer comes to the
	 * activity's onRequestPermissionsResult.
	 */
	public static boolean GetPermission(Activity activity, String permission, String rationale) {
		if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		if (activity.shouldShowRequestPermissionRationale(permission))
			Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
		activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
		return false;
	}

	/**
	 * Whether the request made by GetPermission was granted. With toastOnRefusal the user is told
	 * when it was refused.
	 */
	public static boolean HandlePermissionRequestResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, boolean toastOnRefusal) {
		boolean granted = requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (!granted && toastOnRefusal)
			Toast.makeText(activity, "Permission denied", Toast.LENGTH_SHORT).show();
		return granted;
	}
}
