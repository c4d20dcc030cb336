/*
 * Reads a properties-format license, checks its key against an MD5 checksum built from six of its
 * fields, and exposes the resulting status and feature set. load parses the stream and passes the
 * Properties to the package constructor, which calls determineStatus (which in turn uses
 * computeChecksum and padLeft) and parseFeatures. determineStatus also writes the parsed
 * expiration Date back into the same Properties, and getExpirationDate later reads it from there.
 * The static instance field holds the license that requireFeature checks; it starts as the
 * unlicensed default and callers replace it by assignment.
 */
package com.jallavan.pdf;

import com.jallavan.InsufficientLicenseException;
import com.jallavan.PDF;
import com.jallavan.PDF.Feature;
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

public class License {
	private static final Log log = LoggingRegistry.getLog(License.class);

	/**
	 * Static initializers run in textual order, so this runs before revokedKeys is assigned; it
	 * works only because unlicensed() goes through the no-argument constructor, which never
	 * reaches determineStatus and so never reads revokedKeys.
	 */
	public static License instance = unlicensed();

	private static final Random random = new Random();

	/**
	 * None comes only from the no-argument constructor, while Valid, Invalid and Expired are
	 * produced by determineStatus; isValid and isExpired each test for exactly one of these
	 * values.
	 */
	public enum LicenseStatus {
		None,
		Valid,
		Invalid,
		Expired
	}

	/**
	 * Holds the raw license entries plus the "expDtObj" Date that determineStatus may add, so it
	 * can hold a non-String value alongside the text entries.
	 */
	final private Properties properties;
	/**
	 * Only used to name where the license came from in the requireFeature error message; null for
	 * the unlicensed default.
	 */
	final private String source;
	final private LicenseStatus status;
	/**
	 * Parsed once at construction and returned as the same set by getFeatures, so a caller that
	 * changes that set also changes what hasFeature and requireFeature see.
	 */
	final private Set<Feature> features;

	/**
	 * Builds the default license from an empty Properties without calling determineStatus, which
	 * would throw because there is no key; the result has status None and the feature set {Base}.
	 */
	private License() {
		properties = new Properties();
		source = null;
		status = LicenseStatus.None;
		features = parseFeatures(properties.getProperty("features", ""));
	}

	/**
	 * status must be computed before the fields are read later: determineStatus may add "expDtObj"
	 * to the same Properties object that is stored here, so getExpirationDate sees the Date it
	 * parsed.
	 */
	License(Properties properties, String source) {
		status = determineStatus(properties);
		features = parseFeatures(properties.getProperty("features", ""));
		this.source = source;
		this.properties = properties;
	}

	/**
	 * Properties.load reads key=value lines and leaves the stream open, so the caller still owns
	 * and closes it; an IllegalStateException from determineStatus (no key, bad date) propagates
	 * out of here.
	 */
	public static License load(InputStream in, String source) throws IOException {
		Properties p = new Properties();
		p.load(in);
		return new License(p, source);
	}

	public static License unlicensed() {
		return new License();
	}

	public String getSource() {
		return source;
	}

	public final boolean isValid() {
		return status == LicenseStatus.Valid;
	}

	public final boolean isExpired() {
		return status == LicenseStatus.Expired;
	}

	public final String getType() {
		return properties.getProperty("type", "");
	}

	/**
	 * Returns the Date stored by determineStatus, or null when the license had no expiration_dt,
	 * its key did not match, or it is the unlicensed default.
	 */
	public final Date getExpirationDate() {
		return (Date) properties.get("expDtObj");
	}

	public final String getProduct() {
		return properties.getProperty("product", "");
	}

	/**
	 * Reads only the first single digit that follows a "v" in the product text: "PDF v3" gives 3,
	 * "v12" gives 1, and text with no "v" followed by a digit gives 0.
	 */
	public int getProductVersion() {
		String prod = properties.getProperty("product", "");
		Matcher m = Pattern.compile("v(\\d)").matcher(prod);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		return 0;
	}

	public final String getName() {
		return properties.getProperty("name", "");
	}

	/**
	 * Always contains at least Feature.Base, because parseFeatures adds it before reading any
	 * names.
	 */
	public Set<Feature> getFeatures() { return features; }

