/*
 * Binds TwilioFragment's view fields to views in an inflated layout, and clears them again later.
 * The constructor looks up each required view by id and casts it to the field's type. If a view is
 * missing or of the wrong type, it fails with the quoted field description. Only the disconnect
 * button also gets a click handler, a debounced listener that calls intentToExitCurrentMatch, and
 * its view is kept so unbind can detach that listener. unbind may run at most once; afterwards
 * every bound field of the fragment is null.
 */
package mvp.peekaboo.dev.view.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.twilio.video.VideoView;

import mvp.peekaboo.dev.R;

public class TwilioFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses its null state to detect a second call.
   */
  private TwilioFragment target;

  /**
   * Kept only so unbind can remove the listener set here, because the fragment's own field is
   * nulled before that happens.
   */
  private View fabDisconnectRoomView;

  @UiThread
  public TwilioFragment_ViewBinding(final TwilioFragment target, View source) {
    this.target = target;

    // Holds the one view that needs both a field and a click listener.
    View view;
    target.primaryVideoView = Utils.findRequiredViewAsType(source, R.id.primary_video_view, "field 'primaryVideoView'", VideoView.class);
    target.thumbnailVideoView = Utils.findRequiredViewAsType(source, R.id.thumbnail_video_view, "field 'thumbnailVideoView'", VideoView.class);
    target.mMatchConfirmationLayout = Utils.findRequiredViewAsType(source, R.id.match_confirmation_layout, "field 'mMatchConfirmationLayout'", ConstraintLayout.class);
    target.mMatchSearchLayout = Utils.findRequiredViewAsType(source, R.id.match_search, "field 'mMatchSearchLayout'", ConstraintLayout.class);
    target.mCallInProgressLayout = Utils.findRequiredViewAsType(source, R.id.call_in_progress_layout_prod, "field 'mCallInProgressLayout'", ConstraintLayout.class);
    target.fabReportUser = Utils.findRequiredViewAsType(source, R.id.fab_report_user_prod, "field 'fabReportUser'", FloatingActionButton.class);
    target.fabNextMatch = Utils.findRequiredViewAsType(source, R.id.fab_next_match_prod, "field 'fabNextMatch'", FloatingActionButton.class);
    // Looked up untyped first because the same view is both cast into a field and given a
    // listener; the message names both uses.
    view = Utils.findRequiredView(source, R.id.fab_disconnect_prod, "field 'fabDisconnectRoom' and method 'intentToExitCurrentMatch'");
    target.fabDisconnectRoom = Utils.castView(view, R.id.fab_disconnect_prod, "field 'fabDisconnectRoom'", FloatingActionButton.class);
    fabDisconnectRoomView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before it re-enables itself, so a
    // fast double tap gives one exit call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.intentToExitCurrentMatch();
      }
    });
    target.fabCancelMatchSearch = Utils.findRequiredViewAsType(source, R.id.cancel_fab2, "field 'fabCancelMatchSearch'", FloatingActionButton.class);
    target.buttonMessaging = Utils.findRequiredViewAsType(source, R.id.messaging_activity_btn, "field 'buttonMessaging'", Button.class);
    target.buttonMain = Utils.findRequiredViewAsType(source, R.id.main_activity_btn, "field 'buttonMain'", Button.class);
    target.buttonYesConfirmation = Utils.findRequiredViewAsType(source, R.id.yes_button, "field 'buttonYesConfirmation'", Button.class);
    target.buttonNoConfirmation = Utils.findRequiredViewAsType(source, R.id.no_button, "field 'buttonNoConfirmation'", Button.class);
    target.buttonAnswerLater = Utils.findRequiredViewAsType(source, R.id.btn_answer_later, "field 'buttonAnswerLater'", Button.class);
    target.buttonVideoCall = Utils.findRequiredViewAsType(source, R.id.video_match_button, "field 'buttonVideoCall'", Button.class);
    target.videoStatusTextView = Utils.findRequiredViewAsType(source, R.id.video_status_textview, "field 'videoStatusTextView'", TextView.class);
    target.countDownTextView = Utils.findRequiredViewAsType(source, R.id.tv_countdown, "field 'countDownTextView'", TextView.class);
    target.locationTextView = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'locationTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TwilioFragment target = this.target;
    // A second unbind throws here instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later unbind fails the check above.
    this.target = null;

    target.primaryVideoView = null;
    target.thumbnailVideoView = null;
    target.mMatchConfirmationLayout = null;
    target.mMatchSearchLayout = null;
    target.mCallInProgressLayout = null;
    target.fabReportUser = null;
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
    target.countDownTextView = null;
    target.locationTextView = null;

    // Removes the debounced listener so the button view no longer reaches the fragment through it.
    fabDisconnectRoomView.setOnClickListener(null);
    fabDisconnectRoomView = null;
  }
}
