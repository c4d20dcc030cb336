/*
 * Decides whether a license file, read as a properties set, is valid and which features it grants.
 * load parses the properties, and the package constructor hands them to evaluateStatus. That
 * method rebuilds an MD5 checksum over six fields through computeChecksum and pad, compares it
 * with the key entry, then checks the expiration date and type to choose one of four status codes.
 * The resulting License keeps the properties, the status and a feature set from parseFeatures, and
 * the accessors read values back from the same properties. requireFeature works against the shared
 * static instance, which has to be assigned before it is called.
 */
package com.jallavan.pdf;

import com.jallavan.InsufficientLicenseException;
import com.jallavan.PDF;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({ "deprecation" })
public class License {
	private static final Log log = LoggingRegistry.getLog(License.class);

	// Status codes kept in the status field. Only 0 and 1 count as valid in isValid. Code 2 is
	// what isExpired reports. Code 3 covers a checksum mismatch, an empty license, or an undated
	// key that evaluateStatus rejects.
	private static final int STATUS_LICENSED = 0;
	private static final int STATUS_EVALUATION = 1;
	private static final int STATUS_EXPIRED = 2;
	private static final int STATUS_UNLICENSED = 3;

	// Shared license read by requireFeature; as a public mutable field it must be set before that
	// method runs.
	public static License instance;
	private static final Random random = new Random();

	private final String source;
	// Raw license properties. evaluateStatus also stores the parsed expiration Date here under
	// expDtObj, which getExpirationDate reads back.
	private final Properties p;
	private final Set<PDF.Feature> features;
	protected final int status;

	// Properties.load reads the stream without closing it. Besides an IOException from reading,
	// the constructor's call to evaluateStatus throws IllegalStateException when the key is
	// missing or the expiration date cannot be parsed.
	public static License load (InputStream in, String src) throws IOException {
		Properties p = new Properties();
		p.load(in);
		License ret = new License(p, src);
		return ret;
	}

	public static License createUnlicensed () {
		return new License();
	}

	// Empty license with status 3 and a null source; its feature set still holds Base, since
	// parseFeatures always adds it.
	private License () {
		p = new Properties();
		status = STATUS_UNLICENSED;
		source = null;
		features = parseFeatures(p.getProperty("features", ""));
	}

	License (Properties p, String source) {
		// Status is computed from p before the field is assigned; evaluateStatus may add the
		// expDtObj entry to p, so the stored properties carry that entry too.
		this.status = evaluateStatus(p);
		this.source = source;
		this.features = parseFeatures(p.getProperty("features", ""));
		this.p = p;
	}

	public String getSource () {
		return source;
	}

	public boolean isExpired () {
		return status == STATUS_EXPIRED;
	}



	// True for a licensed or evaluation status; expired and unlicensed licenses both give false.
	public final boolean isValid () {
		return status == STATUS_LICENSED || status == STATUS_EVALUATION;
	}

	public final boolean isLicensed () {
		return isValid();
	}

	// Empty when absent; evaluateStatus compares this same value against Evaluation.
	public final String getType () {
		return p.getProperty("type", "");
	}

	// Null unless evaluateStatus parsed a nonempty expiration_dt, because only that branch stores
	// expDtObj.
	public final Date getExpirationDate () {
		return (Date)p.get("expDtObj");
	}

	public final String getProduct () {
		return p.getProperty("product", "");
	}

	public int getProductVersion () {
		String prod = p.getProperty("product", "");
		// Takes the first single digit after a lowercase v anywhere in the product string. A
		// product of "Suite v3.1" gives 3, "Suite v12" gives 1, and no match gives 0.
		Matcher m = Pattern.compile("v(\\d)").matcher(prod);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		return 0;
	}

	public final String getName () {
		return p.getProperty("name", "");
	}

	// Returns the internal set itself, so changes made through this reference also change what
	// hasFeature reports.
	public Set<PDF.Feature> getFeatures () {
		return features;
	}