	/**
	 * Covers only name, type, product, order_number, expiration_dt and features; the key itself
	 * and any other entry, such as "expDtObj", are not part of the digest, so they can change
	 * without affecting the result.
	 */
	public static final String computeChecksum(Properties props) {
		String nm = props.getProperty("name", ""), ty = props.getProperty("type", ""),
			pr = props.getProperty("product", ""), ordNum = props.getProperty("order_number", ""),
			expDt = props.getProperty("expiration_dt", ""), fs = props.getProperty("features", "");
		// Every field is padded to the longest field's length so the loop below can read one
		// character of each at every index without going out of range.
		int maxLen = Math.max(fs.length(), Math.max(ordNum.length(), Math.max(nm.length(),
				Math.max(expDt.length(), Math.max(ty.length(), pr.length())))));
		// padLeft adds leading spaces; with name "Ab" and type "X" as the longest fields, maxLen
		// is 2, so name stays "Ab", type becomes " X" and the four empty fields become two spaces
		// each.
		nm = padLeft(maxLen, nm);
		ty = padLeft(maxLen, ty);
		pr = padLeft(maxLen, pr);
		ordNum = padLeft(maxLen, ordNum);
		expDt = padLeft(maxLen, expDt);
		fs = padLeft(maxLen, fs);
		// A null digester means MD5 is unavailable, and status cannot be decided without it, so
		// the failure is raised here rather than treating the license as invalid.
		MessageDigest md = MiscUtilities.createMD5Digester();
		if (md == null) {
			throw new IllegalStateException("Cannot verify license file -- MD5 MessageDigest implementation not available.");
		}
		// Feeds one character from each of the six fields in fixed order per index; for the "Ab"/"
		// X" example the bytes are 'A', ' ', ' ', ' ', ' ', ' ' and then 'b', 'X', ' ', ' ', ' ',
		// ' '. Changing the field order or the padding changes every key.
		for (int i = 0; i < maxLen; i++) {
			// The cast keeps only the low 8 bits of each char, so characters above 255 are reduced
			// to a byte before hashing.
			md.update((byte) nm.charAt(i));
			md.update((byte) ty.charAt(i));
			md.update((byte) pr.charAt(i));
			md.update((byte) ordNum.charAt(i));
			md.update((byte) expDt.charAt(i));
			md.update((byte) fs.charAt(i));
		}
		// When every field is empty maxLen is 0, the loop never runs, and the digest is taken over
		// no bytes at all.
		byte[] digested = md.digest();
		return MiscUtilities.toHex(digested);
	}

	/**
	 * Every path either throws or assigns stat, so the result is never null. A missing key throws,
	 * a mismatched key gives Invalid, and a matching key starts as Valid and may then be lowered
	 * by the expiration, revoked-key or Evaluation checks.
	 */
	public static final LicenseStatus determineStatus(Properties props) {
		LicenseStatus stat = null;
		String key = props.getProperty("key");
		if (key == null) {
			throw new IllegalStateException("No key found in license file.");
		} else if (key.equals(computeChecksum(props))) {
			stat = LicenseStatus.Valid;
			String expStr = props.getProperty("expiration_dt", ""), lType = props.getProperty("type", "");
			// When an expiration date is present, only the date decides between Valid and Expired;
			// the revoked-key and Evaluation checks below are reached only when expiration_dt is
			// empty or absent.
			if (expStr != null && expStr.length() > 0) {
				try {
					Date ed = PDFDateParser.parseDateString(expStr);
					// Stored in the caller's Properties before the date comparison, so even an
					// expired license exposes its date through getExpirationDate.
					props.put("expDtObj", ed);
					// Compared with the current time at the moment of the call, so a license whose
					// date is still ahead stays Valid even after that date passes while the object
					// exists.
					if (ed.before(new Date())) {
						stat = LicenseStatus.Expired;
					}
				} catch (Throwable t) {
					throw new IllegalStateException("Error parsing expiration date in license file [" + expStr + "]");
				}
			} else if (revokedKeys.contains(key)) {
				stat = LicenseStatus.Expired;
			} else if (lType.equals("Evaluation")) {
				stat = LicenseStatus.Invalid;
			}
		} else {
			stat = LicenseStatus.Invalid;
		}
		return stat;
	}

