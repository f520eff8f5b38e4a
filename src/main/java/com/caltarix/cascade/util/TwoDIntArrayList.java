package com.caltarix.cascade.util;

import java.util.ArrayList;

public class TwoDIntArrayList extends ArrayList {

  /**
   * Appends the range from i to j to this list.
   *
   * @param i  start of the range.
   * @param j  end of the range.
   */

  public void add(int i, int j) {

    // The range is stored as int[2][1], with the start in [0][0] and the end in [1][0].
    int[][] intArray = new int[2][1];
    intArray[0][0] = i;
    intArray[1][0] = j;

    add(intArray);
  }

  /**
   * Determine if a given number is between any of the ranges stored
   * in this Array List
   * @param compareValue value to compare for betweeness. 
   */

  public boolean between(int compareValue) {

    boolean isBetween = false;

    if (super.size() > 0) {
      for (int i = 0; i < super.size(); i++) {
        int[][] intArray = (int[][])super.get(i);

        // Both bounds are inclusive. For example, after add(3,5) the values 3, 4 and 5 match and 6
        // does not. A range whose start is above its end matches nothing, and an empty list always
        // gives false.
        if (compareValue >= intArray[0][0]
            && compareValue <= intArray[1][0]) {
          isBetween = true;
        }
      }
    }

    return isBetween;
  }

}
