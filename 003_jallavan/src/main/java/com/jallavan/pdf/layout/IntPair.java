/*
 * Holds two ints that are read back through getters; UNBOUNDED puts Integer.MAX_VALUE in both.
 */
package com.jallavan.pdf.layout;

class IntPair
{
  public static final IntPair UNBOUNDED = new IntPair(Integer.MAX_VALUE, Integer.MAX_VALUE);

  private int first;
  private int second;

  public IntPair(int first, int second)
  {
    this.first = first;
    this.second = second;
  }

  public int getFirst()
  {
    return first;
  }

  public int getSecond()
  {
    return second;
  }
}
