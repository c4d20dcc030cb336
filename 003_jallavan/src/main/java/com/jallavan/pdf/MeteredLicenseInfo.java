package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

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

   /**
    * The licence server: the <code>pdfts_license_server</code> setting (system property, then environment
    * variable), by default a server on this machine.
    */
   static String getServerUrl() {
      return MiscUtilities.getProperty("pdfts_license_server", "http://localhost:8765/");
   }

   /**
    * Counts one use (an opened document). Every <code>chunkSize</code> uses, the count is reported to the licence
    * server. Returns false when that report is not accepted.
    */
   synchronized boolean countUsage() {
      if(++this.counter < chunkSize) {
         return true;
      }
      int uses = this.counter;
      this.counter = 0;
      return this.report(uses);
   }

   /**
    * Reports a number of uses of this licence to the licence server (0 when the licence is loaded). The reply is
    * read as <code>key=value</code> lines; only a reply that echoes the request's token and says
    * <code>accepted=true</code> is an acceptance. A refusal, any other reply, an error, a timeout or no server
    * gives false.
    */
   boolean report(int uses) {
      String url = getServerUrl();
      String token = createToken();
      PostMethod post = null;
      try {
         post = new PostMethod(url);
         post.addParameter("name", this.properties2.getProperty("name", ""));
         post.addParameter("order_number", this.properties2.getProperty("order_number", ""));
         post.addParameter("key", this.properties2.getProperty("key", ""));
         post.addParameter("uses", String.valueOf(uses));
         post.addParameter("token", token);
         int status = httpClient.executeMethod(post);
         Properties reply = new Properties();
         String body = post.getResponseBodyAsString();
         if(body != null) {
            BufferedReader lines = new BufferedReader(new StringReader(body));
            String line;
            while((line = lines.readLine()) != null) {
               Matcher m = pattern.matcher(line.trim());
               if(m.matches()) {
                  reply.setProperty(m.group(1).trim(), m.group(2).trim());
               }
            }
         }
         if(status == HttpStatus.SC_OK && token.equals(reply.getProperty("token")) && "true".equals(reply.getProperty("accepted"))) {
            return true;
         }
         meteredLog.error("License server at " + url + " did not accept the metered usage report (HTTP " + status + ").");
         return false;
      } catch (Exception e) {
         meteredLog.error("Could not report metered usage to the license server at " + url + ".", e);
         return false;
      } finally {
         if(post != null) {
            post.releaseConnection();
         }
      }
   }

   private static String createToken() {
      char[] token = new char[16];
      for(int i = 0; i < token.length; ++i) {
         token[i] = alphabet[random.nextInt(alphabet.length)];
      }
      return new String(token);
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
      // a server that does not answer counts as a refusal, not a wait without end
      httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
      httpClient.getHttpConnectionManager().getParams().setSoTimeout(10000);
      meteredLog = LoggingRegistry.getLog(MeteredLicenseInfo.class);
   }
}