	// Builds the expected key from six properties, each defaulting to empty. All six are
	// left-padded with spaces to the longest one's length and fed to MD5 column by column: the
	// i-th char of name, type, product, order_number, expiration_dt and features in turn, each
	// cast to its low 8 bits. For name "ab" and type "x" with the rest empty, max is 2 and type
	// becomes " x". The digest then sees a and five spaces, then b, x and four spaces. The result
	// is the digest as hex text.
	public static final String computeChecksum (Properties p) {
		String name = p.getProperty("name", "");
		String type = p.getProperty("type", "");
		String product = p.getProperty("product", "");
		String order = p.getProperty("order_number", "");
		String expiration = p.getProperty("expiration_dt", "");
		String features = p.getProperty("features", "");
		// This is the longest of the six values. Padding every string to this length keeps
		// charAt(i) in range for all of them in the loop below.
		int max = Math.max(features.length(), Math.max(order.length(), Math.
				max(name.length(), Math.max(expiration.length(), Math.max(type.length(), product.length())))));
		name = pad(max, name);
		type = pad(max, type);
		product = pad(max, product);
		order = pad(max, order);
		expiration = pad(max, expiration);
		features = pad(max, features);
		MessageDigest md = MiscUtilities.createMD5Digester();
		// The helper can return null, and the key cannot be checked without a digest, so the
		// method fails rather than guessing a status.
		if (md == null) {
			throw new IllegalStateException(
					"Cannot verify license file -- MD5 MessageDigest implementation not available.");
		}
		for (int i = 0; i < max; i++) {
			md.update((byte) name.charAt(i));
			md.update((byte) type.charAt(i));
			md.update((byte) product.charAt(i));
			md.update((byte) order.charAt(i));
			md.update((byte) expiration.charAt(i));
			md.update((byte) features.charAt(i));
		}
		return MiscUtilities.toHex(md.digest());
	}

	// Maps license properties to a status code. A key that differs from computeChecksum gives 3.
	// With a matching key and a nonempty expiration_dt, the date is parsed and stored as expDtObj.
	// A date before now then gives 2, type Evaluation gives 1, and anything else gives 0. With a
	// matching key and no date, a key found in knownHashes or type Evaluation gives 3, and
	// otherwise 0. So an Evaluation license is accepted only when it carries a date that has not
	// yet passed.
	public static final int evaluateStatus (Properties p) {
		String key = p.getProperty("key");
		// A missing key is treated as an error rather than as unlicensed, so load and the
		// constructor throw instead of returning a License.
		if (key == null)
			throw new IllegalStateException("No key found in license file.");
		if (key.equals(computeChecksum(p))) {
			String expDt = p.getProperty("expiration_dt", "");
			String type = p.getProperty("type", "");
			if (expDt != null && expDt.length() > 0) {
				try {
					Date exp = PDFDateParser.parseDateString(expDt);
					p.put("expDtObj", exp);
					// Expiry is tested before type, so an expired evaluation license reports 2
					// rather than 1.
					if (exp.before(new Date())) {
						return STATUS_EXPIRED;
					}
					if (type.equals("Evaluation")) {
						return STATUS_EVALUATION;
					}
				} catch (Throwable t) {
					throw new IllegalStateException(
							"Error parsing expiration date in license file [" + expDt + "]");
				}
			} else {
				if (knownHashes.contains(key))
					return STATUS_UNLICENSED;
				if (type.equals("Evaluation"))
					return STATUS_UNLICENSED;
			}
			// Reached for a dated, unexpired license whose type is not Evaluation, or for an
			// undated license that passed both checks above.
			return STATUS_LICENSED;
		}
		return STATUS_UNLICENSED;
	}

