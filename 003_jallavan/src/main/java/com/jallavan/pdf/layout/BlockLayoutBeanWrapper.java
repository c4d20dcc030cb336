/*
 * Extends PageBeanWrapper with a BlockBeanWrapper snapshot for each top-level block of a layout,
 * so equality and hashing also cover the block trees.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandlerFactory;
import com.jallavan.pdf.PageBeanWrapper;

import java.util.Arrays;
import java.util.List;

public class BlockLayoutBeanWrapper extends PageBeanWrapper {
   private BlockBeanWrapper[] blocks;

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
    * Wraps each layout block in list order; the cast requires every entry to be a BaseBlockImpl.
    */
   public BlockLayoutBeanWrapper(BlockLayout layout, OutputHandlerFactory factory) {
      super(layout, factory);
      List layoutBlocks = layout.getBlocks();
      this.blocks = new BlockBeanWrapper[layoutBlocks.size()];

      for(int i = 0; i < layoutBlocks.size(); ++i) {
         this.blocks[i] = new BlockBeanWrapper((BaseBlockImpl)layoutBlocks.get(i));
      }

   }

   public BlockLayoutBeanWrapper() {
   }

   public BlockBeanWrapper[] getBlocks() {
      return this.blocks;
   }

   public void setBlocks(BlockBeanWrapper[] blocks) {
      this.blocks = blocks;
   }

   /**
    * Starts from the inherited hash so that both the page fields and the blocks feed into the
    * result.
    */
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = 31 * result + hashCode(this.blocks);
      return result;
   }

   /**
    * The inherited comparison runs first. Only after it passes are the classes checked, then the
    * block arrays, which are compared element by element through BlockBeanWrapper.equals.
    */
   public boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(!super.equals(obj)) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         BlockLayoutBeanWrapper other = (BlockLayoutBeanWrapper)obj;
         if(!Arrays.equals(this.blocks, other.blocks)) {
            return false;
         } else {
            return true;
         }
      }
   }
}
