/*
 * Stand-in for androidx.fragment (not served from any registry here) with only the called
 * members: getActivity(), set by FragmentManager while the fragment is added.
 */
package androidx.fragment.app;

public class Fragment {
    FragmentActivity mActivity;

    public final FragmentActivity getActivity() {
        return mActivity;
    }
}
