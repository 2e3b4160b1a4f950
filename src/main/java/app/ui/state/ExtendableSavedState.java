/*
 * Saved view state that carries the super state plus any number of named Bundles. writeToParcel
 * writes the super state, the entry count, all keys, then all bundles in index order. The parcel
 * constructor reads them back in that same order and pairs keys[i] with states[i] to rebuild the
 * map. CREATOR passes the class loader through so the super state can be restored.
 */
package app.ui.state;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ExtendableSavedState extends AbsSavedState {
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    /**
     * The super constructor has already read the super state, so the next value in the parcel is
     * the count written by writeToParcel.
     */
    public ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        final int size = in.readInt();

        String[] keys = new String[size];
        // readStringArray and readTypedArray fill arrays that must already have exactly the
        // written length, which is why both are sized from the count.
        in.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        in.readTypedArray(states, Bundle.CREATOR);

        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++)
            this.states.put(keys[i], states[i]);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must come first, because the AbsSavedState parcel constructor reads the super state
        // before anything else.
        out.writeParcelable(getSuperState(), flags);
        final int size = states.size();
        out.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        // Copies the map into parallel arrays by index, keeping each key aligned with its bundle.
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(states, 0);
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            // Without a loader, null is passed on, and restoring the super state then uses the
            // default loader.
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    @Override
    public String toString() {
        // The identity hash, in hex, tells instances apart in logs.
        return new StringBuilder("ExtendableSavedState{")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append(" states=").append(states)
                .append("}").toString();
    }
}
