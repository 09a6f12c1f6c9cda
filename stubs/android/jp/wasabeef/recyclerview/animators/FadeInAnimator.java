// Stand-in for recyclerview-animators' FadeInAnimator: the served 4.x is built for androidx and
// does not fit the support RecyclerView, so this hands on to recyclerview-v7's DefaultItemAnimator.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class FadeInAnimator extends DefaultItemAnimator {
}
