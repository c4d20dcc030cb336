/*
 * Extends an object reference with an int offset, passing 0 as the superclass's second constructor
 * argument and appending " @offset" to its string form.
 */
package com.jallavan.pdf;

class PDFObjRefAtOffset extends PDFObjRef {
   private final int offset;

   public PDFObjRefAtOffset(int objectNumber, int offset) {
      super(objectNumber, 0);
      this.offset = offset;
   }

   public int getOffset() {
      return this.offset;
   }

   public String toString() {
      return (new StringBuffer()).append(super.toString()).append(" @").append(this.offset).toString();
   }
}
