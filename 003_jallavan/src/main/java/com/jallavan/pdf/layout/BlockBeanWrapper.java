/*
 * Takes a plain snapshot of a block tree's extents and type flags, wrapping each child
 * recursively. Two layouts can then be compared by value or handled through getters and setters.
 * Lines and text are not captured, so equality and the hash cover only geometry, type and the
 * child snapshots in order.
 */
package com.jallavan.pdf.layout;

import java.util.Arrays;

public class BlockBeanWrapper {
   private float xpos;
   private float endxpos;
   private float ypos;
   private float endypos;
   private int type;
   private BlockBeanWrapper[] children;

   /**
    * Gives the same result as Arrays.hashCode for an object array: 0 for null, otherwise 31 *
    * result plus each element's hash, with 0 for a null element. An empty array gives 1.
    */
   private static int hashCode(Object[] array) {
      final int prime = 31;
      if(array == null) {
         return 0;
      } else {
         int result = 1;

         for(int i = 0; i < array.length; ++i) {
            result = 31 * result + (array[i] == null?0:array[i].hashCode());
         }

         return result;
      }
   }

   /**
    * Reads the block at construction, so later changes to the block don't reach the snapshot.
    * Every child must be a BaseBlockImpl or the cast fails.
    */
   public BlockBeanWrapper(BaseBlockImpl block) {
      this.xpos = block.xpos();
      this.endxpos = block.endxpos();
      this.ypos = block.ypos();
      this.endypos = block.endypos();
      this.type = block.getType();
      this.children = new BlockBeanWrapper[block.getChildCnt()];

      for(int i = 0; i < block.getChildCnt(); ++i) {
         this.children[i] = new BlockBeanWrapper((BaseBlockImpl)block.getChild(i));
      }

   }

   /**
    * Leaves children null and every number zero until the setters are called.
    */
   public BlockBeanWrapper() {
   }

   /**
    * Mixes the same fields that equals compares, so equal snapshots hash alike.
    */
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = 31 * result + hashCode(this.children);
      result = 31 * result + Float.floatToIntBits(this.endxpos);
      result = 31 * result + Float.floatToIntBits(this.endypos);
      result = 31 * result + this.type;
      result = 31 * result + Float.floatToIntBits(this.xpos);
      result = 31 * result + Float.floatToIntBits(this.ypos);
      return result;
   }

   public boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(obj == null) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         BlockBeanWrapper other = (BlockBeanWrapper)obj;
         // Arrays.equals compares the children pairwise through this method, so equality recurses
         // through the whole tree; two null arrays count as equal.
         if(!Arrays.equals(this.children, other.children)) {
            return false;
         } else if(Float.floatToIntBits(this.endxpos) != Float.floatToIntBits(other.endxpos)) {
            return false;
         } else if(Float.floatToIntBits(this.endypos) != Float.floatToIntBits(other.endypos)) {
            return false;
         } else if(this.type != other.type) {
            return false;
         } else if(Float.floatToIntBits(this.xpos) != Float.floatToIntBits(other.xpos)) {
            return false;
         } else if(Float.floatToIntBits(this.ypos) != Float.floatToIntBits(other.ypos)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public float getXpos() {
      return this.xpos;
   }

   public void setXpos(float xpos) {
      this.xpos = xpos;
   }

   public float getEndxpos() {
      return this.endxpos;
   }

   public void setEndxpos(float endxpos) {
      this.endxpos = endxpos;
   }

   public float getYpos() {
      return this.ypos;
   }

   public void setYpos(float ypos) {
      this.ypos = ypos;
   }

   public float getEndypos() {
      return this.endypos;
   }

   public void setEndypos(float endypos) {
      this.endypos = endypos;
   }

   /**
    * Returns the internal array, not a copy.
    */
   public BlockBeanWrapper[] getChildren() {
      return this.children;
   }

   public void setChildren(BlockBeanWrapper[] children) {
      this.children = children;
   }
}
