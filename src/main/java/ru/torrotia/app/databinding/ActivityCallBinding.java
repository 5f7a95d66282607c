/*
 * Binds the call screen layout to typed view fields. inflate builds the layout, adds it to the
 * parent only when asked, and hands the root to bind. bind looks up each required child by id in a
 * fixed order inside a labelled block. The first lookup that returns null breaks out with id still
 * holding that view's id, which becomes the exception message. Only when all nine views are found
 * is the constructor reached, so every public field of a built binding is non-null.
 */
package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.webrtc.SurfaceViewRenderer;

import ru.torrotia.app.R;

public final class ActivityCallBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final Button acceptBtn;

  public final Button camBtn;

  public final Button hangupBtn;

  public final SurfaceViewRenderer localView;

  public final Button micBtn;

  public final SurfaceViewRenderer remoteView;

  public final TextView state;

  public final Button switchCamBtn;

  public final TextView who;

  /**
   * Private, so instances come only from bind, which passes only non-null views.
   */
  private ActivityCallBinding(FrameLayout rootView, Button acceptBtn,
      Button camBtn, Button hangupBtn, SurfaceViewRenderer localView,
      Button micBtn, SurfaceViewRenderer remoteView, TextView state,
      Button switchCamBtn, TextView who) {
    this.rootView = rootView;
    this.acceptBtn = acceptBtn;
    this.camBtn = camBtn;
    this.hangupBtn = hangupBtn;
    this.localView = localView;
    this.micBtn = micBtn;
    this.remoteView = remoteView;
    this.state = state;
    this.switchCamBtn = switchCamBtn;
    this.who = who;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityCallBinding inflate(LayoutInflater inflater) {
    // With a null parent and attachToParent false, the inflated root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  public static ActivityCallBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root itself rather than
    // the parent. Attaching is done separately below, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      // The parent must be non-null when attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCallBinding bind(View rootView) {
    // Пропуск проверки отсутствующих ID для 'rootView', потому что это не представление с ID.
    int id;
    missingId: {
      // id is reassigned before each lookup so that after a break it names the missing view. For
      // example, if camBtn is absent, id equals R.id.camBtn when control reaches the throw.
      id = R.id.acceptBtn;
      Button acceptBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtn == null) {
        break missingId;
      }

      id = R.id.camBtn;
      Button camBtn = ViewBindings.findChildViewById(rootView, id);
      if (camBtn == null) {
        break missingId;
      }

      id = R.id.hangupBtn;
      Button hangupBtn = ViewBindings.findChildViewById(rootView, id);
      if (hangupBtn == null) {
        break missingId;
      }

      id = R.id.localView;
      SurfaceViewRenderer localView = ViewBindings.findChildViewById(rootView, id);
      if (localView == null) {
        break missingId;
      }

      id = R.id.micBtn;
      Button micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.remoteView;
      SurfaceViewRenderer remoteView = ViewBindings.findChildViewById(rootView, id);
      if (remoteView == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.switchCamBtn;
      Button switchCamBtn = ViewBindings.findChildViewById(rootView, id);
      if (switchCamBtn == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // The cast assumes the root of the call layout is a FrameLayout. Any other root type fails
      // here with ClassCastException rather than the missing-view error.
      return new ActivityCallBinding((FrameLayout) rootView, acceptBtn, camBtn, hangupBtn,
          localView, micBtn, remoteView, state, switchCamBtn, who);
    }
    // Reached only through a break. The numeric id is turned into its resource name so the message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
