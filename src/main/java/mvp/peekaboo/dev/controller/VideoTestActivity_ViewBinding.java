/*
 * Binds the views of VideoTestActivity's layout to the activity's fields and clears them again,
 * following ButterKnife's Unbinder contract. The one-argument constructor searches from the
 * activity's window decor view, and the two-argument one looks up each required view by id and
 * casts it to the field's type. unbind may be called only once, after which the bound fields are
 * all null.
 */
package mvp.peekaboo.dev.controller;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.twilio.video.VideoView;

import mvp.peekaboo.dev.R;

public class VideoTestActivity_ViewBinding implements Unbinder {
  private VideoTestActivity target;

  @UiThread
  public VideoTestActivity_ViewBinding(VideoTestActivity target) {
    // Uses the window's decor view as the search root, so ids anywhere in the activity's content
    // can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoTestActivity_ViewBinding(VideoTestActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is absent or the view has another type, with the
    // quoted field description in the message, so a layout change that removes or retypes one of
    // these views fails at bind time.
    target.primaryVideoView = Utils.findRequiredViewAsType(source, R.id.primary_video_view, "field 'primaryVideoView'", VideoView.class);
    target.thumbnailVideoView = Utils.findRequiredViewAsType(source, R.id.thumbnail_video_view, "field 'thumbnailVideoView'", VideoView.class);
    target.moreActionsLayout = Utils.findRequiredViewAsType(source, R.id.more_option_linear_layout, "field 'moreActionsLayout'", LinearLayout.class);
    target.mMatchConfirmationLayout = Utils.findRequiredViewAsType(source, R.id.match_confirmation_layout, "field 'mMatchConfirmationLayout'", ConstraintLayout.class);
    target.mMatchSearchLayout = Utils.findRequiredViewAsType(source, R.id.match_search, "field 'mMatchSearchLayout'", ConstraintLayout.class);
    target.mCallInProgressLayout = Utils.findRequiredViewAsType(source, R.id.call_in_progress_layout, "field 'mCallInProgressLayout'", ConstraintLayout.class);
    target.connectActionFab = Utils.findRequiredViewAsType(source, R.id.connect_action_fab, "field 'connectActionFab'", FloatingActionButton.class);
    target.switchCameraActionFab = Utils.findRequiredViewAsType(source, R.id.switch_camera_action_fab, "field 'switchCameraActionFab'", FloatingActionButton.class);
    // Several ids, such as fab_videoOff2 and fab_mute2, differ from the field names; renaming an
    // id in the layout means changing the matching line here.
    target.localVideoActionFab = Utils.findRequiredViewAsType(source, R.id.fab_videoOff2, "field 'localVideoActionFab'", FloatingActionButton.class);
    target.muteActionFab = Utils.findRequiredViewAsType(source, R.id.fab_mute2, "field 'muteActionFab'", FloatingActionButton.class);
    target.fabNextMatch = Utils.findRequiredViewAsType(source, R.id.fab_next_match2, "field 'fabNextMatch'", FloatingActionButton.class);
    target.fabDisconnectRoom = Utils.findRequiredViewAsType(source, R.id.fab_disconnect2, "field 'fabDisconnectRoom'", FloatingActionButton.class);
    target.fabCancelMatchSearch = Utils.findRequiredViewAsType(source, R.id.cancel_fab2, "field 'fabCancelMatchSearch'", FloatingActionButton.class);
    target.buttonMessaging = Utils.findRequiredViewAsType(source, R.id.messaging_activity_btn, "field 'buttonMessaging'", Button.class);
    target.buttonMain = Utils.findRequiredViewAsType(source, R.id.main_activity_btn, "field 'buttonMain'", Button.class);
    target.buttonYesConfirmation = Utils.findRequiredViewAsType(source, R.id.yes_button, "field 'buttonYesConfirmation'", Button.class);
    target.buttonNoConfirmation = Utils.findRequiredViewAsType(source, R.id.no_button, "field 'buttonNoConfirmation'", Button.class);
    target.buttonAnswerLater = Utils.findRequiredViewAsType(source, R.id.btn_answer_later, "field 'buttonAnswerLater'", Button.class);
    target.buttonVideoCall = Utils.findRequiredViewAsType(source, R.id.video_match_button, "field 'buttonVideoCall'", Button.class);
    target.videoStatusTextView = Utils.findRequiredViewAsType(source, R.id.video_status_textview, "field 'videoStatusTextView'", TextView.class);
  }

  /**
   * Nulls its own target first and throws on a second call, so a repeated unbind is caught rather
   * than silently ignored.
   */
  @Override
  @CallSuper
  public void unbind() {
    VideoTestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Resets every field assigned in the constructor, so the activity no longer holds its views
    // after unbinding; a field added to the constructor needs a matching line here.
    target.primaryVideoView = null;
    target.thumbnailVideoView = null;
    target.moreActionsLayout = null;
    target.mMatchConfirmationLayout = null;
    target.mMatchSearchLayout = null;
    target.mCallInProgressLayout = null;
    target.connectActionFab = null;
    target.switchCameraActionFab = null;
    target.localVideoActionFab = null;
    target.muteActionFab = null;
    target.fabNextMatch = null;
    target.fabDisconnectRoom = null;
    target.fabCancelMatchSearch = null;
    target.buttonMessaging = null;
    target.buttonMain = null;
    target.buttonYesConfirmation = null;
    target.buttonNoConfirmation = null;
    target.buttonAnswerLater = null;
    target.buttonVideoCall = null;
    target.videoStatusTextView = null;
  }
}
