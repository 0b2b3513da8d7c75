/*
 * Holds a histogram as an array of value/count entries kept in ascending cell-value order. That
 * order lets the lookups by value use binary search. The two bulk setters reorder their input into
 * that order. The per-entry setters replace a single entry only when the order is kept (index
 * form) or the value already exists (value form). The no-argument constructor leaves the array
 * null, so the getters throw until the sized constructor or a bulk setter supplies entries.
 */
package oracle.spatial.georaster;

import java.util.Arrays;

public class GeorHistogram
{
  /**
   * The binary searches in setValueAndCount(double, int) and getGeorHistogramEntry(double) depend
   * on the ascending order of this array.
   */
  private GeorHistogramEntry[] m_pairArray;

  public GeorHistogram()
  {
  }

  /**
   * Every slot gets a default entry, so the getters never meet a null slot.
   */
  public GeorHistogram(int size) {
    this.m_pairArray = new GeorHistogramEntry[size];
    for (int i = 0; i < size; i++)
      this.m_pairArray[i] = new GeorHistogramEntry();
  }

  public GeorHistogramEntry[] getValueAndCount()
  {
    return this.m_pairArray;
  }

  public double[] getValues() {
    double[] values = new double[this.m_pairArray.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = this.m_pairArray[i].getCellValue();
    }
    return values;
  }

  public long[] getCounts() {
    long[] counts = new long[this.m_pairArray.length];
    for (int i = 0; i < counts.length; i++) {
      counts[i] = this.m_pairArray[i].getCount();
    }
    return counts;
  }

  /**
   * Null, mismatched or empty arrays return false and leave the current entries untouched;
   * otherwise a new array replaces them.
   */
  public boolean setValueAndCount(double[] values, long[] counts)
  {
    if ((values == null) || (counts == null)) {
      return false;
    }
    if (values.length != counts.length) return false;else if (values.length == 0) {
      return false;
    }
    // Input that is already in order skips the sort, so each value keeps its own index.
    boolean isSorted = true;
    for (int i = 0; i < values.length - 1; i++) {
      if (values[i] > values[(i + 1)]) {
        isSorted = false;
        break;
      }
    }
    // target position of each input value so the entries end up in ascending order
    long[] indexArray = new long[values.length];
    for (int i = 0; i < values.length; i++) {
      indexArray[i] = i;
    }
    if (!isSorted)
    {
      double[] sortedValues = new double[values.length];
      for (int i = 0; i < values.length; i++) {
        sortedValues[i] = values[i];
      }
      // Each value is placed at its binary-search position in a sorted copy; e.g. values {3,1,2}
      // go to slots 2,0,1. Equal values start from the first slot of their run and take the next
      // free one, so none overwrites another.
      Arrays.sort(sortedValues);
      for (int i = 0; i < values.length; i++) {
        indexArray[i] = Arrays.binarySearch(sortedValues, values[i]);
        while (indexArray[i] > 0 && sortedValues[(int)indexArray[i] - 1] == values[i]) indexArray[i]--;
      }
    }
    // Duplicates probe forward from the start of their run; for values {2,1,2} the two 2s both map
    // to slot 1, so the first takes 1 and the second moves on to 2.
    this.m_pairArray = new GeorHistogramEntry[counts.length];
    for (int i = 0; i < counts.length; i++) {
      while (this.m_pairArray[(int)indexArray[i]] != null) indexArray[i]++;
      this.m_pairArray[(int)indexArray[i]] = new GeorHistogramEntry(values[i], counts[i]);
    }
    return true;
  }

  /**
   * Uses the same ordering and duplicate placement as the parallel-array form.
   */
  public boolean setValueAndCount(GeorHistogramEntry[] pairArray)
  {
    if ((pairArray == null) || (pairArray.length == 0)) {
      return false;
    }
    boolean isSorted = true;
    for (int i = 0; i < pairArray.length - 1; i++) {
      if (pairArray[i].getCellValue() > pairArray[(i + 1)].getCellValue()) {
        isSorted = false;
        break;
      }
    }
    long[] indexArray = new long[pairArray.length];
    for (int i = 0; i < pairArray.length; i++) {
      indexArray[i] = i;
    }
    if (!isSorted) {
      double[] values = new double[pairArray.length];
      for (int i = 0; i < pairArray.length; i++) {
        values[i] = pairArray[i].getCellValue();
      }
      Arrays.sort(values);
      for (int i = 0; i < pairArray.length; i++) {
        indexArray[i] = Arrays.binarySearch(values, pairArray[i].getCellValue());
        while (indexArray[i] > 0 && values[(int)indexArray[i] - 1] == pairArray[i].getCellValue()) indexArray[i]--;
      }
    }
    // Stores the caller's entry objects themselves, not copies; equal values take the next free
    // slot of their run.
    this.m_pairArray = new GeorHistogramEntry[pairArray.length];
    for (int i = 0; i < pairArray.length; i++) {
      while (this.m_pairArray[(int)indexArray[i]] != null) indexArray[i]++;
      this.m_pairArray[(int)indexArray[i]] = pairArray[i];
    }
    return true;
  }

  /**
   * The new value must lie strictly between its neighbours; for neighbours 1.0 and 3.0, 2.0 is
   * accepted while 1.0 or 3.0 returns false.
   */
  public boolean setValueAndCount(int index, double value, int count)
  {
    if ((this.m_pairArray == null) || (index >= this.m_pairArray.length)) {
      return false;
    }

    if ((index > 0) && (value <= this.m_pairArray[(index - 1)].getCellValue()))
    {
      return false;
    }
    if ((index < this.m_pairArray.length - 1) && (value >= this.m_pairArray[(index + 1)].getCellValue()))
    {
      return false;
    }

    this.m_pairArray[index] = new GeorHistogramEntry(value, count);
    return true;
  }

  /**
   * Only replaces an entry whose value already exists, and a missing value returns false; if there
   * are equal values, Arrays.binarySearch may pick any one of them.
   */
  public boolean setValueAndCount(double value, int count)
  {
    if (this.m_pairArray == null) {
      return false;
    }
    double[] values = new double[this.m_pairArray.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = this.m_pairArray[i].getCellValue();
    }
    int index = Arrays.binarySearch(values, value);
    if (index < 0) {
      return false;
    }
    this.m_pairArray[index] = new GeorHistogramEntry(value, count);
    return true;
  }

  /**
   * There is no bounds check, so an out-of-range index throws ArrayIndexOutOfBoundsException.
   */
  public GeorHistogramEntry getGeorHistogramEntry(int index)
  {
    return this.m_pairArray[index];
  }

  /**
   * Returns null when no entry has exactly this value.
   */
  public GeorHistogramEntry getGeorHistogramEntry(double value)
  {
    double[] values = new double[this.m_pairArray.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = this.m_pairArray[i].getCellValue();
    }
    int index = Arrays.binarySearch(values, value);
    if (index < 0) {
      return null;
    }
    return this.m_pairArray[index];
  }
}
