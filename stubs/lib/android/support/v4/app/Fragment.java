// Stand-in for the support library's Fragment, which the New Relic agent's GestureObserver names
// (a Jetifier build step would rename it to AndroidX; the app's fragments are AndroidX ones).
package android.support.v4.app;

public class Fragment {
}
