/*
 * Debounced click handler that passes each accepted click to the assigned fragment's next-match
 * method.
 */
package mvp.peekaboo.dev.view.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class NextMatchClickListener extends DebouncingOnClickListener {
    TwilioFragment fragment;
    @Override
    public void doClick(View v) {
        fragment.intentToNextMatch();
    }
}
