/*
 * Each setter stores its value and calls invalidateAll, which marks the binding dirty and asks for
 * a rebind. executeBindings then derives both outputs from the two values together: the seek bar
 * visibility from the selection event, and the button text from the save action. Variables can
 * only be set through the typed setters, since setVariable takes none. No field is observed.
 */
package com.elvalia.imagespirallib.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.elvalia.imagespirallib.R;
import com.elvalia.imagespirallib.SpiralAction;
import com.elvalia.imagespirallib.selection.EditableMode;
import com.elvalia.imagespirallib.selection.ImageSpiralSelectionView;
import com.elvalia.imagespirallib.selection.ItemViewState;
import com.elvalia.imagespirallib.spiralview.ImageSpiralView;
import com.elvalia.imagespirallib.state.SelectedItemChangedEvent;
import java.util.List;

/**
 * Binding of R.layout.fragment_spiral (written by hand: data binding's compiler can't run here). The colour seek
 * bar shows only for a colour-editable selected shape; the save button tells when the picture was saved.
 */
public class ImageSpiralBinding extends ViewDataBinding {

    public final ImageSpiralView spiralView;
    public final ImageSpiralSelectionView selectionView;
    public final SeekBar seekBarColorEditing;
    public final Button saveButton;
    public final Button closeButton;

    private SpiralAction spiralAction;
    private SelectedItemChangedEvent selectedItemChangedEvent;
    private boolean dirty;

    public ImageSpiralBinding(DataBindingComponent component, View root) {
        // Zero observed fields, matching onFieldChange, which ignores every change.
        super(component, root, 0);
        spiralView = root.findViewById(R.id.spiralView);
        selectionView = root.findViewById(R.id.selectionView);
        seekBarColorEditing = root.findViewById(R.id.seekBarColorEditing);
        saveButton = root.findViewById(R.id.saveButton);
        closeButton = root.findViewById(R.id.closeButton);
        setRootTag(root);
        // The first rebind hides the seek bar and shows the save label.
        invalidateAll();
    }

    public SpiralAction getSpiralAction() {
        return spiralAction;
    }

    public void setSpiralAction(SpiralAction spiralAction) {
        this.spiralAction = spiralAction;
        // There are only two values, so any change rebinds everything.
        invalidateAll();
    }

    public SelectedItemChangedEvent getSelectedItemChangedEvent() {
        return selectedItemChangedEvent;
    }

    public void setSelectedItemChangedEvent(SelectedItemChangedEvent selectedItemChangedEvent) {
        this.selectedItemChangedEvent = selectedItemChangedEvent;
        invalidateAll();
    }

    @Override protected void executeBindings() {
        // Cleared first so that hasPendingBindings reports false once this has run.
        dirty = false;
        boolean colorEditable = false;
        SelectedItemChangedEvent event = selectedItemChangedEvent;
        if (event != null && event.getSpiralData() != null) {
            List<ItemViewState> items = event.getSpiralData().getItems();
            // -1 or an index past the list hides the bar; index 2 in a three-item list shows it
            // only when that item's mode is EDIT_COLOR.
            colorEditable = event.getIndex() >= 0 && event.getIndex() < items.size()
                    && items.get(event.getIndex()).getShapeDataModel().getEditMode() == EditableMode.EDIT_COLOR;
        }
        seekBarColorEditing.setVisibility(colorEditable ? View.VISIBLE : View.GONE);
        // No save yet (null) or a failed one shows the save label.
        saveButton.setText(spiralAction != null && spiralAction.isSaved() ? R.string.spiral_saved : R.string.spiral_save);
    }

    @Override public void invalidateAll() {
        dirty = true;
        // requestRebind schedules executeBindings for later rather than running it now.
        requestRebind();
    }

    @Override public boolean hasPendingBindings() {
        return dirty;
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * No variable is set by id; use the typed setters.
     */
    @Override public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
