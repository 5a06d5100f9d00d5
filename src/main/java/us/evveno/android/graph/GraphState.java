/*
 * Saved view state for a graph, written to and read back from a Parcel through Android's
 * BaseSavedState. The x bounds are stored as BigDecimal strings and the y bounds as BigInteger
 * strings, so no precision is lost. The sizes, label and offsets follow as plain values.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;
import java.math.BigInteger;

public class GraphState extends View.BaseSavedState {
    /**
     * A raw Creator whose framework methods, createFromParcel and newArray, forward to the typed
     * readFromParcel and newArrayOf.
     */
    public static final Parcelable.Creator<GraphState> CREATOR = new Parcelable.Creator()
    {
        public GraphState readFromParcel(Parcel src)
        {
            return new GraphState(src);
        }
        
        public GraphState[] newArrayOf(int size)
        {
            return new GraphState[size];
        }

		@Override
		public Object createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newArrayOf(size);
		}

    };
	
    BigDecimal minX;
    BigDecimal maxX;
    BigInteger minY;
    BigInteger maxY;
    int width;
    int height;
	String label;
	int offsetX;
	int offsetY;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other misreads every later field.
	 */
	private GraphState(Parcel src) {
		super(src);
		minX = new BigDecimal(src.readString());
		maxX = new BigDecimal(src.readString());
		minY = new BigInteger(src.readString());
		maxY = new BigInteger(src.readString());
		width = src.readInt();
		height = src.readInt();
		label = src.readString();
		offsetX = src.readInt();
		offsetY = src.readInt();
	}

	GraphState(Parcelable superState) {
		super(superState);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(minX.toString());
		out.writeString(maxX.toString());
		out.writeString(minY.toString());
		out.writeString(maxY.toString());
		out.writeInt(width);
		out.writeInt(height);
		out.writeString(label);
		out.writeInt(offsetX);
		out.writeInt(offsetY);
	}
}