	/**
	 * Returns the input unchanged when it is already len or more characters long, because the loop
	 * then does not run; in computeChecksum len is always the maximum, so every result is exactly
	 * len characters.
	 */
	private static final String padLeft(int len, String in) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = len - in.length(); i > 0; i--) {
			sb.append(' ');
		}
		sb.append(in);
		return sb.toString();
	}

	/**
	 * Exact set membership on the feature set built at construction; the license status is not
	 * consulted here.
	 */
	public boolean hasFeature(Feature feature) {
		return features.contains(feature);
	}

	/**
	 * Names are split on commas with no trimming and matched case-sensitively against the enum
	 * constant names, so "Base, Forms" keeps "Base" but drops " Forms" because of its leading
	 * space.
	 */
	private static Set<Feature> parseFeatures(String in) {
		// An empty features string splits into one empty name, which valueOf rejects, so an absent
		// features entry yields just {Base}.
		String[] fs = in.split(",");
		Set<Feature> featureSet = new HashSet<Feature>();
		featureSet.add(Feature.Base);
		for (String f : fs) {
			// "All" adds every Feature constant, and any other names in the list add nothing
			// beyond that.
			if (f.equals("All")) {
				featureSet.addAll(Arrays.asList(Feature.values()));
			} else {
				try {
					featureSet.add(Feature.valueOf(f));
				} catch (IllegalArgumentException iae) {
					// unknown feature names are ignored
				}
			}
		}
		return featureSet;
	}

	/**
	 * Checks only while the current instance is Valid; for None, Invalid or Expired the method
	 * returns without throwing, whatever feature is asked for.
	 */
	public static final void requireFeature(PDF.Feature feature) {
		if (instance.isValid()) {
			if (!instance.hasFeature(feature)) {
				// The message names the license's source, which is null for the unlicensed default
				// and so appears as "null" in the text.
				throw new InsufficientLicenseException(
					String.format(
						"Cannot proceed, current license (loaded from %s) does not include %s feature",
						instance.getSource(),
						feature));
			}
		}
	}

	// keys treated as expired when the license carries no expiration date
	private static final Set<String> revokedKeys = new HashSet<String>();

	static {
		// The set is filled once during class initialization, after instance has already been
		// built; adding a key that is already present leaves the HashSet unchanged, so each key is
		// held once however often it appears.
		revokedKeys.add("21059533947c25bbf93417625ad8386d");
		revokedKeys.add("1f31878d45a3ccb10135a0eadb5830ed");
		revokedKeys.add("347e90ca926f29b50ab89a619a17f667");
		revokedKeys.add("dc8080f56c0ee2e1080e9a109f54baab");
		revokedKeys.add("5b198cb115b6a17f3f43ce0a8c371c1f");
		revokedKeys.add("71daccf6b7e6f262feba8f3e8759e1fd");
		revokedKeys.add("1e8f6238d240682a00c8254a8d0cf959");
		revokedKeys.add("6b1d48f1bb6d7ae997b5c311af75b9df");
		revokedKeys.add("f7ed2efd04a5210bb93c44188840f566");
		revokedKeys.add("d93cb69b06fe1e85e0097d2dfb856ece");
		revokedKeys.add("254645abcb0fc1c1985e226a60db342e");
		revokedKeys.add("8b3f089be8759e9b69291783a814a313");
		revokedKeys.add("41be92db185b9e9f84994750ef37d3a8");
		revokedKeys.add("c8f9461ba2d07f23cace6605213fb06d");
		revokedKeys.add("a6b475f8f17afa59c8c82e52911fc2c9");
		revokedKeys.add("33465f7c627d713d08c72547051aa0b4");
		revokedKeys.add("8b15443e1b9e0a106fc9b6a52319afde");
		revokedKeys.add("f22cb2949d3180d5ef86e3e108353d16");
		revokedKeys.add("a490d39af9f70d5a251461ce57bf21ce");
		revokedKeys.add("54028cb0526527b95b911602d3d2fd10");
		revokedKeys.add("03d7a19de68896200c838124e51acac8");
		revokedKeys.add("a9eca64d431986152fc751a0e0d77e75");
		revokedKeys.add("b770b7d11bf4a737cd7e868b1b48603b");
		revokedKeys.add("7bcafa247a8c0045d76b19dcc5ead94b");
		revokedKeys.add("85a133519422c12b0489ff1b121e76fd");
		revokedKeys.add("b6719bf2097b7fcd2c42e78fef8f69c7");
		revokedKeys.add("253c3976ffc026431c92cf1c326c435f");
		revokedKeys.add("c998ed42f0e4fba132be61b2dbbf627d");
		revokedKeys.add("8d505b0bb40d6310e25aede64fcd4bef");
		revokedKeys.add("1852dc316cb395f9ec2e0d90e8639890");
		revokedKeys.add("77eed180c6255f2816eeeea71a849bdd");
		revokedKeys.add("288496b8ebf06dc2d17d4e140f2e7f74");
		revokedKeys.add("40502b878cd7fcb8827f6ac9d00882d7");
		revokedKeys.add("227448b4c6aeda512e8e9655a7c6857b");
		revokedKeys.add("73ac317234e0bcde875e8b0fb5834af1");
		revokedKeys.add("982e36022e7e6f928dfab127ac240d13");
		revokedKeys.add("4c57426dcb88a79a8310bf379e2751f2");
		revokedKeys.add("8c1a2f1a0c251f262ff9d6f4cf415ec5");
		revokedKeys.add("9e81cadd8764b203c3c7f23829814eb3");
		revokedKeys.add("ff1deaa32902b2cf10cf033305e9d941");
		revokedKeys.add("f20e61b12b64deb37bd88eab7daa20db");
		revokedKeys.add("f20e61b12b64deb37bd88eab7daa20db");
		revokedKeys.add("b505350399ac538f5c0a9d61ded5b3a2");
		revokedKeys.add("107b9e0cca2910167e7b60b87e092cef");
		revokedKeys.add("33de8c15c78383c708ed6903b3ba76a6");
		revokedKeys.add("bee99cdac4bd0fc4c9889b28620927b2");
		revokedKeys.add("6eb669e4f9b5b6ed4aefbab9049fe2fd");
		revokedKeys.add("9400b0e80c33d5a58141fac6aedc8be7");
		revokedKeys.add("df59406daff8aef1e4d10a14185b8cb4");
		revokedKeys.add("35132cc9f39872a3f4d1cd33201b5257");
		revokedKeys.add("b1e14224109e36bf0e43debaf37638fc");
		revokedKeys.add("c6d27ef788c47eeaa0f18bee90f0786a");
		revokedKeys.add("913690502877f7df92ed60c7a05f8193");
		revokedKeys.add("f017770be26c7570a616fcaed1134ead");
		revokedKeys.add("1f9d7b4f3748ff5f5e648e05ceac9b50");
		revokedKeys.add("3dd53233a535c45d604a6c682755af70");
		revokedKeys.add("52b74d616f4bf51ab9b098edc63edf01");
		revokedKeys.add("3e68bc4582a7b39d1e49ee61a9db6807");
		revokedKeys.add("f5fc8208e62fc96151b9d524d2295fe9");
		revokedKeys.add("dc598c668bfd46e3769945bd2ab7f7d2");
		revokedKeys.add("31783133dc52483654588abff5faa84b");
		revokedKeys.add("93f9e20d0019dd630fbebfedabd04558");
		revokedKeys.add("e489b228a241495f48d204da01de0d44");
		revokedKeys.add("435515eea9f6f2086eec2dbc98490998");
		revokedKeys.add("988673d82c842add642cdd52acf05840");
		revokedKeys.add("82ee0aacb1afcce7450f8a1b8ca0980c");
		revokedKeys.add("7303b43d1a214b227796ca052e00962d");
		revokedKeys.add("f27d5fb90a03df2a487a2e710f12fd86");
		revokedKeys.add("e8fd6f5cdb733fec0af0d061426886dc");
		revokedKeys.add("84f285411b06538ea6451acaf38d3d69");
		revokedKeys.add("225de1863267980a1bd7bf9f692aa19d");
		revokedKeys.add("7becf1244feaef20b1fb86376d3d00c9");
		revokedKeys.add("412d45d5dc68215719ff3c5dfcfd7986");
		revokedKeys.add("ae4306ceed9ab7f3d64ca11c071872a2");
		revokedKeys.add("356d17d577997c7b11eaf79a300b3370");
		revokedKeys.add("5f6c1d89784c6abfee6e1ab0aff6fc62");
		revokedKeys.add("d57b8ad480e830336aa5631e288193e2");
		revokedKeys.add("290322ca28b41db9d72c3b8756a0cc8d");
		revokedKeys.add("435a7a46c989288f882a4595f13f489d");
		revokedKeys.add("4c4f2f25b9c5bcfd6d566094397ae53a");
		revokedKeys.add("2670860fa9ca0284ddba611f8c6379cb");
		revokedKeys.add("f9edc90a1dfc2c16fac2675fe53eb9ed");
		revokedKeys.add("60507f054ea9940327600499db25fc6d");
		revokedKeys.add("57fc6d927230475d714b3646358f155f");
		revokedKeys.add("6442b0519fdcc8af24ea1d68fba22c96");
		revokedKeys.add("5b0cffef71dfef88a95a9813fd6f5cc4");
		revokedKeys.add("7b0f53b59a0b845d49fbd672b43c30d9");
		revokedKeys.add("4501e295bc998eb6ceaa46e03baccc15");
		revokedKeys.add("c3308d99ad8a6e6abf7496284bc4b912");
		revokedKeys.add("4c066bf67c08a4f6e62f2a04a1373ecc");
		revokedKeys.add("92128273a551285fa30f4d8198b3794c");
		revokedKeys.add("730e6c4f42ae54461cc88a4f37b39cd4");
		revokedKeys.add("8188729538462bdb59210c2c4161f133");
		revokedKeys.add("b718286be98b5ffdc56ddaef63e6b516");
		revokedKeys.add("d99adcdc8da258fc616d3cf9f47f83ed");
		revokedKeys.add("617ce8449fb81eb02cbb4c6b437d9238");
		revokedKeys.add("e855b3a1af74aac121506dea6ece278e");
		revokedKeys.add("9fd7da4af23372d0a04a4f7b71f23034");
		revokedKeys.add("cc4129f779fdc0ca93617263f42759c2");
		revokedKeys.add("e4cc6d3e320a98af71ad7adca2eff7c0");
		revokedKeys.add("d4a9866b6c5add0a5dee542617f1f052");
		revokedKeys.add("77df09899cf3e41f512f58e5ed2e9bb3");
		revokedKeys.add("34c654f7630bc51482ec645ac040e4d5");
		revokedKeys.add("3fc3e754695c36ac313c2022b4c053c7");
		revokedKeys.add("b95506bcf39d3f150a23836c409da147");
		revokedKeys.add("7cb72926e28a0d303f4c487fbc541d6b");
		revokedKeys.add("0c203abcbbb3f0218f55411bd252c141");
		revokedKeys.add("5e31c71943f3ff657ae008776f542cde");
		revokedKeys.add("c56b923144357a2f8aeca1fbd0723a64");
		revokedKeys.add("c6b5e3eb2cd3abc61e47063e0d9e4f97");
		revokedKeys.add("69a29ef4b637878c00ae776bb6a1fd8a");
		revokedKeys.add("9f71fa9afa1b95a14c24cd273620a488");
		revokedKeys.add("179950bea2524821e25c02c3c3c70d7a");
		revokedKeys.add("631962eff9c17c354166efe4b96af169");
		revokedKeys.add("f81bead0feb6dc78bfb93d1407f78f43");
		revokedKeys.add("fd74784842acf075122417b29620dcb7");
		revokedKeys.add("d4e127b4cb6e1e6777358e6b3049fb95");
		revokedKeys.add("f684ebf89f8768924568d1a9ece686a8");
		revokedKeys.add("cc66cbdefe896370183db9d3658c0bec");
		revokedKeys.add("8dffdea35109fda3acc86bcbd90ebee4");
		revokedKeys.add("623251f1b4571dbf1a0efe7266a50b9e");
		revokedKeys.add("14d62164835795d613d503c80e637912");
		revokedKeys.add("412e74b6167cfb4a5ea9c454f1d7cf1e");
		revokedKeys.add("b79a3f58e1bef631be95e112af9bd7ce");
		revokedKeys.add("09fb47bfbf901af4f7473589efa577c7");
		revokedKeys.add("a6c0a7921b1d1cda18c24b127d44b312");
		revokedKeys.add("0b0e776a8520b6aed7d9bd4c859e8be8");
		revokedKeys.add("e493a642b246a9801b923e4aa0fafff8");
		revokedKeys.add("692ca1d3bddb696f383d5bb6cfe3d07d");
		revokedKeys.add("a50ecfa0cee211732ef28fcfddc095b5");
		revokedKeys.add("364845a9a93fcd0fd02488ff87015342");
		revokedKeys.add("1bfa7063c5479ac27d51f42d5c896ef9");
		revokedKeys.add("50dfd7b5f01f889654340ca61d4d7ae3");
		revokedKeys.add("1bfa7063c5479ac27d51f42d5c896ef9");
		revokedKeys.add("d12a6df49a7a624e462f092c5967e5cb");
		revokedKeys.add("4293992cea7f585715760f977bc2d3e2");
		revokedKeys.add("137dab6ad6f3225708ce5888e915e890");
		revokedKeys.add("6655e6bb68fd876332a267671dbd44d4");
		revokedKeys.add("6046fa849512a3500c5d463f35167444");
		revokedKeys.add("cc1283116cd3c9724ca27230e1670464");
		revokedKeys.add("80a66c2e0da9e279a19742629f2f2545");
		revokedKeys.add("cec64da33bc144cab8d28a35af2d1a28");
		revokedKeys.add("c9bef13a0da8d174a7d11358c4f55a5e");
		revokedKeys.add("5feef8c0f0f25208ccb673b3ecde1257");
		revokedKeys.add("f69f69b0b954638d370deda746d3db0c");
		revokedKeys.add("c981f483c5f343e567d8c9d3821d3924");
		revokedKeys.add("24fe81905756ad18a3b526e51dca3b42");
		revokedKeys.add("ccc73bfd78facee0b7b4e013ec18d7d9");
		revokedKeys.add("69a20320964432127e76c727018257ee");
		revokedKeys.add("03916ae9f37e8d628d7e318d7bf92a87");
		revokedKeys.add("f87b788b1483c1bde69911f7dd8864c1");
		revokedKeys.add("c8107043d7ef45e95f46b2dc6b8bf15b");
		revokedKeys.add("c0ba96957b857c8c808f019f0ecb1db0");
		revokedKeys.add("8bccd89ac88b4938060108be66dec6ee");
		revokedKeys.add("528c4ea67456ccf70bd482b7116ff76d");
		revokedKeys.add("5f51015f1066a7a709ff19faf1af16e9");
		revokedKeys.add("4dfa313dfb8f746b5d154dfa4abf080c");
		revokedKeys.add("088049b78d4ea22c7d1e833427d2f160");
		revokedKeys.add("c25eff91d6bae7d3b8311519795d776b");
		revokedKeys.add("0f817d7cd61c90e83304e169b468fd0f");
		revokedKeys.add("ca989052c1a5f8d7c10e94cdbb2ec532");
		revokedKeys.add("0411db56b8f96e2989dba88fa58d9e08");
		revokedKeys.add("29676ba9668f35228d68428c1d0639d1");
		revokedKeys.add("ef4a07648d03fe3f70f21e5ff22a3b77");
		revokedKeys.add("37afe6fa145a17dfdcdf831ce41db9dc");
		revokedKeys.add("d553e159a4ad79f804df02a2006c4511");
		revokedKeys.add("6ea74f7f9e9039c4df4b05dedd06dbc8");
		revokedKeys.add("9f462c3c150705c01b0cf91c0d381a3e");
		revokedKeys.add("4c3eb1033cdb366a1f6a5650a8285f50");
		revokedKeys.add("ca455b0a57597625b9427844fcf980d6");
		revokedKeys.add("f22cb2949d3180d5ef86e3e108353d16");
		revokedKeys.add("a490d39af9f70d5a251461ce57bf21ce");
		revokedKeys.add("54028cb0526527b95b911602d3d2fd10");
		revokedKeys.add("03d7a19de68896200c838124e51acac8");
		revokedKeys.add("a9eca64d431986152fc751a0e0d77e75");
		revokedKeys.add("4dc7c1b3b7ba6132dbf6c3384f22d170");
		revokedKeys.add("abd0f8ad6e951055a37d4cee45bb204d");
		revokedKeys.add("9e81cadd8764b203c3c7f23829814eb3");
		revokedKeys.add("ff1deaa32902b2cf10cf033305e9d941");
		revokedKeys.add("f20e61b12b64deb37bd88eab7daa20db");
		revokedKeys.add("bbf603fb6fa054092a4fbe2abf4aa6c8");
		revokedKeys.add("132f87ba93cc3de7a9eb94fc4b735925");
		revokedKeys.add("692376e659ebc091d78465f6b3aa00c8");
		revokedKeys.add("8e63f34e3cbbdc3559920df3f0736d1c");
		revokedKeys.add("2de7d0599e492e48d29d909975221ad4");
		revokedKeys.add("e489b228a241495f48d204da01de0d44");
		revokedKeys.add("24fb0c82a907a560129b61a7202465cb");
		revokedKeys.add("7cb51d5d411185f507ff00c0f637e258");
		revokedKeys.add("467a4e93103be29562920a9a80a45f14");
		revokedKeys.add("e5183431829d19934308c9124ecc5ce1");
		revokedKeys.add("41be92db185b9e9f84994750ef37d3a8");
		revokedKeys.add("3da9697aa092cbd44dc016d8dda18102");
		revokedKeys.add("c46e16e94775f7a24046c33ee6e331d6");
		revokedKeys.add("71043b0740fd772fa6612ff0fe2c2911");
		revokedKeys.add("4973669988765f54c57b28efd56a4d85");
		revokedKeys.add("7b0f53b59a0b845d49fbd672b43c30d9");
		revokedKeys.add("4501e295bc998eb6ceaa46e03baccc15");
		revokedKeys.add("c3308d99ad8a6e6abf7496284bc4b912");
		revokedKeys.add("4e4d8d2d6f8761ade4b753f4c088acbe");
		revokedKeys.add("95b6f12a5c2aaf28da33a777e1eff32c");
		revokedKeys.add("89c35257c0a23083db918e43a453fc0f");
		revokedKeys.add("cc99a994e00ade8db73b4117fecd4480");
		revokedKeys.add("0239e3c3314c153288f2995d13c9a641");
		revokedKeys.add("9cba9c9cea19c08afaa26b06c04b3707");
		revokedKeys.add("8d46fa48e0a235ed9d767aaadad5ca69");
		revokedKeys.add("04981491e443bfb65e701d6dc85af35b");
		revokedKeys.add("fee7122da702bf7968bbfab08c6f5c51");
		revokedKeys.add("72e2a478caabb4e0592e693a97571872");
		revokedKeys.add("1f32f224a4e51a7d927d67f8f9929036");
		revokedKeys.add("0900f591f013e035cbc516f7bff2f59c");
		revokedKeys.add("84f3500c672a1e5a96195f48f0be3995");
		revokedKeys.add("32a114d52b992ecc22a06560fb135744");
		revokedKeys.add("e9b7adad7a694219efd579a9d0a1b023");
		revokedKeys.add("b804b0ffa8df13453730968b273fef96");
		revokedKeys.add("9d316505a6420bdec9e3f6e0c86e192d");
		revokedKeys.add("dbe1cb3f3a3ef76a5a14d3c8bbb3a058");
		revokedKeys.add("d7ff1bec3c0abd329e6c4581f415a5ba");
		revokedKeys.add("c682784e54116350570f56455655ae6f");
		revokedKeys.add("2d25a72087efe9a0f3733c14520d57ff");
		revokedKeys.add("21f30911f2bc3e9cbc65ecd02f8f013f");
		revokedKeys.add("d7ff1bec3c0abd329e6c4581f415a5ba");
		revokedKeys.add("b804b0ffa8df13453730968b273fef96");
		revokedKeys.add("fd58a1659323e691f250c3e2b6869238");
		revokedKeys.add("18c3f89c2a49cbb3568de261ed9aabb3");
		revokedKeys.add("058c2416811baa2ae84c70be15975d03");
		revokedKeys.add("9fc03ecb86219db9cd8db88dff34ca2f");
		revokedKeys.add("7ef2e26380afb9a84565ce25be8a7327");
		revokedKeys.add("a655a23ac6b03bfeffae073e75306cb2");
		revokedKeys.add("d17fc75ffebc34987c847640c0c83717");
		revokedKeys.add("abf036c77e3746dbb7559515c67eb5de");
		revokedKeys.add("3d849d3427ea7bd167c6ece89d98b012");
		revokedKeys.add("396f735be849371ca4fdd2933203ab86");
		revokedKeys.add("8ef0922c22121a7bc58a5aad42d08338");
		revokedKeys.add("e8bc01be7ecdebb0872a365e8464d2e6");
		revokedKeys.add("ecb05776fd9e9e30f84334d92f1de518");
		revokedKeys.add("396f735be849371ca4fdd2933203ab86");
		revokedKeys.add("8ef0922c22121a7bc58a5aad42d08338");
		revokedKeys.add("e8bc01be7ecdebb0872a365e8464d2e6");
		revokedKeys.add("ecb05776fd9e9e30f84334d92f1de518");
		revokedKeys.add("6a30c151cf7a41c44f9684c8afa678df");
		revokedKeys.add("0e942a2bc47aa6593b95343213a8767e");
		revokedKeys.add("156fe78b452b0e7e7ea8ac043e768582");
		revokedKeys.add("2c8696cba86bcda2739b3c8543b07d7a");
		revokedKeys.add("0408008ee5eb054d68ac8bf4c95e996a");
		revokedKeys.add("25f40283486fed1a76777aced500b6be");
		revokedKeys.add("b6728d543d23fbc5ffdd9df460b0bb4d");
		revokedKeys.add("b02ee067a5cbfe212458c0cd57474225");
		revokedKeys.add("3cbf38b239471805be6fe9277fec6d9d");
		revokedKeys.add("e04be3be7e55833a630cfd9322f29b40");
		revokedKeys.add("b80d607e7175066fb1b0a1c35758c058");
		revokedKeys.add("db44a37e1f52e5f55225a6697c8042a7");
		revokedKeys.add("6b04c7f847704dd16aa05785071cbd35");
		revokedKeys.add("13a5fc76ce4de6a768345728ae6f5f02");
		revokedKeys.add("c484713b7d990eab42c2ea97683d045d");
		revokedKeys.add("47a13d97a848eda65e2c3ec4099393ff");
		revokedKeys.add("b5d62d7fd6deb4864226f7c8b5133be0");
		revokedKeys.add("8cfb33b0169f13d6a985881ca7f7dca2");
		revokedKeys.add("8cb3c7a533e807c99839a1ec7679a62f");
		revokedKeys.add("172a122ef4f637126394916f8891eacf");
		revokedKeys.add("174932127dfea0621458bd7aab6f8a31");
		revokedKeys.add("8cb119831810de1d743dee733063d684");
		revokedKeys.add("009bbf618f71ad8303b319611cd143b3");
		revokedKeys.add("7f9e07a65269eb4ca2f29d61dcc14963");
		revokedKeys.add("fa8e8a9ea999594d9e16c56dd3d84a0f");
		revokedKeys.add("cdf55f02f5536be8b3647519625be71b");
		revokedKeys.add("0837c29f07fb64e59ef5b07a672ab611");
		revokedKeys.add("56262835cf129e375fa1c2f21b2ab559");
		revokedKeys.add("1d91ee91c25baba786589dce8ed7f8cc");
		revokedKeys.add("e1f209b6c002df22fe79b0ab98e12e35");
		revokedKeys.add("c65b1da8c665aee45f62786f2b1b1533");
		revokedKeys.add("db9e0e911672a6b141597ceab4ae4a40");
		revokedKeys.add("ffca46d30a36b9d3b556d62fa7f42454");
		revokedKeys.add("fd64b63ebed6e0edc992af540e40de1d");
		revokedKeys.add("d366fbfe15ae8729c7c991efaf000ce9");
		revokedKeys.add("56dfdfd1d2c5056ea2b3ddb087193b85");
		revokedKeys.add("c2f3df6a60e8fe266848a367efe4ed29");
		revokedKeys.add("d9982c7b7a974d9d4b668857318aa58e");
		revokedKeys.add("741a15284bf4024e7b66909c998d3b91");
		revokedKeys.add("933019bd7bd75590c88267a36f74b99f");
		revokedKeys.add("5a8ed11aa68c10aaca1096fe63d630da");
		revokedKeys.add("30a79b4396754c1eef4e535d5ea050b9");
		revokedKeys.add("55f14200775eeab769a1c16aa911b59f");
		revokedKeys.add("396efff561638442b2c97f39d978ea1a");
		revokedKeys.add("e1dfc8a1d8d206a6c16b5f84814bdac6");
		revokedKeys.add("2d7529b856b0edca16a9172e415d29cb");
		revokedKeys.add("595379035a51a3d3d2fe413eb860f810");
		revokedKeys.add("b987563da9d9d401c4ea65debc469e2c");
		revokedKeys.add("21d1b9e36bb25f39141d9467ab98acb0");
		revokedKeys.add("ea123640cd1087e0dfeb553fc42185f9");
		revokedKeys.add("452e559337279948cb95acf442a74b1f");
		revokedKeys.add("25204589cb8922e3a67026db51fe215b");
		revokedKeys.add("4bc4c3f629f08e146415bbca5b94bb34");
		revokedKeys.add("0f6e3e9503086b3b141cdc0bdbb36d3a");
		revokedKeys.add("cef288ca2a5a80926ebbca7e89a5ff7b");
		revokedKeys.add("34582c26a68b0c28bf12f4f9c2beb821");
		revokedKeys.add("b28c3c3ac0d9fad03800f54a51ac0f73");
		revokedKeys.add("66011acc978f6d0bf168b86f877c46c2");
		revokedKeys.add("5570653bd53b2c0a56705e01ddf5728b");
		revokedKeys.add("f61e2b7e9a04a3dc1a73e7926eda1633");
		revokedKeys.add("8943f7eec81305616bd935a1f75accec");
		revokedKeys.add("76e42cd3271eefae7acb5cf8389d13f6");
		revokedKeys.add("101fab19083f657e82cfd8c2c4a77936");
		revokedKeys.add("967e90e392855c9de4e33c1fef64645f");
		revokedKeys.add("7a39d9b25d6fb946042ee80adf1f3988");
		revokedKeys.add("0c7f7d20027c08a6e1b04732c0bfb965");
		revokedKeys.add("03ff060ab06dd1bd8097d4ff4ce8fd3d");
		revokedKeys.add("499db5e985263ff79d1900327990f45c");
		revokedKeys.add("1ad054aa17642ec106fb5419750f42bf");
		revokedKeys.add("126c6a1f9a12636ff9a084ad2f9933a1");
		revokedKeys.add("a60565e9da1579802f504a90d7a2851c");
		revokedKeys.add("5344cdf638d1a322b31d9b7156a85b98");
		revokedKeys.add("ae00bc75edb268bc200954e4d6899fc2");
		revokedKeys.add("cbde2b678639dcfe39fa7ced5dfe8411");
		revokedKeys.add("2a5e246af76fc1aac327516cc4005772");
		revokedKeys.add("cedbf37efe796d927cdd55a2b0ae5c35");
		revokedKeys.add("19064540ecb07f0e348b84c1f8e1ae8e");
		revokedKeys.add("81b5220ee3d42637150286b14b21d499");
		revokedKeys.add("32c33af182640a5328ba8880a8d1b43d");
		revokedKeys.add("b965c0d677cd93c381682ab276d460a9");
		revokedKeys.add("29bdea52ba0d6219a459a430afeb6d76");
		revokedKeys.add("0e1c5474bab8066139b6d2eefb15b6aa");
		revokedKeys.add("041dfeb13b256e87cfd9c5e5e9d96a36");
		revokedKeys.add("9bf4bfa2064ec10572c91cf0ab702f64");
		revokedKeys.add("6dc99118268a7e542b977e79048cfa62");
		revokedKeys.add("b8eea236ad6bd541511f8690a6fb4d0d");
		revokedKeys.add("20b0ee34f2b007a5cd53e568503a808d");
		revokedKeys.add("ea16222e63798a8291231448125b2042");
		revokedKeys.add("376e41dfad454ea039928f3fe7b4b7af");
		revokedKeys.add("042d5a7c6792def2dbe743cc2fc8e4bf");
		revokedKeys.add("8572b53f48eb914983e7260dbc96134d");
		revokedKeys.add("5fcac5cab86a6828a7dd8cb311f57cae");
		revokedKeys.add("09baedc4ccb571cbd4f0f63200b8e1b6");
		revokedKeys.add("77f4d627e5ceb38ad10090fa61441b9c");
		revokedKeys.add("55f14200775eeab769a1c16aa911b59f");
		revokedKeys.add("30a79b4396754c1eef4e535d5ea050b9");
		revokedKeys.add("5a8ed11aa68c10aaca1096fe63d630da");
		revokedKeys.add("7e9969c03df773db9749e94eb8be99d1");
		revokedKeys.add("e083277e25ad7ae807eda1a78a6cbee1");
		revokedKeys.add("a3cbe45d0f63a4b95cf39ef054853c05");
		revokedKeys.add("68d088da0d290f827298185d8c18ef5a");
		revokedKeys.add("7f9e07a65269eb4ca2f29d61dcc14963");
		revokedKeys.add("9b38dd0f944cb18b9544c0e4e212aebd");
		revokedKeys.add("a5d571cf78e90319c7ceae0deca7c523");
		revokedKeys.add("b0659495a59d64007a259604a3b2f7b9");
		revokedKeys.add("229915376460696330f4cd2193548eaa");
		revokedKeys.add("10a4fae18c11f28a0e792b1ee9e97204");
		revokedKeys.add("2ff6ac7269dce9d8d2c793d906275f82");
	}
}
