/*
 * A data-binding class for a layout that has no variables, exposing only the ad container view.
 * Each binding hook is a no-op or returns false, so nothing is ever bound or marked pending.
 */
package net.app.stickerkeyboardlib.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import net.app.stickerkeyboardlib.R;

/** Binding of fragment_native_ad (written by hand): its root is the container where the native ad goes. */
public class FragmentNativeAdBinding extends ViewDataBinding {
    public final FrameLayout nativeAdContainer;

    public FragmentNativeAdBinding(DataBindingComponent component, View root) {
        // The last argument, 0, is the number of observed local fields, which is why onFieldChange
        // never has anything to handle.
        super(component, root, 0);
        nativeAdContainer = root.findViewById(R.id.native_ad_container);
        // Tagging the root lets the data-binding library return this binding when it is later
        // asked for the root's binding.
        setRootTag(root);
    }

    @Override protected void executeBindings() {}

    @Override public void invalidateAll() {}

    @Override public boolean hasPendingBindings() { return false; }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }

    /**
     * Returning false tells callers that no variable id is accepted.
     */
    @Override public boolean setVariable(int variableId, Object value) { return false; }
}
