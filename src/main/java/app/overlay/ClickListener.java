package app.overlay;

public interface ClickListener {
    /**
     * Single callback method, passed the item that was clicked.
     */
    void onItemClick(b.b.a.a.m.a_2 item);
}
