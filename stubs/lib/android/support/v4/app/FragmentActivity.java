// Stand-in for the support library's FragmentActivity, which the New Relic agent's GestureObserver
// names (a Jetifier build step would rename it to AndroidX; the app's activities are AndroidX ones).
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
