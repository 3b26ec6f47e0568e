// Stand-in for loading-button-android's CircularProgressButton: a button that shows "…" and ignores taps while busy.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {
    private CharSequence idleText;
    private boolean busy;

    public CircularProgressButton(Context context) { super(context); }
    public CircularProgressButton(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Not View.startAnimation(Animation): shows that the button is busy. */
    public void startAnimation() {
        if (busy) return;
        busy = true;
        idleText = getText();
        setClickable(false);
        setText("…");
    }

    public void revertAnimation() {
        if (!busy) return;
        busy = false;
        setText(idleText);
        setClickable(true);
    }

    /** The stand-in holds no animation to free. */
    public void dispose() {
    }
}
