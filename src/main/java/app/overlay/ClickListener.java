package app.overlay;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public interface ClickListener {
    /**
     * Single callback method, passed the item that was clicked.
     */
    void onItemClick(BottomSheetDialog item);
}
