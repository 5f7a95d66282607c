/*
 * Looks up each required view of activity_chat once by ID and keeps it in a public final field, so
 * callers avoid repeated lookups and casts. inflate inflates the layout without attaching it, adds
 * it to the parent only on request, and passes the root to bind. bind checks every lookup in field
 * order. It then either builds the binding through the private constructor or throws, naming the
 * first ID it could not find. getRoot returns the LinearLayout root under which all these views
 * were found.
 */
package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

/** Typed references to the views with IDs in the activity_chat layout. */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the given root; a root of another ViewGroup class
   * throws ClassCastException, but only after every child lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field here, this is never null: the constructor is reached only after bind
   * has found the view.
   */
  @NonNull
  public final TextView attach;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView callAudio;

  @NonNull
  public final TextView callVideo;

  @NonNull
  public final LinearLayout composerBar;

  @NonNull
  public final TextView emoji;

  /**
   * Only the reference is held; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView emojiGrid;

  @NonNull
  public final LinearLayout emojiPanel;

  @NonNull
  public final LinearLayout emojiTabs;

  @NonNull
  public final EditText input;

  /**
   * Held as a RecyclerView, while the list field of the members binding is a LinearLayout under
   * the same ID name.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView menu;

  @NonNull
  public final TextView mic;

  @NonNull
  public final TextView peerName;

  @NonNull
  public final TextView peerStatus;

  @NonNull
  public final TextView pinMark;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout recBar;

  @NonNull
  public final TextView recCancel;

  @NonNull
  public final TextView recHint;

  @NonNull
  public final TextView recSend;

  @NonNull
  public final TextView recTime;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final TextView replyBarText;

  @NonNull
  public final TextView replyCancel;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final TextView searchBtn;

  @NonNull
  public final TextView searchClose;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView send;

  @NonNull
  public final TextView typing;

  @NonNull
  public final LinearLayout uploadBar;

  @NonNull
  public final TextView uploadText;

  /**
   * Last field in alphabetical ID order, the same order the constructor and bind use.
   */
  @NonNull
  public final TextView why;

  /**
   * Private, so instances come only from bind and the non-null guarantee of the fields holds.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull TextView attach,
      @NonNull TextView back, @NonNull TextView callAudio, @NonNull TextView callVideo,
      @NonNull LinearLayout composerBar, @NonNull TextView emoji, @NonNull RecyclerView emojiGrid,
      @NonNull LinearLayout emojiPanel, @NonNull LinearLayout emojiTabs, @NonNull EditText input,
      @NonNull RecyclerView list, @NonNull TextView menu, @NonNull TextView mic,
      @NonNull TextView peerName, @NonNull TextView peerStatus, @NonNull TextView pinMark,
      @NonNull ProgressBar progress, @NonNull LinearLayout recBar, @NonNull TextView recCancel,
      @NonNull TextView recHint, @NonNull TextView recSend, @NonNull TextView recTime,
      @NonNull LinearLayout replyBar, @NonNull TextView replyBarText, @NonNull TextView replyCancel,
      @NonNull LinearLayout searchBar, @NonNull TextView searchBtn, @NonNull TextView searchClose,
      @NonNull EditText searchInput, @NonNull TextView send, @NonNull TextView typing,
      @NonNull LinearLayout uploadBar, @NonNull TextView uploadText, @NonNull TextView why) {
    // Adding a view means adding a field, a constructor parameter, an assignment here, a lookup in
    // bind and an argument in its constructor call, all kept in the same order.
    this.rootView = rootView;
    this.attach = attach;
    this.back = back;
    this.callAudio = callAudio;
    this.callVideo = callVideo;
    this.composerBar = composerBar;
    this.emoji = emoji;
    this.emojiGrid = emojiGrid;
    this.emojiPanel = emojiPanel;
    this.emojiTabs = emojiTabs;
    this.input = input;
    this.list = list;
    this.menu = menu;
    this.mic = mic;
    this.peerName = peerName;
    this.peerStatus = peerStatus;
    this.pinMark = pinMark;
    this.progress = progress;
    this.recBar = recBar;
    this.recCancel = recCancel;
    this.recHint = recHint;
    this.recSend = recSend;
    this.recTime = recTime;
    this.replyBar = replyBar;
    this.replyBarText = replyBarText;
    this.replyCancel = replyCancel;
    this.searchBar = searchBar;
    this.searchBtn = searchBtn;
    this.searchClose = searchClose;
    this.searchInput = searchInput;
    this.send = send;
    this.typing = typing;
    this.uploadBar = uploadBar;
    this.uploadText = uploadText;
    this.why = why;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view passed to bind, which for inflate is the inflated layout's root.
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build LayoutParams, so layout_ attributes on the
    // layout's root are ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so inflate returns the layout root rather than
    // the parent, and bind receives that root.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this throws NullPointerException.
      parent.addView(root);
    }
    // If the inflated layout lacks a required ID, bind throws after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the view that was not found.
    int id;
    // A break from this labeled block skips the return and falls through to the throw below.
    missingId: {
      id = R.id.attach;
      // findChildViewById searches the root's descendants but not the root itself; with duplicate
      // IDs, only the first match found is kept.
      TextView attach = ViewBindings.findChildViewById(rootView, id);
      if (attach == null) {
        break missingId;
      }

      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.callAudio;
      TextView callAudio = ViewBindings.findChildViewById(rootView, id);
      if (callAudio == null) {
        break missingId;
      }

      id = R.id.callVideo;
      TextView callVideo = ViewBindings.findChildViewById(rootView, id);
      if (callVideo == null) {
        break missingId;
      }

      id = R.id.composerBar;
      LinearLayout composerBar = ViewBindings.findChildViewById(rootView, id);
      if (composerBar == null) {
        break missingId;
      }

      id = R.id.emoji;
      TextView emoji = ViewBindings.findChildViewById(rootView, id);
      if (emoji == null) {
        break missingId;
      }

      id = R.id.emojiGrid;
      RecyclerView emojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (emojiGrid == null) {
        break missingId;
      }

      id = R.id.emojiPanel;
      LinearLayout emojiPanel = ViewBindings.findChildViewById(rootView, id);
      if (emojiPanel == null) {
        break missingId;
      }

      id = R.id.emojiTabs;
      LinearLayout emojiTabs = ViewBindings.findChildViewById(rootView, id);
      if (emojiTabs == null) {
        break missingId;
      }

      id = R.id.input;
      // Lookups ignore visibility, so a hidden or gone view still passes the check.
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.menu;
      TextView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.mic;
      TextView mic = ViewBindings.findChildViewById(rootView, id);
      if (mic == null) {
        break missingId;
      }

      id = R.id.peerName;
      TextView peerName = ViewBindings.findChildViewById(rootView, id);
      if (peerName == null) {
        break missingId;
      }

      id = R.id.peerStatus;
      TextView peerStatus = ViewBindings.findChildViewById(rootView, id);
      if (peerStatus == null) {
        break missingId;
      }

      id = R.id.pinMark;
      TextView pinMark = ViewBindings.findChildViewById(rootView, id);
      if (pinMark == null) {
        break missingId;
      }

      id = R.id.progress;
      // The view found under this ID must be a ProgressBar or a subclass, or this assignment fails
      // with ClassCastException.
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recBar;
      LinearLayout recBar = ViewBindings.findChildViewById(rootView, id);
      if (recBar == null) {
        break missingId;
      }

      id = R.id.recCancel;
      TextView recCancel = ViewBindings.findChildViewById(rootView, id);
      if (recCancel == null) {
        break missingId;
      }

      id = R.id.recHint;
      TextView recHint = ViewBindings.findChildViewById(rootView, id);
      if (recHint == null) {
        break missingId;
      }

      id = R.id.recSend;
      TextView recSend = ViewBindings.findChildViewById(rootView, id);
      if (recSend == null) {
        break missingId;
      }

      id = R.id.recTime;
      TextView recTime = ViewBindings.findChildViewById(rootView, id);
      if (recTime == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.replyBarText;
      TextView replyBarText = ViewBindings.findChildViewById(rootView, id);
      if (replyBarText == null) {
        break missingId;
      }

      id = R.id.replyCancel;
      TextView replyCancel = ViewBindings.findChildViewById(rootView, id);
      if (replyCancel == null) {
        break missingId;
      }

      id = R.id.searchBar;
      // While an earlier lookup fails, later IDs such as this one are never checked, so fixing one
      // absent view can surface the next.
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchBtn;
      TextView searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.searchClose;
      TextView searchClose = ViewBindings.findChildViewById(rootView, id);
      if (searchClose == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.send;
      TextView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.typing;
      TextView typing = ViewBindings.findChildViewById(rootView, id);
      if (typing == null) {
        break missingId;
      }

      id = R.id.uploadBar;
      LinearLayout uploadBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadBar == null) {
        break missingId;
      }

      id = R.id.uploadText;
      TextView uploadText = ViewBindings.findChildViewById(rootView, id);
      if (uploadText == null) {
        break missingId;
      }

      id = R.id.why;
      // Passing this last check means all 34 child views were found.
      TextView why = ViewBindings.findChildViewById(rootView, id);
      if (why == null) {
        break missingId;
      }

      // This cast is the only check on the root's own type.
      return new ActivityChatBinding((LinearLayout) rootView, attach, back, callAudio, callVideo,
          composerBar, emoji, emojiGrid, emojiPanel, emojiTabs, input, list, menu, mic, peerName,
          peerStatus, pinMark, progress, recBar, recCancel, recHint, recSend, recTime, replyBar,
          replyBarText, replyCancel, searchBar, searchBtn, searchClose, searchInput, send, typing,
          uploadBar, uploadText, why);
    }
    // getResourceName gives the full name in the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    // An absent view surfaces as a NullPointerException with this message rather than as a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
