/*
 * Each list operation (item count, binding, click) switches on sketchMode over the same static
 * ColorData or SketchStyleItems arrays, so a position means the same entry in all three.
 * ColorData.init() must have run before the list is shown, because its getters return null until
 * then. selectedPosition is the one selection state: a click updates it and redraws only the old
 * and new rows, while setSelectedPosition can set it quietly or redraw everything.
 */
package com.editor.sketch.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.editor.sketch.data.colors.ColorData;
import com.elvalia.sketchlib.customView.ColorView;
import com.elvalia.sketchlib.customView.SketchMode;

import shared.features.sketchui.styles.data.SketchStyleItems;

/**
 * The sketch colour list; what it shows depends on the mode: the background styles in SINGLE_BACKGROUND,
 * background fills in BG, colour pairs in GLITCH, else the stroke colours and gradients.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.Holder> {

    /**
     * Each mode reports through its own callback; SINGLE_BACKGROUND passes only the position, the
     * other modes pass the chosen values.
     */
    public interface OnColorListener {
        void onColorSelected(String selectedColor);

        void onItemClicked(int position);

        void onBackgroundSelected(int backgroundFill, String selectedColor);

        void onGlitchColorsSelected(int firstGlitchColor, int secondGlitchColor);
    }

    private final OnColorListener listener;
    /**
     * Passed to every item's setSelectedColor together with whether that item is the selected one;
     * it is fixed at construction.
     */
    private final int selectedColor;
    /**
     * Starts at 0, so the first item is marked before any click; setSketchMode does not reset it,
     * so the same index stays marked in the new list.
     */
    private int selectedPosition;
    private SketchMode sketchMode = SketchMode.NONE;

    public ColorAdapter(OnColorListener listener, int selectedColor) {
        this.listener = listener;
        this.selectedColor = selectedColor;
    }

    /** Marks the item at position as chosen; refresh redraws the list at once. */
    public void setSelectedPosition(int position, boolean refresh) {
        selectedPosition = position;
        if (refresh) notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSketchMode(SketchMode sketchMode) {
        this.sketchMode = sketchMode;
        // Count and content both depend on the mode, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        switch (sketchMode) {
            case SINGLE_BACKGROUND:
                return SketchStyleItems.getItems().length;
            case BG:
                return ColorData.getBackgroundFills().length;
            case GLITCH:
                return ColorData.getGlitchColors().length;
            default:
                return ColorData.getColors().length;
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ColorView view = new ColorView(parent.getContext());
        // 48 dp in pixels, e.g. 144 px square at density 3.0.
        int size = Math.round(48 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        Holder holder = new Holder(view);
        // The position is read when the click happens, not when the holder is made, because a
        // holder is reused for other positions.
        view.setOnClickListener(v -> onItemClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ColorView view = holder.colorView;
        // Holders are recycled, so the alpha a faded style item set must be undone before a colour
        // item is bound.
        view.setAlpha(1f);
        if (sketchMode == SketchMode.SINGLE_BACKGROUND) {
            // For the alpha below, progress 0 gives 0.4, 50 gives 0.7, and 100 or more gives 1.0.
            view.setBackgroundImage(SketchStyleItems.getItems()[position].getThumbnailUrl());
            // a style that is not downloaded yet is faded; it brightens as its download goes on
            view.setAlpha(0.4f + 0.6f * Math.min(100, ColorData.getDownloadProgress()[position]) / 100f);
        } else if (sketchMode == SketchMode.BG) {
            view.setColor(ColorData.getBackgroundFills()[position]);
            // The second colour comes from the parallel backgroundColors array at the same index,
            // so it must be at least as long as backgroundFills, which sets the count.
            view.setSecondColor(Color.parseColor(ColorData.getBackgroundColors()[position]));
        } else if (sketchMode == SketchMode.GLITCH) {
            view.setColor(ColorData.getGlitchColors()[position][0]);
            view.setSecondColor(ColorData.getGlitchColors()[position][1]);
        } else {
            String color = ColorData.getColors()[position];
            // A gradient such as "#ff3b30-#007aff" splits into two parsed colours; only the first
            // two parts are used.
            if (color.contains("-")) {
                String[] parts = color.split("-");
                view.setRainbowColor(new int[]{Color.parseColor(parts[0]), Color.parseColor(parts[1])});
            } else {
                view.setColor(Color.parseColor(color));
            }
        }
        view.setSelectedColor(position == selectedPosition, selectedColor);
    }

    private void onItemClick(int position) {
        // NO_POSITION comes from a holder that is no longer laid out, so the click is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        int old = selectedPosition;
        selectedPosition = position;
        // Only the old and new rows are rebound; clicking the selected item notifies the same row
        // twice.
        notifyItemChanged(old);
        notifyItemChanged(position);
        if (sketchMode == SketchMode.SINGLE_BACKGROUND) {
            listener.onItemClicked(position);
        } else if (sketchMode == SketchMode.BG) {
            // The stroke colour goes out as its string, unparsed.
            listener.onBackgroundSelected(ColorData.getBackgroundFills()[position], ColorData.getBackgroundColors()[position]);
        } else if (sketchMode == SketchMode.GLITCH) {
            listener.onGlitchColorsSelected(ColorData.getGlitchColors()[position][0], ColorData.getGlitchColors()[position][1]);
        } else {
            listener.onColorSelected(ColorData.getColors()[position]);
        }
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        final ColorView colorView;

        Holder(ColorView view) {
            super(view);
            colorView = view;
        }
    }
}
