/*
 * Wraps the item_section layout, a LinearLayout root holding four TextView children, in public
 * fields. inflate creates the tree from R.layout.item_section and forwards the root to bind, which
 * finds badge, icon, preview and title in that order. The first ID with no matching view aborts
 * binding with an exception naming it.
 */
package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

public final class ItemSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView icon;

  @NonNull
  public final TextView preview;

  @NonNull
  public final TextView title;

  /**
   * Called only by bind once every child lookup has succeeded, so no field is ever null.
   */
  private ItemSectionBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull TextView icon, @NonNull TextView preview, @NonNull TextView title) {
    this.rootView = rootView;
    this.badge = badge;
    this.icon = icon;
    this.preview = preview;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching requires a non-null parent, because it is dereferenced when attachToParent is true;
   * parent may be null otherwise.
   */
  @NonNull
  public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added by hand instead of passing true, so root stays the inflated layout rather
    // than parent and bind searches the right tree.
    View root = inflater.inflate(R.layout.item_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // On any miss, control jumps past the return with id holding the searched ID; a missing
    // preview, for example, is reported as preview.
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.icon;
      TextView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The LinearLayout cast fails with ClassCastException if the root has any other type.
      return new ItemSectionBinding((LinearLayout) rootView, badge, icon, preview, title);
    }
    // Resolves the failed numeric id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
