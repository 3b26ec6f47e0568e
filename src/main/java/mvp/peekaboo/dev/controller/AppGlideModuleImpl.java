package mvp.peekaboo.dev.controller;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module, from which Glide generates GlideApp, GlideRequests and GlideRequest.
 */
@GlideModule
public final class AppGlideModuleImpl extends AppGlideModule {
}
