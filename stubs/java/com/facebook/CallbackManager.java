// Stand-in for the Facebook SDK's CallbackManager: no Facebook activity is started here, so it claims no result.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result belonged to a Facebook activity; the stand-in starts none. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
            };
        }
    }
}