	// Left-pads s with spaces to len. For example, pad(4, "ab") gives "  ab", while a string of
	// len chars or more comes back unchanged.
	private static final String pad (int len, String s) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = len - s.length(); i > 0; i--) {
			sb.append(' ');
		}
		sb.append(s);
		s = sb.toString();
		sb = null;
		return s;
	}

	public boolean hasFeature (PDF.Feature f) {
		return features.contains(f);
	}

	// Every result contains Base. The features value is split on commas without trimming. An entry
	// with surrounding spaces therefore fails valueOf and is dropped, as are unknown names and the
	// single empty entry that an empty value produces. An entry of exactly All adds every Feature
	// constant.
	private static Set<PDF.Feature> parseFeatures (String features) {
		Set<PDF.Feature> ret = new HashSet<PDF.Feature>();
		ret.add(PDF.Feature.Base);
		for (String f : features.split(",")) {
			if (f.equals("All")) {
				ret.addAll(Arrays.asList(PDF.Feature.values()));
			} else {
				try {
					ret.add(PDF.Feature.valueOf(f));
				} catch (IllegalArgumentException e) {
				}
			}
		}
		return ret;
	}

	// Throws InsufficientLicenseException only when the shared instance is licensed yet lacks f.
	// An expired or unlicensed instance passes through this method without an exception.
	public static final void requireFeature (PDF.Feature f) {
		if (instance.isLicensed() && !instance.hasFeature(f))
			throw new InsufficientLicenseException(String.format(
					"Cannot proceed, current license (loaded from %s) does not include %s feature",
					instance.getSource(), f));
	}

	// Consulted by evaluateStatus only on the undated branch, after the key has already matched
	// the checksum. Since this is a HashSet, a string added more than once below is stored once.
	private static final Set<String> knownHashes = new HashSet<String>();

	static {
		// Keys that are treated as unlicensed when they carry no expiration date.
		knownHashes.add("21059533947c25bbf93417625ad8386d");
		knownHashes.add("1f31878d45a3ccb10135a0eadb5830ed");
		knownHashes.add("347e90ca926f29b50ab89a619a17f667");
		knownHashes.add("dc8080f56c0ee2e1080e9a109f54baab");
		knownHashes.add("5b198cb115b6a17f3f43ce0a8c371c1f");
		knownHashes.add("71daccf6b7e6f262feba8f3e8759e1fd");
		knownHashes.add("1e8f6238d240682a00c8254a8d0cf959");
		knownHashes.add("6b1d48f1bb6d7ae997b5c311af75b9df");
		knownHashes.add("f7ed2efd04a5210bb93c44188840f566");
		knownHashes.add("d93cb69b06fe1e85e0097d2dfb856ece");
		knownHashes.add("254645abcb0fc1c1985e226a60db342e");
		knownHashes.add("8b3f089be8759e9b69291783a814a313");
		knownHashes.add("41be92db185b9e9f84994750ef37d3a8");
		knownHashes.add("c8f9461ba2d07f23cace6605213fb06d");
		knownHashes.add("a6b475f8f17afa59c8c82e52911fc2c9");
		knownHashes.add("33465f7c627d713d08c72547051aa0b4");
		knownHashes.add("8b15443e1b9e0a106fc9b6a52319afde");
		knownHashes.add("f22cb2949d3180d5ef86e3e108353d16");
		knownHashes.add("a490d39af9f70d5a251461ce57bf21ce");
		knownHashes.add("54028cb0526527b95b911602d3d2fd10");
		knownHashes.add("03d7a19de68896200c838124e51acac8");
		knownHashes.add("a9eca64d431986152fc751a0e0d77e75");
		knownHashes.add("b770b7d11bf4a737cd7e868b1b48603b");
		knownHashes.add("7bcafa247a8c0045d76b19dcc5ead94b");
		knownHashes.add("85a133519422c12b0489ff1b121e76fd");
		knownHashes.add("b6719bf2097b7fcd2c42e78fef8f69c7");
		knownHashes.add("253c3976ffc026431c92cf1c326c435f");
		knownHashes.add("c998ed42f0e4fba132be61b2dbbf627d");
		knownHashes.add("8d505b0bb40d6310e25aede64fcd4bef");
		knownHashes.add("1852dc316cb395f9ec2e0d90e8639890");
		knownHashes.add("77eed180c6255f2816eeeea71a849bdd");
		knownHashes.add("288496b8ebf06dc2d17d4e140f2e7f74");
		knownHashes.add("40502b878cd7fcb8827f6ac9d00882d7");
		knownHashes.add("227448b4c6aeda512e8e9655a7c6857b");
		knownHashes.add("73ac317234e0bcde875e8b0fb5834af1");
		knownHashes.add("982e36022e7e6f928dfab127ac240d13");
		knownHashes.add("4c57426dcb88a79a8310bf379e2751f2");
		knownHashes.add("8c1a2f1a0c251f262ff9d6f4cf415ec5");
		knownHashes.add("9e81cadd8764b203c3c7f23829814eb3");
		knownHashes.add("ff1deaa32902b2cf10cf033305e9d941");
		knownHashes.add("f20e61b12b64deb37bd88eab7daa20db");
		knownHashes.add("f20e61b12b64deb37bd88eab7daa20db");
		knownHashes.add("b505350399ac538f5c0a9d61ded5b3a2");
		knownHashes.add("107b9e0cca2910167e7b60b87e092cef");
		knownHashes.add("33de8c15c78383c708ed6903b3ba76a6");
		knownHashes.add("bee99cdac4bd0fc4c9889b28620927b2");
		knownHashes.add("6eb669e4f9b5b6ed4aefbab9049fe2fd");
		knownHashes.add("9400b0e80c33d5a58141fac6aedc8be7");
		knownHashes.add("df59406daff8aef1e4d10a14185b8cb4");
		knownHashes.add("35132cc9f39872a3f4d1cd33201b5257");
		knownHashes.add("b1e14224109e36bf0e43debaf37638fc");
		knownHashes.add("c6d27ef788c47eeaa0f18bee90f0786a");
		knownHashes.add("913690502877f7df92ed60c7a05f8193");
		knownHashes.add("f017770be26c7570a616fcaed1134ead");
		knownHashes.add("1f9d7b4f3748ff5f5e648e05ceac9b50");
		knownHashes.add("3dd53233a535c45d604a6c682755af70");
		knownHashes.add("52b74d616f4bf51ab9b098edc63edf01");
		knownHashes.add("3e68bc4582a7b39d1e49ee61a9db6807");
		knownHashes.add("f5fc8208e62fc96151b9d524d2295fe9");
		knownHashes.add("dc598c668bfd46e3769945bd2ab7f7d2");
		knownHashes.add("31783133dc52483654588abff5faa84b");
		knownHashes.add("93f9e20d0019dd630fbebfedabd04558");
		knownHashes.add("e489b228a241495f48d204da01de0d44");
		knownHashes.add("435515eea9f6f2086eec2dbc98490998");
		knownHashes.add("988673d82c842add642cdd52acf05840");
		knownHashes.add("82ee0aacb1afcce7450f8a1b8ca0980c");
		knownHashes.add("7303b43d1a214b227796ca052e00962d");
		knownHashes.add("f27d5fb90a03df2a487a2e710f12fd86");
		knownHashes.add("e8fd6f5cdb733fec0af0d061426886dc");
		knownHashes.add("84f285411b06538ea6451acaf38d3d69");
		knownHashes.add("225de1863267980a1bd7bf9f692aa19d");
		knownHashes.add("7becf1244feaef20b1fb86376d3d00c9");
		knownHashes.add("412d45d5dc68215719ff3c5dfcfd7986");
		knownHashes.add("ae4306ceed9ab7f3d64ca11c071872a2");
		knownHashes.add("356d17d577997c7b11eaf79a300b3370");
		knownHashes.add("5f6c1d89784c6abfee6e1ab0aff6fc62");
		knownHashes.add("d57b8ad480e830336aa5631e288193e2");
		knownHashes.add("290322ca28b41db9d72c3b8756a0cc8d");
		knownHashes.add("435a7a46c989288f882a4595f13f489d");
		knownHashes.add("4c4f2f25b9c5bcfd6d566094397ae53a");
		knownHashes.add("2670860fa9ca0284ddba611f8c6379cb");
		knownHashes.add("f9edc90a1dfc2c16fac2675fe53eb9ed");
		knownHashes.add("60507f054ea9940327600499db25fc6d");
		knownHashes.add("57fc6d927230475d714b3646358f155f");
		knownHashes.add("6442b0519fdcc8af24ea1d68fba22c96");
		knownHashes.add("5b0cffef71dfef88a95a9813fd6f5cc4");
		knownHashes.add("7b0f53b59a0b845d49fbd672b43c30d9");
		knownHashes.add("4501e295bc998eb6ceaa46e03baccc15");
		knownHashes.add("c3308d99ad8a6e6abf7496284bc4b912");
		knownHashes.add("4c066bf67c08a4f6e62f2a04a1373ecc");
		knownHashes.add("92128273a551285fa30f4d8198b3794c");
		knownHashes.add("730e6c4f42ae54461cc88a4f37b39cd4");
		knownHashes.add("8188729538462bdb59210c2c4161f133");
		knownHashes.add("b718286be98b5ffdc56ddaef63e6b516");
		knownHashes.add("d99adcdc8da258fc616d3cf9f47f83ed");
		knownHashes.add("617ce8449fb81eb02cbb4c6b437d9238");
		knownHashes.add("e855b3a1af74aac121506dea6ece278e");
		knownHashes.add("9fd7da4af23372d0a04a4f7b71f23034");
		knownHashes.add("cc4129f779fdc0ca93617263f42759c2");
		knownHashes.add("e4cc6d3e320a98af71ad7adca2eff7c0");
		knownHashes.add("d4a9866b6c5add0a5dee542617f1f052");
		knownHashes.add("77df09899cf3e41f512f58e5ed2e9bb3");
		knownHashes.add("34c654f7630bc51482ec645ac040e4d5");
		knownHashes.add("3fc3e754695c36ac313c2022b4c053c7");
		knownHashes.add("b95506bcf39d3f150a23836c409da147");
		knownHashes.add("7cb72926e28a0d303f4c487fbc541d6b");
		knownHashes.add("0c203abcbbb3f0218f55411bd252c141");
		knownHashes.add("5e31c71943f3ff657ae008776f542cde");
		knownHashes.add("c56b923144357a2f8aeca1fbd0723a64");
		knownHashes.add("c6b5e3eb2cd3abc61e47063e0d9e4f97");
		knownHashes.add("69a29ef4b637878c00ae776bb6a1fd8a");
		knownHashes.add("9f71fa9afa1b95a14c24cd273620a488");
		knownHashes.add("179950bea2524821e25c02c3c3c70d7a");
		knownHashes.add("631962eff9c17c354166efe4b96af169");
		knownHashes.add("f81bead0feb6dc78bfb93d1407f78f43");
		knownHashes.add("fd74784842acf075122417b29620dcb7");
		knownHashes.add("d4e127b4cb6e1e6777358e6b3049fb95");
		knownHashes.add("f684ebf89f8768924568d1a9ece686a8");
		knownHashes.add("cc66cbdefe896370183db9d3658c0bec");
		knownHashes.add("8dffdea35109fda3acc86bcbd90ebee4");
		knownHashes.add("623251f1b4571dbf1a0efe7266a50b9e");
		knownHashes.add("14d62164835795d613d503c80e637912");
		knownHashes.add("412e74b6167cfb4a5ea9c454f1d7cf1e");
		knownHashes.add("b79a3f58e1bef631be95e112af9bd7ce");
		knownHashes.add("09fb47bfbf901af4f7473589efa577c7");
		knownHashes.add("a6c0a7921b1d1cda18c24b127d44b312");
		knownHashes.add("0b0e776a8520b6aed7d9bd4c859e8be8");
		knownHashes.add("e493a642b246a9801b923e4aa0fafff8");
		knownHashes.add("692ca1d3bddb696f383d5bb6cfe3d07d");
		knownHashes.add("a50ecfa0cee211732ef28fcfddc095b5");
		knownHashes.add("364845a9a93fcd0fd02488ff87015342");
		knownHashes.add("1bfa7063c5479ac27d51f42d5c896ef9");
		knownHashes.add("50dfd7b5f01f889654340ca61d4d7ae3");
		knownHashes.add("1bfa7063c5479ac27d51f42d5c896ef9");
		knownHashes.add("d12a6df49a7a624e462f092c5967e5cb");
		knownHashes.add("4293992cea7f585715760f977bc2d3e2");
		knownHashes.add("137dab6ad6f3225708ce5888e915e890");
		knownHashes.add("6655e6bb68fd876332a267671dbd44d4");
		knownHashes.add("6046fa849512a3500c5d463f35167444");
		knownHashes.add("cc1283116cd3c9724ca27230e1670464");
		knownHashes.add("80a66c2e0da9e279a19742629f2f2545");
		knownHashes.add("cec64da33bc144cab8d28a35af2d1a28");
		knownHashes.add("c9bef13a0da8d174a7d11358c4f55a5e");
		knownHashes.add("5feef8c0f0f25208ccb673b3ecde1257");
		knownHashes.add("f69f69b0b954638d370deda746d3db0c");
		knownHashes.add("c981f483c5f343e567d8c9d3821d3924");
		knownHashes.add("24fe81905756ad18a3b526e51dca3b42");
		knownHashes.add("ccc73bfd78facee0b7b4e013ec18d7d9");
		knownHashes.add("69a20320964432127e76c727018257ee");
		knownHashes.add("03916ae9f37e8d628d7e318d7bf92a87");
		knownHashes.add("f87b788b1483c1bde69911f7dd8864c1");
		knownHashes.add("c8107043d7ef45e95f46b2dc6b8bf15b");
		knownHashes.add("c0ba96957b857c8c808f019f0ecb1db0");
		knownHashes.add("8bccd89ac88b4938060108be66dec6ee");
		knownHashes.add("528c4ea67456ccf70bd482b7116ff76d");
		knownHashes.add("5f51015f1066a7a709ff19faf1af16e9");
		knownHashes.add("4dfa313dfb8f746b5d154dfa4abf080c");
		knownHashes.add("088049b78d4ea22c7d1e833427d2f160");
		knownHashes.add("c25eff91d6bae7d3b8311519795d776b");
		knownHashes.add("0f817d7cd61c90e83304e169b468fd0f");
		knownHashes.add("ca989052c1a5f8d7c10e94cdbb2ec532");
		knownHashes.add("0411db56b8f96e2989dba88fa58d9e08");
		knownHashes.add("29676ba9668f35228d68428c1d0639d1");
		knownHashes.add("ef4a07648d03fe3f70f21e5ff22a3b77");
		knownHashes.add("37afe6fa145a17dfdcdf831ce41db9dc");
		knownHashes.add("d553e159a4ad79f804df02a2006c4511");
		knownHashes.add("6ea74f7f9e9039c4df4b05dedd06dbc8");
		knownHashes.add("9f462c3c150705c01b0cf91c0d381a3e");
		knownHashes.add("4c3eb1033cdb366a1f6a5650a8285f50");
		knownHashes.add("ca455b0a57597625b9427844fcf980d6");
		knownHashes.add("f22cb2949d3180d5ef86e3e108353d16");
		knownHashes.add("a490d39af9f70d5a251461ce57bf21ce");
		knownHashes.add("54028cb0526527b95b911602d3d2fd10");
		knownHashes.add("03d7a19de68896200c838124e51acac8");
		knownHashes.add("a9eca64d431986152fc751a0e0d77e75");
		knownHashes.add("4dc7c1b3b7ba6132dbf6c3384f22d170");
		knownHashes.add("abd0f8ad6e951055a37d4cee45bb204d");
		knownHashes.add("9e81cadd8764b203c3c7f23829814eb3");
		knownHashes.add("ff1deaa32902b2cf10cf033305e9d941");
		knownHashes.add("f20e61b12b64deb37bd88eab7daa20db");
		knownHashes.add("bbf603fb6fa054092a4fbe2abf4aa6c8");
		knownHashes.add("132f87ba93cc3de7a9eb94fc4b735925");
		knownHashes.add("692376e659ebc091d78465f6b3aa00c8");
		knownHashes.add("8e63f34e3cbbdc3559920df3f0736d1c");
		knownHashes.add("2de7d0599e492e48d29d909975221ad4");
		knownHashes.add("e489b228a241495f48d204da01de0d44");
		knownHashes.add("24fb0c82a907a560129b61a7202465cb");
		knownHashes.add("7cb51d5d411185f507ff00c0f637e258");
		knownHashes.add("467a4e93103be29562920a9a80a45f14");
		knownHashes.add("e5183431829d19934308c9124ecc5ce1");
		knownHashes.add("41be92db185b9e9f84994750ef37d3a8");
		knownHashes.add("3da9697aa092cbd44dc016d8dda18102");
		knownHashes.add("c46e16e94775f7a24046c33ee6e331d6");
		knownHashes.add("71043b0740fd772fa6612ff0fe2c2911");
		knownHashes.add("4973669988765f54c57b28efd56a4d85");
		knownHashes.add("7b0f53b59a0b845d49fbd672b43c30d9");
		knownHashes.add("4501e295bc998eb6ceaa46e03baccc15");
		knownHashes.add("c3308d99ad8a6e6abf7496284bc4b912");
		knownHashes.add("4e4d8d2d6f8761ade4b753f4c088acbe");
		knownHashes.add("95b6f12a5c2aaf28da33a777e1eff32c");
		knownHashes.add("89c35257c0a23083db918e43a453fc0f");
		knownHashes.add("cc99a994e00ade8db73b4117fecd4480");
		knownHashes.add("0239e3c3314c153288f2995d13c9a641");
		knownHashes.add("9cba9c9cea19c08afaa26b06c04b3707");
		knownHashes.add("8d46fa48e0a235ed9d767aaadad5ca69");
		knownHashes.add("04981491e443bfb65e701d6dc85af35b");
		knownHashes.add("fee7122da702bf7968bbfab08c6f5c51");
		knownHashes.add("72e2a478caabb4e0592e693a97571872");
		knownHashes.add("1f32f224a4e51a7d927d67f8f9929036");
		knownHashes.add("0900f591f013e035cbc516f7bff2f59c");
		knownHashes.add("84f3500c672a1e5a96195f48f0be3995");
		knownHashes.add("32a114d52b992ecc22a06560fb135744");
		knownHashes.add("e9b7adad7a694219efd579a9d0a1b023");
		knownHashes.add("b804b0ffa8df13453730968b273fef96");
		knownHashes.add("9d316505a6420bdec9e3f6e0c86e192d");
		knownHashes.add("dbe1cb3f3a3ef76a5a14d3c8bbb3a058");
		knownHashes.add("d7ff1bec3c0abd329e6c4581f415a5ba");
		knownHashes.add("c682784e54116350570f56455655ae6f");
		knownHashes.add("2d25a72087efe9a0f3733c14520d57ff");
		knownHashes.add("21f30911f2bc3e9cbc65ecd02f8f013f");
		knownHashes.add("d7ff1bec3c0abd329e6c4581f415a5ba");
		knownHashes.add("b804b0ffa8df13453730968b273fef96");
		knownHashes.add("fd58a1659323e691f250c3e2b6869238");
		knownHashes.add("18c3f89c2a49cbb3568de261ed9aabb3");
	}

}
