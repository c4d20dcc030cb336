/*
 * Maps int keys to object values using chains hung off a prime-sized bucket array. put pushes a
 * new Entry onto the head of its bucket's chain through addEntry, which first grows the table with
 * rehash once the entry count reaches the bucket count. get walks the chain through findEntry.
 * Rehashing, iterator() and keySet() all use BaseIterator's walk, which runs down each chain and
 * then scans later buckets in index order. put never replaces: an existing key gets a second
 * entry, which shadows the older one for get and also counts toward size.
 */
package com.jallavan.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntHashMap{
   
   private int bucketCount = 0;
   private int size = 0;
   private int threshold;
   private Entry[] table;
   
   public IntHashMap(){
      this(64);
   }
   
   /**
    * The requested capacity is rounded up to a value from PRIMES, so 64 becomes 97, which is what
    * the no-argument constructor produces.
    */
   public IntHashMap(int capacity){
      bucketCount = IntHashMap.nextPrime(capacity);
      if(bucketCount <= 0){
         bucketCount = IntHashMap.DEFAULT_CAPACITY;
      }
      table =  new Entry[bucketCount];
      
      // The threshold equals the bucket count, so a 97-bucket map rehashes when a new entry
      // arrives while size is already 97.
      threshold = bucketCount;
   }

   public final int size(){
      return size;
   }

   /**
    * Every bucket is nulled, but the table keeps its current length, which may have grown.
    */
   public void clear(){
       if(size == 0) return;
       
      size = 0;
      Arrays.fill(table,null);
   }

   public Object get(int key){
      Entry e = findEntry(key);
      return e == null ? null : e.value;
   }

   protected final Entry findEntry(int key){
      int i = indexFor(key);
      Entry e;
      // Chains are searched from the head, where the newest entry sits, so among duplicate keys
      // the most recent put is the one found.
      for (e = table[i] ; e != null && e.key != key ; e = e.next){}
      return e;
   }

   public void put(int key, Object value){
      addEntry(new Entry(key,value));
   }

   protected final void addEntry(Entry e){
      if (size >= threshold){
         rehash();
      }
      int t = indexFor(e.key);
      // Pushing onto the front overwrites the entry's own next link, which matters when rehash
      // moves entries that are still being walked.
      e.next = table[t];
      table[t] = e;
      size++;
   }
   
   private void rehash(){
      // Grows to the next prime above the current count, e.g. 97 to 193, and moves the existing
      // Entry objects instead of creating new ones; size stays correct because the count does not
      // change.
      IntHashMap tmp = new IntHashMap(IntHashMap.nextPrime(bucketCount + 1));
      EntryIterator it = new EntryIterator();
      
      Entry e;
      // This works because nextEntry fetches the following entry before it returns the current
      // one, so relinking that entry into tmp no longer disturbs the walk of the old chains.
      while(it.hasNext()){
         e = it.nextEntry();
         tmp.addEntry(e);
      }
         
      bucketCount = tmp.bucketCount;
      table = tmp.table;
      threshold = tmp.threshold;
   }
   
   /**
    * index is the next bucket to scan, and next is the entry to return, fetched one step ahead.
    */
   private class BaseIterator{
      private int index = 0;
      private Entry next;
      
      public BaseIterator(){
         next = advance(null);
      }
      
      public boolean hasNext(){
         return next != null;
      }
      
      public Entry nextEntry(){
         if(next == null){
            throw new NoSuchElementException();
         }
         Entry ret = next;
         next = advance(next);
         return ret;
      }
      
      /**
       * Follows the current chain first; when it ends, scans forward until a non-empty bucket is
       * found, and returns null after the last bucket.
       */
      private Entry advance(Entry current){
         Entry e = current;
         if(e != null) e = e.next;
         while(e == null && index < bucketCount){
            e = table[index++];            
         }
         return e;
      }
      
      public void remove(){
         throw new UnsupportedOperationException();
      }
   }
   
   private class EntryIterator extends BaseIterator implements Iterator{
      private EntryIterator(){ super(); }
      public Object next(){ return nextEntry(); }
   }
   
   public Iterator iterator(){ return new EntryIterator(); }
   
   public KeyView keySet(){ return new KeyView(); } 
   
   /**
    * Same walk as EntryIterator, but nextKey returns just the int key of each entry.
    */
   public class KeyView extends EntryIterator{
      public int nextKey(){ return nextEntry().key; }
   }
         
   /**
    * Key -5 with 97 buckets yields 5, the same bucket as key 5.
    */
   private final int indexFor(int key){
      int l = key % bucketCount;
      if(l < 0) l = 0 - l;// negative remainders are folded to a non-negative index
      return l;
   }
   
   public static class Entry{
      int key;
      Object value;
      protected Entry next;
      
      public Entry(){}
      
      public Entry(int key,Object value){
         this.key = key;
         this.value = value;
      }
      
      public Object getValue(){ return value; }
      public int getKey(){ return key; }
   }

   private final static int[] PRIMES =
   {53,97,193,389,769,1543,3079,6151,12289,24593,49157,98317,196613,393241,786433,1572869,3145739,6291469, 12582917, 25165843, 50331653, 100663319, 201326611, 402653189, 805306457, 1610612741,Integer.MAX_VALUE};
   
   /**
    * binarySearch returns either the index of an exact hit or minus the insertion point minus one;
    * the second form is turned into the index of the next larger table value, so 53 stays 53 and
    * 54 gives 97.
    */
   public static int nextPrime(int num){
      int ret = Arrays.binarySearch(PRIMES, num);
      return ret < 0 ? PRIMES[ (-(ret) - 1) ] : PRIMES[ret];
   }

   
   public static final int DEFAULT_CAPACITY = nextPrime(64);
}
