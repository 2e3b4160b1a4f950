package app.overlay;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public interface ClickListener {
    /**
     * Single callback method, passed the dialog that holds the clicked item.
     */
    void onItemClick(BottomSheetDialog dialog);
}
