/*
 * Holds the arrangement for a notation box, defaulting to leftTop, and maps attribute strings to
 * Arrangement values.
 */
package us.evveno.android.layout;

import java.util.HashMap;
import java.util.Map;

public class NotationStyle extends StackAttrs {
	public static enum Arrangement {
		leftTop, stackedRightRight, mediumStackedRightRight, shortStackedRightRight, rightTop,
		leftRight, leftRight2, rightRight, stackedLeftLeft, stackedLeftLineTop;

		/**
		 * Filled once in the static block below.
		 */
		private static Map<String, Arrangement> byName;
		
		static {
			byName = new HashMap<String, Arrangement>();
			byName.put("lefttop", leftTop);
			byName.put("stackedrightright", stackedRightRight);
			byName.put("mediumstackedrightright", mediumStackedRightRight);
			byName.put("shortstackedrightright", shortStackedRightRight);
			byName.put("righttop", rightTop);
			byName.put("left/\\right", leftRight);
			byName.put("left)(right", leftRight2);
			byName.put(":right=right", rightRight);
			byName.put("stackedleftleft", stackedLeftLeft);
			byName.put("stackedleftlinetop", stackedLeftLineTop);
		}
		
		/**
		 * Lookup is exact and case-sensitive against the keys above; any other name returns null.
		 */
		public static Arrangement fromName(String name) {
			return byName.get(name);
		}
	}
	
	public Arrangement arrangement = Arrangement.leftTop;
}
