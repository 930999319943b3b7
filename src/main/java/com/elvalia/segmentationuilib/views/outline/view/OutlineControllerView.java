/*
 * A frame-layout widget that inflates its layout through data binding and keeps five callbacks
 * that callers assign. It forwards a list of outline view data to the outline view inside that
 * layout. The binding and the three plain containers are built once in the constructor and never
 * replaced. Each callback is only stored and read back through its accessors, so its value is null
 * until a caller sets it.
 */
package com.elvalia.segmentationuilib.views.outline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import lib.segmentation.ui.Layouts;
import lib.segmentation.ui.databinding.ViewOutlineControllerBinding;
import lib.segmentation.ui.views.outline.model.OutlineViewData;

public final class OutlineControllerView extends FrameLayout {

    public final ViewOutlineControllerBinding binding;
    public final FrameLayout firstContainer;
    public final FrameLayout secondContainer;
    public final FrameLayout thirdContainer;

    public Function0<Unit> newPathRequestListener;
    public Function1<?, Unit> currentOutlineViewTypeChangeListener;
    public Function1<? super OutlineViewData, Unit> outlineViewDataChangedListener;
    public Function0<Unit> onCancelClickedListener;
    public Function0<Unit> onApplyClickedListener;

    /**
     * Delegates to the three-argument constructor with no attributes and default style 0.
     */
    public OutlineControllerView(Context context) {
        this(context, null);
    }

    public OutlineControllerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public OutlineControllerView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        // Passing true attaches the inflated layout as a child of this view, so its widgets,
        // including the outline view, are reachable through the binding from the end of the
        // constructor onward.
        this.binding = DataBindingUtil.inflate(
                LayoutInflater.from(context), Layouts.view_outline_controller, this, true
        );

        // Three empty containers are made for each instance; this class adds them to no parent.
        this.firstContainer = new FrameLayout(context);
        this.secondContainer = new FrameLayout(context);
        this.thirdContainer = new FrameLayout(context);
    }

    public final void setUniqueId(String uniqueId) {
        // The id is accepted but not used by this view.
    }

    public final Function1<?, Unit> getCurrentOutlineViewTypeChangeListener() {
        return this.currentOutlineViewTypeChangeListener;
    }

    public final Function0<Unit> getNewPathRequestListener() {
        return this.newPathRequestListener;
    }

    public final Function0<Unit> getOnApplyClickedListener() {
        return this.onApplyClickedListener;
    }

    public final Function0<Unit> getOnCancelClickedListener() {
        return this.onCancelClickedListener;
    }

    /**
     * The cast narrows the stored wildcard type to the exact parameter type without a runtime
     * check, which generic erasure permits. A listener that accepts a supertype of OutlineViewData
     * can take any OutlineViewData a caller passes.
     */
    public final Function1<OutlineViewData, Unit> getOutlineViewDataChangedListener() {
        return (Function1<OutlineViewData, Unit>) this.outlineViewDataChangedListener;
    }

    public final void setCurrentOutlineViewTypeChangeListener(Function1<?, Unit> listener) {
        this.currentOutlineViewTypeChangeListener = listener;
    }

    public final void setNewPathRequestListener(Function0<Unit> listener) {
        this.newPathRequestListener = listener;
    }

    public final void setOnApplyClickedListener(Function0<Unit> listener) {
        this.onApplyClickedListener = listener;
    }

    public final void setOnCancelClickedListener(Function0<Unit> listener) {
        this.onCancelClickedListener = listener;
    }

    public final void setOutlineViewDataChangedListener(Function1<? super OutlineViewData, Unit> listener) {
        this.outlineViewDataChangedListener = listener;
    }

    /**
     * The list goes straight to the bound outline view, which exists once construction has
     * finished.
     */
    public final void setOutlineViewDataList(List<OutlineViewData> outlineViewDataList) {
        binding.outlineView.setOutlineViewDataList(outlineViewDataList);
    }
}
