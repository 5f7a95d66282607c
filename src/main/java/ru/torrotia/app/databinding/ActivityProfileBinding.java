package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

/** Typed references to the views with IDs in the activity_profile layout. */
public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout avatarGrid;

  @NonNull
  public final TextView avatarPreview;

  @NonNull
  public final TextView back;

  @NonNull
  public final EditText bio;

  @NonNull
  public final TextView email;

  @NonNull
  public final EditText nickname;

  @NonNull
  public final EditText phone;

  @NonNull
  public final Button photoBtn;

  @NonNull
  public final Button photoClear;

  @NonNull
  public final Button saveBtn;

  @NonNull
  public final RadioButton themeAuto;

  @NonNull
  public final RadioButton themeDark;

  @NonNull
  public final RadioGroup themeGroup;

  @NonNull
  public final RadioButton themeLight;

  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout avatarGrid,
      @NonNull TextView avatarPreview, @NonNull TextView back, @NonNull EditText bio,
      @NonNull TextView email, @NonNull EditText nickname, @NonNull EditText phone,
      @NonNull Button photoBtn, @NonNull Button photoClear, @NonNull Button saveBtn,
      @NonNull RadioButton themeAuto, @NonNull RadioButton themeDark,
      @NonNull RadioGroup themeGroup, @NonNull RadioButton themeLight) {
    this.rootView = rootView;
    this.avatarGrid = avatarGrid;
    this.avatarPreview = avatarPreview;
    this.back = back;
    this.bio = bio;
    this.email = email;
    this.nickname = nickname;
    this.phone = phone;
    this.photoBtn = photoBtn;
    this.photoClear = photoClear;
    this.saveBtn = saveBtn;
    this.themeAuto = themeAuto;
    this.themeDark = themeDark;
    this.themeGroup = themeGroup;
    this.themeLight = themeLight;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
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

      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bio;
      EditText bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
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

      id = R.id.photoBtn;
      Button photoBtn = ViewBindings.findChildViewById(rootView, id);
      if (photoBtn == null) {
        break missingId;
      }

      id = R.id.photoClear;
      Button photoClear = ViewBindings.findChildViewById(rootView, id);
      if (photoClear == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      Button saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.themeAuto;
      RadioButton themeAuto = ViewBindings.findChildViewById(rootView, id);
      if (themeAuto == null) {
        break missingId;
      }

      id = R.id.themeDark;
      RadioButton themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.themeGroup;
      RadioGroup themeGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeGroup == null) {
        break missingId;
      }

      id = R.id.themeLight;
      RadioButton themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      return new ActivityProfileBinding((LinearLayout) rootView, avatarGrid, avatarPreview, back,
          bio, email, nickname, phone, photoBtn, photoClear, saveBtn, themeAuto, themeDark,
          themeGroup, themeLight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
