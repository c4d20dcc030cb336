/*
 * Loads licence properties from a stream and checks their key against an MD5 digest of the licence
 * fields, keeping the outcome as a status code that the query methods read. load returns the
 * metered subclass for the "Metered Usage" type and a plain instance for other properties whose
 * product starts with the expected prefix. Any other input gives an unlicensed instance with
 * status 3 and empty properties. validate runs once, in the constructor, and stores the parsed
 * expiry date back into the same Properties object, which getExpirationDate later reads.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

class LicenseInfo {
   public static final Log log;
   private static final Random random;
   private final Properties properties;
   // 0 = valid, 1 = evaluation, 2 = expired, 3 = invalid
   protected final int status;

   private LicenseInfo() {
      this.properties = new Properties();
      this.status = 3;
   }

   LicenseInfo(Properties properties) {
      // validate runs before properties is assigned. If it throws an IllegalStateException (no
      // key, no MD5 digester, or an unparsable date), no instance is created and load passes the
      // exception on to its caller.
      this.status = validate(properties);
      this.properties = properties;
   }

   public static LicenseInfo load(InputStream stream) throws IOException {
      Properties properties = new Properties();
      properties.load(stream);
      if(properties.getProperty("product", "").startsWith("PDFTextStream")) {
         if(properties.getProperty("type", "").equals("Metered Usage")) {
            return new MeteredLicenseInfo(properties);
         } else {
            return new LicenseInfo(properties);
         }
      } else {
         return createUnlicensed();
      }
   }

   public static LicenseInfo createUnlicensed() {
      return new LicenseInfo();
   }

   public boolean isEvaluation() {
      return this.status == 1;
   }

   public boolean isExpired() {
      return this.status == 2;
   }

   /**
    * This method is final and reads status directly, so the metered subclass's overrides of
    * isEvaluation and isExpired do not change its answer: status 1 counts as valid, while 2 and 3
    * do not.
    */
   public final boolean isValid() {
      return this.status == 0 || this.status == 1;
   }

   public final String getType() {
      return this.properties.getProperty("type", "");
   }

   public final Date getExpirationDate() {
      // The value is null unless validate accepted the key and parsed a non-empty expiration_dt,
      // since only that path stores expDtObj.
      return (Date)this.properties.get("expDtObj");
   }

   public int getVersion() {
      String product = this.properties.getProperty("product", "");
      int version = 0;
      if(product.startsWith("PDFTextStream")) {
         // Only the one character after 'v' is read. For example, a remainder of "v3.1" gives 3. A
         // non-digit in that position makes parseInt throw NumberFormatException.
         product = product.substring("PDFTextStream".length()).trim();
         if(product.length() > 1 && product.charAt(0) == 'v') {
            version = Integer.parseInt(product.substring(1, 2));
         }
      }

      return version;
   }

   public final String getName() {
      return this.properties.getProperty("name", "");
   }

   public static final int validate(Properties properties) throws IllegalStateException {
      int result = 3;
      String key;
      if((key = properties.getProperty("key")) == null) {
         throw new IllegalStateException("No key found in license file.");
      } else {
         String name = properties.getProperty("name", "");
         String type = properties.getProperty("type", "");
         String product = properties.getProperty("product", "");
         String orderNumber = properties.getProperty("order_number", "");
         String expiration = properties.getProperty("expiration_dt", "");
         // order_number is left out of this maximum. A longer order number is therefore not
         // padded, and only its first length characters reach the digest.
         int length = Math.max(name.length(), Math.max(expiration.length(), Math.max(type.length(), product.length())));
         String paddedName = padLeft(length, name);
         String paddedType = padLeft(length, type);
         String paddedProduct = padLeft(length, product);
         String paddedOrderNumber = padLeft(length, orderNumber);
         String paddedExpiration = padLeft(length, expiration);
         MessageDigest digest;
         if((digest = MiscUtilities.createMD5Digester()) == null) {
            throw new IllegalStateException("Cannot verify license file -- MD5 MessageDigest implementation not available.");
         } else {
            // the key is the MD5 of the padded fields, interleaved character by character
            for(int i = 0; i < length; ++i) {
               digest.update((byte)paddedName.charAt(i));
               digest.update((byte)paddedType.charAt(i));
               digest.update((byte)paddedProduct.charAt(i));
               digest.update((byte)paddedOrderNumber.charAt(i));
               digest.update((byte)paddedExpiration.charAt(i));
            }

            // A mismatch leaves result at 3. A match gives 2 when the expiry is already past, 1
            // for an unexpired Evaluation, and 0 otherwise. An Evaluation with no expiration gives
            // 3.
            if(key.equals(MiscUtilities.toHex(digest.digest()))) {
               result = 0;
               if(expiration != null && expiration.length() > 0) {
                  try {
                     Date expirationDate = PDFDateParser.parseDateString(expiration);
                     properties.put("expDtObj", expirationDate);
                     if(expirationDate.before(new Date())) {
                        result = 2;
                     } else if(type.equals("Evaluation")) {
                        result = 1;
                     } else {
                        result = 0;
                     }
                  } catch (Throwable e) {
                     // Any failure while parsing or comparing the date becomes an
                     // IllegalStateException that quotes the raw value, so a bad date rejects the
                     // file instead of yielding a status.
                     throw new IllegalStateException((new StringBuffer()).append("Error parsing expiration date in license file [").append(expiration).append("]").toString());
                  }
               } else if(type.equals("Evaluation")) {
                  result = 3;
               }
            }

            return result;
         }
      }
   }

   /**
    * Right-aligns value in a field of length characters by adding leading spaces; for example,
    * length 5 and "ab" give "   ab". A value that is already that long or longer comes back
    * unchanged.
    */
   private static final String padLeft(int length, String value) {
      StringBuffer buffer = new StringBuffer(length);

      for(length -= value.length(); length > 0; --length) {
         buffer.append(' ');
      }

      buffer.append(value);
      return buffer.toString();
   }

   /**
    * Inserts max(1, length/6) random characters in the range 33 to 125 at random positions; for
    * example, 13 characters get 2 inserts and come back 15 long. Because each position is below
    * the current length, no character is inserted after the last one. An empty string yields a
    * single random character, and null stays null.
    */
   public static String scramble(String text) {
      if(text == null) {
         return null;
      } else if(text.length() == 0) {
         return Character.toString((char)(33 + random.nextInt(93)));
      } else {
         int inserts = Math.max(1, text.length() / 6);
         StringBuffer buffer = new StringBuffer(text);
         int remaining = inserts;

         while(true) {
            int next = remaining - 1;
            if(remaining > 0) {
               buffer.insert(random.nextInt(buffer.length()), (char)(33 + random.nextInt(93)));
               remaining = next;
               continue;
            }

            return buffer.toString();
         }
      }
   }

   static {
      log = LoggingRegistry.getLog(LicenseInfo.class);
      random = new Random();
   }
}
