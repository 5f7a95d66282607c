/*
 * Wraps the item_message layout in typed fields so callers reach its views without repeated
 * lookups. Either inflate overload builds the tree from R.layout.item_message and hands its root
 * to bind, which resolves twenty-eight child IDs in a fixed order and fails fast on the first
 * absent one. bind can also be called directly on a tree inflated elsewhere. The object only holds
 * final references, so the views stay owned by whatever hierarchy the root sits in.
 */
package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

public final class ItemMessageBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind passes the same object for the public row
   * field, so the two always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionsLink;

  @NonNull
  public final LinearLayout attachAudio;

  @NonNull
  public final TextView attachFile;

  @NonNull
  public final ImageView attachImage;

  @NonNull
  public final TextView attachMore;

  @NonNull
  public final TextView audioLabel;

  @NonNull
  public final TextView audioPlay;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView body;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final LinearLayout eventBox;

  @NonNull
  public final FrameLayout mediaWrap;

  @NonNull
  public final LinearLayout ogCard;

  @NonNull
  public final TextView ogDesc;

  @NonNull
  public final ImageView ogImage;

  @NonNull
  public final TextView ogSite;

  @NonNull
  public final TextView ogTitle;

  @NonNull
  public final TextView pinMark;

  @NonNull
  public final TextView playIcon;

  @NonNull
  public final LinearLayout pollBox;

  @NonNull
  public final TextView reactLink;

  @NonNull
  public final LinearLayout reactions;

  @NonNull
  public final TextView replyLink;

  @NonNull
  public final LinearLayout replyPreview;

  @NonNull
  public final TextView replySender;

  @NonNull
  public final TextView replyText;

  /**
   * Not found by ID: bind assigns the root view itself here, so row and getRoot() return the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView senderName;

  @NonNull
  public final TextView time;

  /**
   * Private so instances come only from bind, which has already checked every argument for null
   * before the fields are set.
   */
  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView actionsLink,
      @NonNull LinearLayout attachAudio, @NonNull TextView attachFile,
      @NonNull ImageView attachImage, @NonNull TextView attachMore, @NonNull TextView audioLabel,
      @NonNull TextView audioPlay, @NonNull TextView avatar, @NonNull TextView body,
      @NonNull LinearLayout bubble, @NonNull LinearLayout eventBox,
      @NonNull FrameLayout mediaWrap, @NonNull LinearLayout ogCard, @NonNull TextView ogDesc,
      @NonNull ImageView ogImage, @NonNull TextView ogSite, @NonNull TextView ogTitle,
      @NonNull TextView pinMark, @NonNull TextView playIcon, @NonNull LinearLayout pollBox,
      @NonNull TextView reactLink, @NonNull LinearLayout reactions, @NonNull TextView replyLink,
      @NonNull LinearLayout replyPreview, @NonNull TextView replySender,
      @NonNull TextView replyText, @NonNull LinearLayout row, @NonNull TextView senderName,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.actionsLink = actionsLink;
    this.attachAudio = attachAudio;
    this.attachFile = attachFile;
    this.attachImage = attachImage;
    this.attachMore = attachMore;
    this.audioLabel = audioLabel;
    this.audioPlay = audioPlay;
    this.avatar = avatar;
    this.body = body;
    this.bubble = bubble;
    this.eventBox = eventBox;
    this.mediaWrap = mediaWrap;
    this.ogCard = ogCard;
    this.ogDesc = ogDesc;
    this.ogImage = ogImage;
    this.ogSite = ogSite;
    this.ogTitle = ogTitle;
    this.pinMark = pinMark;
    this.playIcon = playIcon;
    this.pollBox = pollBox;
    this.reactLink = reactLink;
    this.reactions = reactions;
    this.replyLink = replyLink;
    this.replyPreview = replyPreview;
    this.replySender = replySender;
    this.replyText = replyText;
    this.row = row;
    this.senderName = senderName;
    this.time = time;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout; bind's cast guarantees the root really is
   * one.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached anywhere and no parent is available to
   * build its layout params; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is dereferenced to add the
   * view; with false, parent may be null and only informs the inflater.
   */
  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view by hand keeps the returned view the inflated root; with
    // true the inflater would return parent instead, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if an ID is missing the exception is thrown while the view
    // is already a child of parent.
    return bind(root);
  }

  /**
   * Besides the NullPointerException for a missing ID, a view of another class under an expected
   * ID fails with ClassCastException at its assignment, as does a root that is not a LinearLayout.
   */
  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Each break skips the return and lands on the throw with id still holding the ID being
    // searched; for example, if body is absent, id equals R.id.body and the message names body,
    // not any later ID.
    missingId: {
      id = R.id.actionsLink;
      // findChildViewById searches the views under rootView. The fixed order of these checks
      // decides which ID is reported when several are missing.
      TextView actionsLink = ViewBindings.findChildViewById(rootView, id);
      if (actionsLink == null) {
        break missingId;
      }

      id = R.id.attachAudio;
      LinearLayout attachAudio = ViewBindings.findChildViewById(rootView, id);
      if (attachAudio == null) {
        break missingId;
      }

      id = R.id.attachFile;
      TextView attachFile = ViewBindings.findChildViewById(rootView, id);
      if (attachFile == null) {
        break missingId;
      }

      id = R.id.attachImage;
      ImageView attachImage = ViewBindings.findChildViewById(rootView, id);
      if (attachImage == null) {
        break missingId;
      }

      id = R.id.attachMore;
      TextView attachMore = ViewBindings.findChildViewById(rootView, id);
      if (attachMore == null) {
        break missingId;
      }

      id = R.id.audioLabel;
      TextView audioLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioLabel == null) {
        break missingId;
      }

      id = R.id.audioPlay;
      TextView audioPlay = ViewBindings.findChildViewById(rootView, id);
      if (audioPlay == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.eventBox;
      LinearLayout eventBox = ViewBindings.findChildViewById(rootView, id);
      if (eventBox == null) {
        break missingId;
      }

      id = R.id.mediaWrap;
      FrameLayout mediaWrap = ViewBindings.findChildViewById(rootView, id);
      if (mediaWrap == null) {
        break missingId;
      }

      id = R.id.ogCard;
      LinearLayout ogCard = ViewBindings.findChildViewById(rootView, id);
      if (ogCard == null) {
        break missingId;
      }

      id = R.id.ogDesc;
      TextView ogDesc = ViewBindings.findChildViewById(rootView, id);
      if (ogDesc == null) {
        break missingId;
      }

      id = R.id.ogImage;
      ImageView ogImage = ViewBindings.findChildViewById(rootView, id);
      if (ogImage == null) {
        break missingId;
      }

      id = R.id.ogSite;
      TextView ogSite = ViewBindings.findChildViewById(rootView, id);
      if (ogSite == null) {
        break missingId;
      }

      id = R.id.ogTitle;
      TextView ogTitle = ViewBindings.findChildViewById(rootView, id);
      if (ogTitle == null) {
        break missingId;
      }

      id = R.id.pinMark;
      TextView pinMark = ViewBindings.findChildViewById(rootView, id);
      if (pinMark == null) {
        break missingId;
      }

      id = R.id.playIcon;
      TextView playIcon = ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = R.id.pollBox;
      LinearLayout pollBox = ViewBindings.findChildViewById(rootView, id);
      if (pollBox == null) {
        break missingId;
      }

      id = R.id.reactLink;
      TextView reactLink = ViewBindings.findChildViewById(rootView, id);
      if (reactLink == null) {
        break missingId;
      }

      id = R.id.reactions;
      LinearLayout reactions = ViewBindings.findChildViewById(rootView, id);
      if (reactions == null) {
        break missingId;
      }

      id = R.id.replyLink;
      TextView replyLink = ViewBindings.findChildViewById(rootView, id);
      if (replyLink == null) {
        break missingId;
      }

      id = R.id.replyPreview;
      LinearLayout replyPreview = ViewBindings.findChildViewById(rootView, id);
      if (replyPreview == null) {
        break missingId;
      }

      id = R.id.replySender;
      TextView replySender = ViewBindings.findChildViewById(rootView, id);
      if (replySender == null) {
        break missingId;
      }

      id = R.id.replyText;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so row can never be missing. A root that is not
      // a LinearLayout fails here, before senderName and time are checked.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.senderName;
      TextView senderName = ViewBindings.findChildViewById(rootView, id);
      if (senderName == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, yielding the same object already passed
      // as row.
      return new ItemMessageBinding((LinearLayout) rootView, actionsLink, attachAudio, attachFile,
          attachImage, attachMore, audioLabel, audioPlay, avatar, body, bubble, eventBox, mediaWrap,
          ogCard, ogDesc, ogImage, ogSite, ogTitle, pinMark, playIcon, pollBox, reactLink, reactions,
          replyLink, replyPreview, replySender, replyText, row, senderName, time);
    }
    // Reached only through a break; getResourceName turns the numeric id back into its resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned in this case, so a caller never holds one with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
