/*
 * Holds the PDF name tokens, object type names, keyword byte and char sequences and character
 * codes as interface constants, which are implicitly public, static and final. Most values are PDF
 * names written with their leading slash, and several constants under different names share one
 * value. A nested set class fills one shared set with object type names when the interface is
 * initialized, so code can check with a single contains call whether a /Type value is listed as
 * non-text.
 */
package com.jallavan.pdf;

import java.util.HashSet;
import java.util.Set;

/**
 * A class that implements this interface can use every constant below without qualifying it by the
 * interface name.
 */
public interface PDFConstants {
    String PRODUCT_CLASS = "PDFTextStream";
    /**
     * PRODUCT_NAME is built once, at interface initialization, from a call to
     * BuildInfo.getVersion() after a space; because of that call it is not a compile-time constant
     * and is not inlined into the classes that read it, unlike the literal strings here.
     */
    String PRODUCT_NAME = "PDFTextStream " + BuildInfo.getVersion();
    /**
     * Each NAME_ value keeps the leading slash of PDF name syntax, so it equals a name token as
     * written in the file, not the bare dictionary key.
     */
    String NAME_FONT = "/Font";
    String NAME_BASE_FONT = "/BaseFont";
    String NAME_FIRSTCHAR = "/FirstChar";
    String NAME_CHAR_WIDTHS = "/Widths";
    String NAME_MISSING_WIDTH = "/MissingWidth";
    String NAME_RESOURCES = "/Resources";
    String NAME_KIDS = "/Kids";
    String NAME_NAMES = "/Names";
    String NAME_TYPE = "/Type";
    String NAME_PARENT = "/Parent";
    String NAME_VERSION = "/Version";
    String NAME_SUBTYPE = "/Subtype";
    String NAME_SUBTYPE2 = "/Subtype2";
    /**
     * NAME_SUBTYPE_S holds the same "/S" as NAME_S, so a switch or map keyed on these strings
     * cannot tell the two apart; the meaning depends on which dictionary is being read.
     */
    String NAME_SUBTYPE_S = "/S";
    String NAME_BASE_ENCODING = "/BaseEncoding";
    String NAME_DIFFERENCES = "/Differences";
    String NAME_CONTENTS = "/Contents";
    String NAME_FILTER = "/Filter";
    String NAME_LENGTH = "/Length";
    String NAME_MATRIX = "/Matrix";
    String NAME_REGISTRY = "/Registry";
    String NAME_ORDERING = "/Ordering";
    String NAME_WRITING_MODE = "/WMode";
    String NAME_COUNT = "/Count";
    String NAME_OUTLINES = "/Outlines";
    String NAME_FIRST = "/First";
    String NAME_LAST = "/Last";
    String NAME_TITLE = "/Title";
    String NAME_NEXT = "/Next";
    String NAME_DEST = "/Dest";
    String NAME_DESTS = "/Dests";
    String NAME_D = "/D";
    String NAME_A = "/A";
    String NAME_S = "/S";
    String NAME_GOTO = "/GoTo";
    String NAME_XYZ = "/XYZ";
    String NAME_FIT_R = "/FitR";
    String NAME_ANNOTS = "/Annots";
    String NAME_M = "/M";
    String NAME_NM = "/NM";
    String NAME_RECT = "/Rect";
    String NAME_TEXT = "/Text";
    String NAME_NAME = "/Name";
    String NAME_DS = "/DS";
    String NAME_RC = "/RC";
    String NAME_Q = "/Q";
    String NAME_FREE_TEXT = "/FreeText";
    String NAME_LINK = "/Link";
    String NAME_URI = "/URI";
    String NAME_PA = "/PA";
    /**
     * This "/W" is the same string as NAME_CID_WIDTHS, and NAME_XREF_SIZE below equals NAME_SIZE;
     * only the surrounding dictionary separates their uses.
     */
    String NAME_XREF_CODELENGTHS = "/W";
    String NAME_XREF_INDEX = "/Index";
    String NAME_XREF_SIZE = "/Size";
    String NAME_ENCRYPT = "/Encrypt";
    String NAME_PREV = "/Prev";
    String NAME_ROOT = "/Root";
    String NAME_SIZE = "/Size";
    String NAME_ATTRS_INFO = "/Info";
    String NAME_FILE_ID = "/ID";
    String NAME_METADATA = "/Metadata";
    String NAME_ACROFORM = "/AcroForm";
    String NAME_XFA = "/XFA";
    String NAME_AP = "/AP";
    String NAME_AS = "/AS";
    /**
     * NAME_N is the same "/N" as NAME_OBJ_STREAM_CNT.
     */
    String NAME_N = "/N";
    String NAME_I = "/I";
    String NAME_BBOX = "/BBox";
    String NAME_DA = "/DA";
    String NAME_DR = "/DR";
    String NAME_DECODE_ASCII_85 = "/ASCII85Decode";
    /**
     * Each _ABBV constant is the short filter name that PDF allows in inline image dictionaries,
     * paired with the full name before it; JBIG2Decode, JPXDecode and Crypt have no short form
     * here, so code testing both forms covers only the filters that have a pair.
     */
    String NAME_DECODE_ASCII_85_ABBV = "/A85";
    String NAME_DECODE_ASCII_HEX = "/ASCIIHexDecode";
    String NAME_DECODE_ASCII_HEX_ABBV = "/AHx";
    String NAME_DECODE_FLATE = "/FlateDecode";
    String NAME_DECODE_FLATE_ABBV = "/Fl";
    String NAME_DECODE_LZW = "/LZWDecode";
    String NAME_DECODE_LZW_ABBV = "/LZW";
    String NAME_DECODE_RUNLENGTH = "/RunLengthDecode";
    String NAME_DECODE_RUNLENGTH_ABBV = "/RL";
    String NAME_DECODE_CCITT_FAX = "/CCITTFaxDecode";
    String NAME_DECODE_CCITT_FAX_ABBV = "/CCF";
    String NAME_DECODE_JBIG2 = "/JBIG2Decode";
    String NAME_DECODE_DCT = "/DCTDecode";
    String NAME_DECODE_DCT_ABBV = "/DCT";
    String NAME_DECODE_JPX = "/JPXDecode";
    String NAME_DECODE_CRYPT = "/Crypt";
    /**
     * Names read from an encryption dictionary's crypt filter entries; "/V2" is the value
     * NAME_CRYPT_FILTER_METHOD can hold that has its own constant.
     */
    String NAME_CRYPT_FILTERS = "/CF";
    String NAME_CRYPT_FILTER_METHOD = "/CFM";
    String NAME_CRYPT_FILTER_METHOD_V2 = "/V2";
    String NAME_CRYPT_STRING_FILTER = "/StrF";
    String NAME_CRYPT_STREAM_FILTER = "/StmF";
    String NAME_DECODE_PARAMS = "/DecodeParms";
    String NAME_DECODE_PREDICTOR = "/Predictor";
    String NAME_DECODE_COLUMNS = "/Columns";
    String NAME_COLORSPACE_DeviceGray = "/DeviceGray";
    String NAME_COLORSPACE_DeviceRGB = "/DeviceRGB";
    String NAME_COLORSPACE_DeviceCMYK = "/DeviceCMYK";
    String NAME_COLORSPACE_CalGray = "/CalGray";
    String NAME_COLORSPACE_CalRGB = "/CalRGB";
    String NAME_COLORSPACE_Lab = "/Lab";
    String NAME_COLORSPACE_ICCBased = "/ICCBased";
    String NAME_COLORSPACE_Indexed = "/Indexed";
    String NAME_COLORSPACE_Pattern = "/Pattern";
    String NAME_COLORSPACE_Separation = "/Separation";
    String NAME_COLORSPACE_DeviceN = "/DeviceN";
    /**
     * OBJ_TYPE_OBJ_STREAM and OBJ_TYPE_OBJ_STM further down both hold "/ObjStm".
     */
    String OBJ_TYPE_OBJ_STREAM = "/ObjStm";
    String NAME_OBJ_STREAM_CNT = "/N";
    String NAME_OBJ_STREAM_EXTENDS = "/Extends";
    String NAME_ENCRYPT_VERSION = "/V";
    String NAME_STD_SEC = "/Standard";
    /**
     * Single-letter keys of the standard security handler dictionary named by NAME_STD_SEC.
     */
    String NAME_STD_SEC_O = "/O";
    String NAME_STD_SEC_P = "/P";
    String NAME_STD_SEC_R = "/R";
    String NAME_STD_SEC_U = "/U";
    /**
     * These OBJ_TYPE_ values are /Type names; OBJ_TYPES_NONTEXT below is filled from its own
     * string literals, not from these constants, so editing one here leaves that set unchanged.
     */
    String OBJ_TYPE_ACTION = "/Action";
    String OBJ_TYPE_ANNOTATION = "/Annot";
    String OBJ_TYPE_BEAD = "/Bead";
    String OBJ_TYPE_BORDER = "/Border";
    String OBJ_TYPE_CATALOG = "/Catalog";
    String OBJ_TYPE_CMAP = "/CMap";
    String OBJ_TYPE_CRYPT_FILTER = "/CryptFilter";
    String OBJ_TYPE_CRYPT_FILTER_DECODE_PARAMS = "/CryptFilterDecodeParams";
    String OBJ_TYPE_EMBEDDED_FILE = "/EmbeddedFile";
    String OBJ_TYPE_ENCODING = "/Encoding";
    String OBJ_TYPE_EXT_G_STATE = "/ExtGState";
    String OBJ_TYPE_FILE_SPEC = "/Filespec";
    /**
     * Several OBJ_TYPE_ strings repeat NAME_ strings: "/Font", "/FontDescriptor", "/Metadata",
     * "/Outlines" and "/Pattern" each appear under both prefixes.
     */
    String OBJ_TYPE_FONT = "/Font";
    String OBJ_TYPE_FONT_DESCRIPTOR = "/FontDescriptor";
    String OBJ_TYPE_FW_PARAMS = "/FWParams";
    String OBJ_TYPE_GROUP = "/Group";
    String OBJ_TYPE_HALFTONE = "/Halftone";
    String OBJ_TYPE_IMAGE = "/Image";
    String OBJ_TYPE_MASK = "/Mask";
    String OBJ_TYPE_MCR = "/MCR";
    String OBJ_TYPE_MEDIACLIP = "/MediaClip";
    String OBJ_TYPE_MEDIA_DURATION = "/MediaDuration";
    String OBJ_TYPE_MEDIA_OFFSET = "/MediaOffset";
    String OBJ_TYPE_MEDIA_PERMISSIONS = "/MediaPermissions";
    String OBJ_TYPE_MEDIA_PLAYER_INFO = "/MediaPlayerInfo";
    String OBJ_TYPE_MEDIA_PLAYERS = "/MediaPlayers";
    String OBJ_TYPE_MEDIA_PLAY_PARAMS = "/MediaPlayParams";
    String OBJ_TYPE_MEDIA_SCREEN_PARAMS = "/MediaScreenParams";
    String OBJ_TYPE_METADATA = "/Metadata";
    String OBJ_TYPE_MIN_BIT_DEPTH = "/MinBitDepth";
    String OBJ_TYPE_MIN_SCREEN_SIZE = "/MinScreenSize";
    String OBJ_TYPE_NAV_NODE = "/NavNode";
    String OBJ_TYPE_OBJR = "/OBJR";
    String OBJ_TYPE_OBJ_STM = "/ObjStm";
    String OBJ_TYPE_OCG = "/OCG";
    String OBJ_TYPE_OCMD = "/OCMD";
    String OBJ_TYPE_OPI = "/OPI";
    String OBJ_TYPE_OUTLINES = "/Outlines";
    String OBJ_TYPE_OUTPUT_INTENT = "/OutputIntent";
    String OBJ_TYPE_PAGE = "/Page";
    String OBJ_TYPE_PAGE_LABEL = "/PageLabel";
    String OBJ_TYPE_PAGES = "/Pages";
    String OBJ_TYPE_PATTERN = "/Pattern";
    String OBJ_TYPE_RENDITION = "/Rendition";
    String OBJ_TYPE_SIG = "/Sig";
    String OBJ_TYPE_SIG_FIELD_LOCK = "/SigFieldLock";
    String OBJ_TYPE_SIG_REF = "/SigRef";
    String OBJ_TYPE_SLIDE_SHOW = "/SlideShow";
    String OBJ_TYPE_SOFTWARE_IDENTIFIER = "/SoftwareIdentifier";
    String OBJ_TYPE_SOUND = "/Sound";
    String OBJ_TYPE_SPIDER_CONTENT_SET = "/SpiderContentSet";
    String OBJ_TYPE_STRUCT_ELEM = "/StructElem";
    String OBJ_TYPE_STRUCT_TREE_ROOT = "/StructTreeRoot";
    String OBJ_TYPE_SVCERT = "/SVCert";
    String OBJ_TYPE_TEMPLATE = "/Template";
    String OBJ_TYPE_THREAD = "/Thread";
    String OBJ_TYPE_TIMESPAN = "/Timespan";
    String OBJ_TYPE_TRANS = "/Trans";
    String OBJ_TYPE_TRANSFORM_PARAMS = "/TransformParams";
    String OBJ_TYPE_XOBJECT = "/XObject";
    String OBJ_TYPE_XREF = "/XRef";
    String NAME_XOBJECT_FORM_SUBTYPE = "/Form";
    String NAME_XOBJECT_FORM_PS_SUBTYPE2 = "/PS";
    String NAME_FORM_TYPE = "/FormType";
    /**
     * Font /Subtype names; "/Type1C" is kept apart from "/Type1", so an equality test on one does
     * not match the other.
     */
    String NAME_TYPE_3_FONT_SUBTYPE = "/Type3";
    String NAME_TYPE_1C_FONT_SUBTYPE = "/Type1C";
    String NAME_TYPE_1_FONT_SUBTYPE = "/Type1";
    String NAME_TRUE_TYPE_FONT_SUBTYPE = "/TrueType";
    String NAME_TYPE_0_FONT_SUBTYPE = "/Type0";
    String NAME_CID_SYSTEM_INFO = "/CIDSystemInfo";
    String NAME_FONTFILE_3 = "/FontFile3";
    String NAME_CHARPROCS = "/CharProcs";
    String NAME_FONT_MATRIX = "/FontMatrix";
    String NAME_FONT_BBOX = "/FontBBox";
    /**
     * The two predefined identity CMap names, -H for horizontal and -V for vertical writing.
     */
    String NAME_ENCODING_IDENTITY_V = "/Identity-V";
    String NAME_ENCODING_IDENTITY_H = "/Identity-H";
    String NAME_TO_UNICODE = "/ToUnicode";
    String NAME_DECENDANT_FONTS = "/DescendantFonts";
    /**
     * Width keys of CID fonts: DW and W for horizontal metrics, DW2 and W2 for vertical mode.
     */
    String NAME_CID_DEFAULT_WIDTH = "/DW";
    String NAME_CID_WIDTHS = "/W";
    String NAME_CID_DEFAULT_WIDTH_VMODE = "/DW2";
    String NAME_CID_WIDTHS_VMODE = "/W2";
    String NAME_FONT_DESCRIPTOR = "/FontDescriptor";
    String NAME_FONT_ASCENT = "/Ascent";
    String NAME_FONT_DESCENT = "/Descent";
    String NAME_FONT_ITALIC_ANGLE = "/ItalicAngle";
    String TRUE = "true";
    String SPACE = " ";
    String STR_BOLD = "bold";
    String STR_ITALIC = "italic";
    String STR_ROMAN = "roman";
    String STR_REGULAR = "regular";
    /**
     * getBytes() with no charset argument uses the platform default; these keywords are ASCII, so
     * an ASCII-compatible default gives one byte per character, for example 9 bytes for
     * "endstream".
     */
    byte[] ENDSTREAM_B_ARR = "endstream".getBytes();
    char[] ENDSTREAM_C_ARR = "endstream".toCharArray();
    /**
     * The stream keyword with each of the three end-of-line forms: CR LF (8 bytes), LF alone and
     * CR alone (7 bytes each).
     */
    byte[] STREAM_CRLF = "stream\r\n".getBytes();
    byte[] STREAM_LF = "stream\n".getBytes();
    byte[] STREAM_CR = "stream\r".getBytes();
    /**
     * ASCII codes of carriage return and line feed, held as int so they compare directly with
     * values read from a byte stream.
     */
    int CR = 13;
    int LF = 10;
    String ENDOBJ = "endobj";
    byte[] ENDOBJ_B_ARR = "endobj".getBytes();
    char[] TRAILER = "trailer".toCharArray();
    byte[] START_XREF_TAG = "startxref".getBytes();
    char[] XREF = "xref".toCharArray();
    /**
     * Marks an in-use entry in a classic cross-reference table; no constant for free entries is
     * defined here.
     */
    String XREF_N = "n";
    String PAGE_ROTATE = "/Rotate";
    String PAGE_MEDIABOX = "/MediaBox";

