// Stand-in for the Mobby Cryopiggy SDK, whose service is not here.
package io.mobby.sdk;

import android.content.Context;

public class Cryopiggy {

	/** Does nothing. */
	public static void init(Context context) {
	}
}
