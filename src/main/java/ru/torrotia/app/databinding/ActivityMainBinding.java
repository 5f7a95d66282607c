/*
 * Holds the seven ID'd views of activity_main, which bind finds beneath a LinearLayout root;
 * inflate creates the layout and then calls bind. bind stops at the first absent ID and throws
 * with its resource name instead of returning a partial binding.
 */
package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

/** Typed references to the views with IDs in the activity_main layout. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView connState;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView menuBtn;

  @NonNull
  public final TextView readinessBanner;

  @NonNull
  public final EditText search;

  /**
   * Typed as the androidx SwipeRefreshLayout; a layout using another class under this ID fails the
   * cast in bind.
   */
  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TextView updateBanner;

  /**
   * Private; bind is the only path that creates it, and only after every lookup succeeded.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView connState,
      @NonNull RecyclerView list, @NonNull TextView menuBtn, @NonNull TextView readinessBanner,
      @NonNull EditText search, @NonNull SwipeRefreshLayout swipe, @NonNull TextView updateBanner) {
    this.rootView = rootView;
    this.connState = connState;
    this.list = list;
    this.menuBtn = menuBtn;
    this.readinessBanner = readinessBanner;
    this.search = search;
    this.swipe = swipe;
    this.updateBanner = updateBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for no parent and no attach; the root's layout_ attributes are then dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent still lets the inflater build LayoutParams for the root even though
    // attachToRoot is false.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null here; null with attachToParent set throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first ID checked; lookups run in alphabetical ID order.
      id = R.id.connState;
      TextView connState = ViewBindings.findChildViewById(rootView, id);
      if (connState == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.menuBtn;
      TextView menuBtn = ViewBindings.findChildViewById(rootView, id);
      if (menuBtn == null) {
        break missingId;
      }

      id = R.id.readinessBanner;
      TextView readinessBanner = ViewBindings.findChildViewById(rootView, id);
      if (readinessBanner == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      TextView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      // The root's type is checked only here, after all seven lookups.
      return new ActivityMainBinding((LinearLayout) rootView, connState, list, menuBtn,
          readinessBanner, search, swipe, updateBanner);
    }
    // Reached only by a break, with id naming the first absent view, for example
    // package:id/updateBanner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
