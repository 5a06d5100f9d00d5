/*
 * Saves and restores the 3D graph view's state through a Parcel. The view fills a state built from
 * its super state, writeToParcel flattens it, and CREATOR rebuilds it through the private Parcel
 * constructor. The three tick steps travel as decimal strings, so the exact digits and scale of
 * each BigDecimal come back unchanged.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;

/**
 * View state for the 3D graph: the tick steps, camera, centre, zoom, selection and legend scroll.
 * Fields are read back in the order writeToParcel writes them.
 */
public class Graph3DSavedState extends View.BaseSavedState {

    BigDecimal xStep, yStep, zStep;
    float cameraLong, cameraLat;
    float centerX, centerY, centerZ;
    float zoomX, zoomY, zoomZ;
    int selectedIndex;
    String selectedName;
    int legendScroll;

    Graph3DSavedState(Parcelable superState) {
        super(superState);
    }

    private Graph3DSavedState(Parcel in) {
        super(in);
        // new BigDecimal on the string from toString gives back the same value and scale, which a
        // float or double copy would not keep.
        xStep = new BigDecimal(in.readString());
        yStep = new BigDecimal(in.readString());
        zStep = new BigDecimal(in.readString());
        cameraLong = in.readFloat();
        cameraLat = in.readFloat();
        centerX = in.readFloat();
        centerY = in.readFloat();
        centerZ = in.readFloat();
        zoomX = in.readFloat();
        zoomY = in.readFloat();
        zoomZ = in.readFloat();
        selectedIndex = in.readInt();
        // Parcel gives back null here when a null name was written, so a missing selection
        // survives the round trip.
        selectedName = in.readString();
        legendScroll = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part is written first because super(in) reads it before any of these
        // fields.
        super.writeToParcel(dest, flags);
        dest.writeString(xStep.toString());
        dest.writeString(yStep.toString());
        dest.writeString(zStep.toString());
        dest.writeFloat(cameraLong);
        dest.writeFloat(cameraLat);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(centerZ);
        dest.writeFloat(zoomX);
        dest.writeFloat(zoomY);
        dest.writeFloat(zoomZ);
        dest.writeInt(selectedIndex);
        dest.writeString(selectedName);
        dest.writeInt(legendScroll);
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the state from a
     * parcel.
     */
    public static final Parcelable.Creator<Graph3DSavedState> CREATOR = new Parcelable.Creator<Graph3DSavedState>() {
        @Override
        public Graph3DSavedState createFromParcel(Parcel in) {
            return new Graph3DSavedState(in);
        }

        @Override
        public Graph3DSavedState[] newArray(int size) {
            return new Graph3DSavedState[size];
        }
    };
}
