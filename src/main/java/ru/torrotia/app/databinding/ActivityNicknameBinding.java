package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

/** Typed references to the views with IDs in the activity_nickname layout. */
public final class ActivityNicknameBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout avatarGrid;

  @NonNull
  public final TextView avatarPreview;

  @NonNull
  public final Button continueBtn;

  @NonNull
  public final EditText nickname;

  @NonNull
  public final EditText phone;

  @NonNull
  public final TextView subtitle;

  private ActivityNicknameBinding(@NonNull ScrollView rootView, @NonNull LinearLayout avatarGrid,
      @NonNull TextView avatarPreview, @NonNull Button continueBtn, @NonNull EditText nickname,
      @NonNull EditText phone, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.avatarGrid = avatarGrid;
    this.avatarPreview = avatarPreview;
    this.continueBtn = continueBtn;
    this.nickname = nickname;
    this.phone = phone;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNicknameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNicknameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_nickname, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNicknameBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.avatarGrid;
      LinearLayout avatarGrid = ViewBindings.findChildViewById(rootView, id);
      if (avatarGrid == null) {
        break missingId;
      }

      id = R.id.avatarPreview;
      TextView avatarPreview = ViewBindings.findChildViewById(rootView, id);
      if (avatarPreview == null) {
        break missingId;
      }

      id = R.id.continueBtn;
      Button continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.nickname;
      EditText nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.phone;
      EditText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      return new ActivityNicknameBinding((ScrollView) rootView, avatarGrid, avatarPreview,
          continueBtn, nickname, phone, subtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
