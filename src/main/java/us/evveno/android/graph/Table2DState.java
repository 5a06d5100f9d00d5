/*
 * Saved state for the table view, parceled through BaseSavedState. The step is stored as a
 * BigDecimal string and the count as a BigInteger string, followed by the row and column counts
 * and the points array.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Table2DState extends View.BaseSavedState {
    /**
     * A raw Creator whose framework methods forward to the typed readFromParcel and newArrayOf.
     */
    public static final Parcelable.Creator<Table2DState> CREATOR = new Parcelable.Creator()
    {
        public Table2DState readFromParcel(Parcel src)
        {
            return new Table2DState(src);
        }
        
        public Table2DState[] newArrayOf(int size)
        {
            return new Table2DState[size];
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
	
    BigDecimal step;
    BigInteger count;
    int rows;
    int columns;
	int[] points;
	
	/**
	 * Must read in the same order writeToParcel writes. createIntArray reads back null if a null
	 * array was written.
	 */
	private Table2DState(Parcel src) {
		super(src);
		step = new BigDecimal(src.readString());
		count = new BigInteger(src.readString());
		rows = src.readInt();
		columns = src.readInt();
		points = src.createIntArray();
	}

	Table2DState(Parcelable superState) {
		super(superState);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(step.toString());
		out.writeString(count.toString());
		out.writeInt(rows);
		out.writeInt(columns);
		out.writeIntArray(points);
	}
}
