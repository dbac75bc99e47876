// Stand-in for the AIR runtime's app activity: the activity that AIR starts for the app and that
// a context's getActivity() returns. The runtime draws the app's own screens; this shows nothing.
package com.adobe.air;

import android.app.Activity;

public class AppEntry extends Activity
{
}