    /**
     * Object types whose contents are not considered page text.
     */
    Set OBJ_TYPES_NONTEXT = new NontextTypesHashSet();

    /**
     * A raw HashSet subclass whose constructor does all the filling; lookups are exact and
     * case-sensitive, so "/annot" would not match "/Annot".
     */
    class NontextTypesHashSet extends HashSet {
        public NontextTypesHashSet() {
            // Types such as /Catalog, /Page, /Pages, /XObject, /Metadata, /CMap, /Encoding,
            // /ObjStm, /OCG, /OCMD and /XRef have OBJ_TYPE_ constants but are absent from this
            // list, so contains returns false for them.
            final String[] types = {"/Action", "/Annot", "/Bead", "/Border", "/CryptFilter",
                    "/CryptFilterDecodeParams", "/EmbeddedFile", "/ExtGState", "/Filespec", "/Font",
                    "/FontDescriptor", "/FWParams", "/Group", "/Halftone", "/Image", "/Mask", "/MCR",
                    "/MediaClip", "/MediaDuration", "/MediaOffset", "/MediaPermissions", "/MediaPlayParams",
                    "/MediaPlayerInfo", "/MediaPlayers", "/MediaScreenParams", "/MinBitDepth", "/MinScreenSize",
                    "/NavNode", "/OBJR", "/OPI", "/Outlines", "/OutputIntent", "/PageLabel", "/Pattern",
                    "/Rendition", "/Sig", "/SigFieldLock", "/SigRef", "/SlideShow", "/SoftwareIdentifier",
                    "/Sound", "/SpiderContentSet", "/StructElem", "/StructTreeRoot", "/SVCert", "/Template",
                    "/Thread", "/Timespan", "/Trans", "/TransformParams"};
            for (final String type : types) {
                add(type);
            }
        }
    }
}
