package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;

class MeteredLicenseInfo extends LicenseInfo {
   private static HttpClient httpClient = new HttpClient();
   private static Pattern pattern = Pattern.compile("^([^=]+)=(.+)$");
   private static char[] alphabet;
   private static int chunkSize;
   private int counter;
   private static Random random = new Random();
   private Properties properties2;
   private static final Log meteredLog;

   public MeteredLicenseInfo(Properties properties) {
      super(properties);
      this.counter = 0;
      this.properties2 = properties;
   }

   @Override
   public int getVersion() {
      return Integer.MAX_VALUE;
   }

   @Override
   public boolean isEvaluation() {
      return false;
   }

   @Override
   public boolean isExpired() {
      return false;
   }

   static {
      alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
      chunkSize = 10;
      meteredLog = LoggingRegistry.getLog(MeteredLicenseInfo.class);
   }
}
