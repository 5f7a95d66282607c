/*
 * Binds the catalog screen layout to four typed view fields. inflate builds the layout without
 * letting the inflater attach it, adds it to the parent if asked, then calls bind. bind looks up
 * each child by id inside a labelled block and breaks out on the first null, leaving id set to the
 * missing view's id for the exception message.
 */
package ru.torrotia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.torrotia.app.R;

public final class ActivityCatalogBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView back;

  public final TextView empty;

  public final LinearLayout list;

  public final EditText search;

  private ActivityCatalogBinding(LinearLayout rootView, TextView back,
      TextView empty, LinearLayout list, EditText search) {
    this.rootView = rootView;
    this.back = back;
    this.empty = empty;
    this.list = list;
    this.search = search;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCatalogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityCatalogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root itself, so bind gets the same view whether or not it
    // is attached below.
    View root = inflater.inflate(R.layout.activity_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCatalogBinding bind(View rootView) {
    // Пропуск проверки отсутствующих ID для 'rootView', потому что это не представление с ID.
    int id;
    missingId: {
      // The order of lookups decides which id is reported when several views are missing. Only the
      // first absent one in this sequence is named.
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // Requires the catalog layout root to be a LinearLayout, or the cast throws
      // ClassCastException.
      return new ActivityCatalogBinding((LinearLayout) rootView, back, empty, list, search);
    }
    // Runs only after a break, with id naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
