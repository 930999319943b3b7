/*
 * Looks up the list and the tab bar of the selection layout. With nothing to bind, every override
 * is empty, and hasPendingBindings is always false.
 */
package com.elvalia.imagespirallib.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.elvalia.imagespirallib.R;
import com.google.android.material.tabs.TabLayout;

/** Binding of R.layout.layout_selection (written by hand: data binding's compiler can't run here); no variables. */
public class SelectionLayoutBinding extends ViewDataBinding {

    public final RecyclerView spiralRecyclerView;
    public final TabLayout spiralCategoriesTabLayout;

    public SelectionLayoutBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // findViewById gives null for an id the inflated layout lacks.
        spiralRecyclerView = root.findViewById(R.id.spiralRecyclerView);
        spiralCategoriesTabLayout = root.findViewById(R.id.spiralCategoriesTabLayout);
        setRootTag(root);
    }

    @Override protected void executeBindings() {}

    @Override public void invalidateAll() {}

    @Override public boolean hasPendingBindings() {
        // Nothing is ever pending, since no variable or field exists.
        return false;
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
