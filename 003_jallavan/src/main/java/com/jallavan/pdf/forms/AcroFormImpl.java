/*
 * Reads an AcroForm dictionary's field tree into a flat, name-keyed list of field objects and
 * writes changed values back into the PDF. The constructor walks /Fields recursively through
 * loadField and registerField; callers then change values through the fields. writeUpdatedDocument
 * gathers the changed fields, rewrites /V, appearance states and choice indexes, and rebuilds
 * text-field appearance streams with the nested TextAppearanceStream. It then hands every touched
 * object to MergeUtil for output. All object lookups go through the callback given at
 * construction; /DR font resources are loaded lazily on the first write, and raw XFA packets under
 * /XFA can also be read.
 */
package com.jallavan.pdf.forms;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.Document;
import com.jallavan.pdf.FontMapping;
import com.jallavan.pdf.MergeUtil;
import com.jallavan.pdf.FloatPoint;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStream;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.Counter;
import com.jallavan.util.IntList;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AcroFormImpl implements AcroForm {

	/**
	 * Shared by every instance; it drives the random choices made in mungeFieldValue.
	 */
	public static final Random random = new Random();

	private static final Log log = LoggingRegistry.getLog(AcroFormImpl.class);

	/**
	 * Read once when the class loads, so a later change to the log level does not affect these
	 * debug guards.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();

	private static final Object[] identityMatrix = new Object[] { new Integer(1), new Integer(0), new Integer(0), new Integer(1), new Integer(0), new Integer(0) };

	/**
	 * Matches a BT or ET text-object operator with whitespace on both sides; used to find the span
	 * of existing text to replace.
	 */
	private static final Pattern textBlockPattern = Pattern.compile("[\\s\\n\\r]+(?:BT|ET)[\\s\\n\\r]+");

	/**
	 * Captures a font name token starting with '/' and its size before a Tf operator, e.g. "/Helv
	 * 12 Tf" gives "/Helv" and "12". Only non-negative numbers without a sign match.
	 */
	private static final Pattern fontPattern = Pattern.compile("(/[^\\s\\n\\r]+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+Tf");

	/**
	 * Captures the four operands of an "x y w h re" rectangle operator; signed numbers do not
	 * match.
	 */
	private static final Pattern rectPattern = Pattern.compile("(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+re");

	/**
	 * Full field name to field; the first field registered under a name keeps it.
	 */
	private HashMap fieldsByName = new HashMap();

	/**
	 * Registered fields in load order; the iterator and getChangedFields walk this list.
	 */
	private ArrayList fields = new ArrayList();

	private final boolean signaturesExist;

	private final Map acroFormDict;

	/**
	 * Null until loadFontResources runs, then a map that may be empty but is never null again.
	 */
	private Map fontResources;

	private final PDFTextStreamCallback callback;

	/**
	 * Tests a 1-based bit position: num 1 tests mask 1 and num 3 tests mask 4, so hasFlag(4, 3) is
	 * true and hasFlag(4, 1) is false.
	 */
	public static boolean hasFlag(int code, int num) {
		int ret = 1;
		ret <<= (num - 1);
		return (((code & ret) == ret));
	}

	/**
	 * Throws IOException when /Fields cannot be resolved to a list; null or non-reference entries
	 * are skipped with a debug message.
	 */
	public AcroFormImpl(Map acroFormDict, PDFTextStreamCallback cb) throws IOException {
		this.acroFormDict = acroFormDict;
		this.callback = cb;

		// Bit 1 of /SigFlags is the flag tested; a missing /SigFlags leaves signaturesExist false.
		Integer sigFlags = ((Integer) cb.resolveObject(acroFormDict.get("/SigFlags")));
		signaturesExist = sigFlags != null && hasFlag(sigFlags.intValue(), 1);

		List fieldRefs = ((List) cb.resolveObject(acroFormDict.get("/Fields")));
		if (fieldRefs == null)
			throw new IOException("Could not retrieve array of root field references (" + cb.getName() + ')');
		int len = fieldRefs.size();
		for (int i = 0; i < len; i++) {
			if (fieldRefs.get(i) == null) {
				if (debugEnabled) log.debug("Null root form field reference encountered, skipping (" + cb.getName() + ')');
				continue;
			}
			if (!(fieldRefs.get(i) instanceof PDFObjRef)) {
				if (debugEnabled) log.debug("Invalid child form field reference encountered, skipping [" + fieldRefs.get(i).getClass().getName() + "] (" + cb.getName() + ')');
				continue;
			}
			PDFObjRef ref = (PDFObjRef) fieldRefs.get(i);
			loadField(ref, null, cb);
		}

		// Runs only after every field is registered, so each field's value goes through
		// mungeFieldValue exactly once.
		if (cb.mungeStrings()) {
			for (Iterator it = this.iterator(); it.hasNext();)
				mungeFieldValue(((FormFieldBase) it.next()), cb);
		}
	}

	/**
	 * Loads the /Font subdictionary of /DR, whether /DR is inline or an indirect object. On every
	 * path fontResources ends up non-null, which later code relies on when it calls size() on it.
	 */
	private void loadFontResources(PDFTextStreamCallback cb) throws IOException {
		if (fontResources != null) return;
		fontResources = new HashMap();

		Object drDict = acroFormDict.get("/DR");
		if (drDict instanceof Map) {
			drDict = ((Map) drDict).get("/Font");
			if (drDict != null) fontResources = cb.resolveMap(drDict);
			return;
		}
		// Any /DR that is neither a dictionary nor a reference leaves the empty map in place.
		if (!(drDict instanceof PDFObjRef)) return;
		PDFObj obj = cb.getObj((PDFObjRef) drDict, false);
		if (obj == null) return;
		drDict = obj.getDictionary().get("/Font");
		if (drDict != null) fontResources = cb.resolveMap(drDict);
	}

	public boolean writeUpdatedDocument(File out) throws IOException {
		List changed = getChangedFields();
		// Returns false before the file is opened, so no output file is created when nothing
		// changed.
		if (changed == null || changed.size() == 0) return false;
		OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
		try {
			return writeDocument(os, changed);
		} finally {
			if (os != null) {
				try {
					os.flush();
				} finally {
					os.close();
				}
			}
		}
	}

	/**
	 * Nothing is written when no field has changed; otherwise the merge writes the document and
	 * closes the stream.
	 */
	public boolean writeUpdatedDocument(OutputStream out) throws IOException {
		return writeDocument(out, getChangedFields());
	}

	/**
	 * Applies each changed value to its field object and matching appearance entries, collecting
	 * every modified object in mergedObjs so the merge writes those objects as updated. Returns
	 * false with nothing written for a null or empty list.
	 */
	private boolean writeDocument(OutputStream out, List changedFields) throws IOException {
		if (changedFields == null || changedFields.size() == 0) return false;
		/*
		 * kill off /XFA reference
		 */
		HashSet mergedObjs = new HashSet();
		// Unless the configuration keeps XFA data, drops /XFA from the catalog's form dictionary so
		// readers fall back to the AcroForm data, whose /V values are updated below.
		if (acroFormDict.containsKey("/XFA") && callback.getConfig().isStripXFAFormDataEnabled()) {
			// The catalog's /AcroForm may be a reference, whose object is then added to the merge
			// set, or an inline dictionary edited in place.
			Object catRef = callback.getDocumentCatalog().getDictEntry("/AcroForm");
			if (catRef instanceof PDFObjRef) {
				PDFObj tmp = callback.getObj((PDFObjRef) catRef, false);
				tmp.getDictionary().remove("/XFA");
				mergedObjs.add(tmp);
			} else if (catRef instanceof Map)
				((Map) catRef).remove("/XFA");
			else
				throw new IllegalStateException("/AcroForm value in catalog object of invalid type, even though we're in a form now: " + catRef.getClass() + " (" + callback.getName() + ')');
		}

		/*
		 * find our next id
		 */
		int nextId = 0;
		// New objects must not collide with existing ones, so the counter starts one past the
		// highest object id found in the document.
		Set allRefs = callback.getAllObjRefs();
		for (Iterator i = allRefs.iterator(); i.hasNext();) {
			int tmp = ((PDFObjRef) i.next()).getId();
			if (tmp > nextId) nextId = tmp;
		}
		Counter idGen = new Counter(nextId + 1);

		// Must precede updateTextFieldAppearance, which reads fontResources.
		loadFontResources(callback);

		int len = changedFields.size();
		for (int i = 0; i < len; i++) {
			FormFieldBase f = (FormFieldBase) changedFields.get(i);
			PDFObj fieldObj = f.getDictionary();
			/*
			 * update /V value in dictionary
			 */
			Object fieldValue = f.getValue();
			// A null value removes /V rather than writing a null entry.
			if (fieldValue != null)
				fieldObj.setDictEntry("/V", fieldValue);
			else
				fieldObj.getDictionary().remove("/V");
			mergedObjs.add(fieldObj);

			/*
			 * special handling of updated appearance for types that warrant it.
			 */
			if (f instanceof AcroTextField) {
				// The cast assumes a text field's value is a String or null.
				updateTextFieldAppearance(((AcroTextField) f), ((String) fieldValue), idGen, mergedObjs);
			} else if (f instanceof AcroCheckboxField) {
				// Setting /AS to the value selects the matching appearance state, so the checkbox
				// shows as checked or off.
				fieldObj.setDictEntry("/AS", fieldValue);
			} else if (f instanceof AcroRadioButtonGroupField) {
				// Each kid is a widget with its own appearance states; only the kid offering the
				// new value as a state is switched on.
				List kids = ((List) callback.resolveObject(fieldObj.getDictEntry("/Kids")));
				if (kids == null || kids.size() == 0) {
					log.warn("Could not update appearance of radio button group [" + f.getFullName() + "]; no /Kids found (" + callback.getName() + ")");
					continue;
				}
				int klen = kids.size();
				// Kids whose appearance names lack the value go to /Off when offered, otherwise
				// /AS is dropped, so no other button stays visibly selected.
				for (int kidNum = 0; kidNum < klen; kidNum++) {
					PDFObj kidObj = callback.getObj((PDFObjRef) kids.get(kidNum), false);
					Set appNames = AcroButtonField.getAppearanceNames(kidObj, callback);
					if (appNames.contains(fieldValue))
						kidObj.setDictEntry("/AS", fieldValue);
					else if (appNames.contains("/Off"))
						kidObj.setDictEntry("/AS", "/Off");
					else
						kidObj.getDictionary().remove("/AS");
					mergedObjs.add(kidObj);
				}
			} else if (f instanceof AcroChoiceField && fieldValue != null) {
				// Translates the selected option values into their indexes, written as a sorted /I
				// array.
				ArrayList selIndices = new ArrayList();
				AcroChoiceField c = ((AcroChoiceField) f);
				if (fieldValue instanceof String) {
					Integer ind = c.indexOf(((String) fieldValue));
					if (ind != null)
						selIndices.add(ind);
					else if (debugEnabled) log.debug("No selection index available for value [" + fieldValue + "] for field [" + f.getFullName() + "] (" + callback.getName() + ")");
				} else {
					// A multi-selection value may arrive as a List or an Object array; other types
					// add no indexes.
					List list = null;
					if (fieldValue instanceof List)
						list = ((List) fieldValue);
					else if (fieldValue instanceof Object[]) list = Arrays.asList(((Object[]) fieldValue));
					if (list != null) {
						for (Iterator it = list.iterator(); it.hasNext();) {
							String selValue = (String) it.next();
							Integer ind = c.indexOf(selValue);
							if (ind != null)
								selIndices.add(ind);
							else {
								if (debugEnabled) log.debug("No selection index available for value [" + selValue + "] for field [" + f.getFullName() + "] (" + callback.getName() + ")");
								// An unknown value discards the indexes gathered so far; values
								// after it are still added.
								selIndices.clear();
							}
						}
					}
				}
				// /I is left as it was when no index was found.
				if (selIndices.size() > 0) {
					Collections.sort(selIndices);
					fieldObj.setDictEntry("/I", selIndices);
				}
			}

		}

		/*
		 * Merge the new doc into output stream
		 */
		MergeUtil.mergeDocuments(new PDFTextStream[] { callback.getStream() }, new Set[] { mergedObjs }, out);

		return true;
	}

	/**
	 * Resolves /AP as an inline dictionary or an object and returns the stream object its /N entry
	 * references; null when either entry is missing.
	 */
	private PDFObj getTextFieldAppearance(AcroTextField f) throws IOException {
		Map apDict;
		Object apObj = callback.resolveMap(f.getDictionary().getDictEntry("/AP"));
		if (apObj instanceof Map)
			apDict = ((Map) apObj);
		else if (!(apObj instanceof PDFObj)) {
			if (debugEnabled) log.debug("No /AP entry in text field [" + f.getName() + "] (" + callback.getName() + ")");
			return null;
		} else
			apDict = ((PDFObj) apObj).getDictionary();
		PDFObjRef ref = ((PDFObjRef) apDict.get("/N"));
		if (ref == null) {
			if (debugEnabled) log.debug("No /N reference in text field [" + f.getName() + "] (" + callback.getName() + ")");
			return null;
		}
		return callback.getObjStream(ref);
	}

	/**
	 * Rewrites the field's normal appearance stream to show newText. The existing stream is reused
	 * when it has data; otherwise a new form XObject sized from the annotation /Rect is created
	 * and linked through /AP.
	 */
	private void updateTextFieldAppearance(AcroTextField f, String newText, Counter idGen, HashSet mergedObjs) throws IOException {
		PDFObj annot = f.getDictionary();
		/*
		 * find page where field is located
		 */
		AbstractPage page = callback.findPageWithAnnotation(annot);
		/*
		 * extract text of existing appearance stream
		 */
		PDFObj ap = getTextFieldAppearance(f);
		// Stays null when there is no /AP or its content is not a byte buffer, which triggers
		// building a new stream.
		String existingAp = null;
		if (ap != null) {
			Object obj = ap.getContent();
			if (obj instanceof ExposedByteArrayOutputStream)
				existingAp = ((ExposedByteArrayOutputStream) obj).toString();
			else if (debugEnabled) log.debug("No stream data in appearance object [" + ap.getKeyedString() + "] for field [" + f.getName() + "] (" + callback.getName() + ")");
		}
		/*
		 * create new appearance stream when appropriate
		 */
		if (existingAp == null) {
			// Takes a fresh object number from idGen so it cannot clash with existing objects.
			ap = new PDFObj(idGen.nextInt(), 0, true);
			/*
			 * set form dict keys
			 */
			ap.setDictEntry("/Type", "/XObject");
			ap.setDictEntry("/Subtype", "/Form");
			ap.setDictEntry("/FormType", new Integer(1));
			/*
			 * set /BBox
			 */
			float[] box = new float[4];
			// The /Rect must be a four-number list; otherwise the update is abandoned and the
			// field keeps its old appearance.
			Object rect = annot.getDictEntry("/Rect");
			if (rect == null || !(rect instanceof List) || ((List) rect).size() != 4) {
				log.warn("Could not update appearance stream for text field [" + f.getFullName() + "]; invalid annotation /Rect in field object (" + callback.getName() + ")");
				return;
			}
			for (int i = 0; i < 4; i++)
				box[i] = ((Number) ((List) rect).get(i)).floatValue();
			// Without the page, the box is used unrotated and no /Matrix is set.
			if (page == null) {
				log.warn("Could not find page where text form field [" + f.getFullName() + "] lays; updating appearance may be compromised (" + callback.getName() + ")");
			} else { // rotate bounding box and set rotation matrix
				FloatPoint p1 = new FloatPoint(box[0], box[1]);
				FloatPoint p2 = new FloatPoint(box[2], box[3]);
				page.getRotator().rotate(p1, page.getPageWidth(), page.getPageHeight());
				page.getRotator().rotate(p2, page.getPageWidth(), page.getPageHeight());
				box[0] = p1.xpos();
				box[1] = p1.ypos();
				box[2] = p2.xpos();
				box[3] = p2.ypos();
				ap.setDictEntry("/Matrix", page.getRotator().getDeRotationMatrix());
			}
			// The box is rebased to the origin, e.g. /Rect [100 200 300 230] gives /BBox [0 0 200
			// 30]; abs keeps the size positive whatever corner order /Rect uses.
			ap.setDictEntry("/BBox", Arrays.asList(new Object[] { new Float(0), new Float(0), new Float(Math.abs(box[2] - box[0])), new Float(Math.abs(box[3] - box[1])) }));
			// The new /AP dictionary holds only /N, replacing any previous appearance dictionary
			// on the annotation.
			HashMap apRefD = new HashMap();
			apRefD.put("/N", new PDFObjRef(ap.getId(), ap.getGenNum()));
			annot.setDictEntry("/AP", apRefD);

			// An empty existing stream means the new text block becomes the whole content.
			existingAp = "";
		}
		/*
		 * find /DA (default appearance) for text field; at either field level or in form level /DA
		 */
		Object acrodadice = annot.getDictEntry("/DA");
		// The field's own /DA takes precedence; the form-level /DA is the fallback.
		if (acrodadice == null) acrodadice = acroFormDict.get("/DA");
		String acroda = "";
		if (acrodadice != null && acrodadice instanceof String) acroda = (String) acrodadice;
		/*
		 * try to find font id like "/Helvetica" and font size
		 */
		Matcher m = fontPattern.matcher(existingAp + " " + acroda);
		// The existing stream is searched before /DA, and the last match with a positive size
		// wins, so a sized /DA font overrides the stream. A size-0 match, meaning auto size, sets
		// only the name and only if no positive size was seen yet.
		float fontSize = 0;
		String fontName = null;
		while (m.find()) {
			float tmp = Float.parseFloat(m.group(2));
			if (tmp > 0) {
				fontSize = tmp;
				fontName = m.group(1);
			} else if (fontSize == 0) fontName = m.group(1);
		}
		// The form's /DR fonts become the new stream's /Resources, so the font name used in the Tf
		// operator resolves when the stream is rendered.
		FontMapping font = null;
		if (fontName != null && fontResources.size() > 0) {
			HashMap resources = new HashMap();
			resources.put("/Font", new HashMap(fontResources));
			ap.setDictEntry("/Resources", resources);
			Object fontObj = fontResources.get(fontName);
			if (fontObj != null) font = callback.getFont(fontName, fontObj);
			if (font == null && debugEnabled) log.debug("Could not use specified font name " + fontName + " for appearance for text field [" + f.getFullName() + "]; no mapping for it in form font resources. Falling back to default font.");
		}
		// Falls back to standard Helvetica when no name was found, /DR has no fonts, or the name
		// has no mapping.
		if (font == null) {
			log.warn("Could not find any default or existing font to use for text field [" + f.getFullName() + "]; its new appearance may be compromised (" + callback.getName() + ")");
			fontName = "/Helvetica";
			font = FontMapping.buildStandardFont(fontName, callback.getName());
		}
		/*
		 * we have our font ID now; time to compute the largest possible text box. We use found bbox as a starting point.
		 */
		Object bboxObj = ap.getDictEntry("/BBox");
		// The rectangle is read as x, y, width, height; this fits a /BBox starting at the origin,
		// as in newly built streams.
		float[] bbox = new float[4];
		if (bboxObj == null || !(bboxObj instanceof List) || ((List) bboxObj).size() != 4) {
			log.warn("Could not update appearance of text field [" + f.getName() + "]; invalid BBox in appearance object (" + callback.getName() + ")");
			return;
		}
		for (int i = 0; i < 4; i++)
			bbox[i] = ((Number) ((List) bboxObj).get(i)).floatValue();
		// Prefers a larger rectangle drawn inside the existing appearance, e.g. a clipping box, as
		// the area for the text.
		float[] textBox = findLargestRect(existingAp, bbox);
		// Auto size: 11 for multiline, otherwise 80% of the text box height truncated, e.g. a
		// 20-unit-high box gives 16. TextAppearanceStream may shrink it further.
		if (fontSize == 0) fontSize = f.isMultiline() ? 11 : (int) (textBox[3] * 0.8f);

		/*
		 * grab /Q value if it exists. 0=left, 1=centered, 2=right. Defaults to 0 if missing or invalid
		 */
		Object aligndice = annot.getDictEntry("/Q");
		// Values outside 0 to 2 are mapped back to 0 in the TextAppearanceStream constructor.
		int align = 0;
		if (aligndice != null && aligndice instanceof Number) align = ((Number) aligndice).intValue();
		/*
		 * new text appearance stream
		 */
		StringBuffer buf = new StringBuffer(existingAp.length() * 2);
		// Builds the BT ... ET block first; the kept parts of the old stream are then placed
		// around it.
		TextAppearanceStream ts = new TextAppearanceStream(newText, textBox, fontSize, f.isMultiline(), align, font);
		ts.appendTo(buf);
		/*
		 * place new text appearance appropriately
		 */
		Matcher blockMatcher = textBlockPattern.matcher(existingAp);
		// Spans from the first BT to the end of the last ET, so every text object in the old
		// stream is replaced and graphics before and after are kept. Without any BT or ET the new
		// block is appended after the whole old content.
		int start = -1, end = -1;
		while (blockMatcher.find()) {
			if (start == -1) start = blockMatcher.start();
			end = blockMatcher.end();
		}
		if (start > -1) {
			buf.insert(0, existingAp.substring(0, start));
			buf.append(existingAp.substring(end));
		} else
			buf.insert(0, existingAp);
		/*
		 * replace the appearance object's contents
		 */
		ap.getDictionary().remove("/Filter");
		// Encoded with the platform default charset; /Length is set to the byte count of this
		// array.
		byte[] content = buf.toString().getBytes();
		ap.setDictEntry("/Length", new Integer(content.length));
		ap.setContent(content);
		mergedObjs.add(ap);
	}

	/**
	 * Returns the rectangle with the greatest width times height among the "re" operators,
	 * starting from bbox. With bbox [0 0 200 30] (area 6000) and "1 1 198 28 re" (area 5544), bbox
	 * is kept.
	 */
	private static float[] findLargestRect(String cont, float[] bbox) {
		Matcher m = rectPattern.matcher(cont);
		float[] biggest = bbox;
		float largest = biggest[2] * biggest[3];
		float[] tmp = new float[4];
		while (m.find()) {
			tmp[0] = Float.parseFloat(m.group(1));
			tmp[1] = Float.parseFloat(m.group(2));
			tmp[2] = Float.parseFloat(m.group(3));
			tmp[3] = Float.parseFloat(m.group(4));
			if (tmp[2] * tmp[3] > largest) {
				largest = tmp[2] * tmp[3];
				biggest = tmp;
				// A new scratch array is needed once tmp becomes the winner; reusing it would let
				// later matches overwrite the result.
				tmp = new float[4];
			}
		}
		return biggest;
	}

	/**
	 * Fields are checked in load order, so the write applies updates in that order.
	 */
	private List getChangedFields() {
		LinkedList changed = new LinkedList();
		int len = fields.size();
		for (int i = 0; i < len; i++)
			if (((AcroFormField) fields.get(i)).hasValueChanged()) changed.add(fields.get(i));
		return changed;
	}

	/**
	 * Returns true only if this call or a call for a descendant registered a new field. A parent is
	 * registered only when none of its kids registered anything, so normally only leaf fields end up
	 * in the form; a parent whose kids all fail or repeat names takes their place.
	 */
	private boolean loadField(PDFObjRef ref, FormFieldBase parent, PDFTextStreamCallback cb) throws IOException {
		// /FT is inheritable: a field without it takes its parent's type, and a field with no type
		// at all becomes a plain FormFieldBase.
		FormFieldBase f = null;
		PDFObj fobj = cb.getObj(ref, false);
		if (fobj == null) {
			log.warn("Could not retrieve dictionary for field at [" + ref + "] (" + cb.getName() + ')');
			return false;
		}
		Map fdict = fobj.getDictionary();
		Object ft = cb.resolveObject(fdict.get("/FT"));
		if (ft == null) {
			if (parent != null) ft = parent.getType();
		}
		if (ft != null && ft instanceof String) {
			if (ft.equals(AcroFormField.FIELD_TYPE_BUTTON)) {
				// Button flags decide the subtype: type 2 is a checkbox, type 4 a radio group, and
				// anything else a plain button.
				int type = AcroButtonField.flagsToButtonType(FormFieldBase.readFlags(fobj, parent, cb));
				if (type == 2)
					f = new AcroCheckboxField(fobj, parent, cb, ((String) ft));
				else if (type == 4) {
					// A radio group is registered at once without descending into /Kids; its kids
					// are widgets handled as a unit in writeDocument.
					AcroRadioButtonGroupField rb = new AcroRadioButtonGroupField(fobj, parent, cb, ((String) ft));
					return registerField(rb);
				} else
					f = new AcroButtonField(fobj, parent, cb, ((String) ft));
			} else if (ft.equals(AcroFormField.FIELD_TYPE_TEXT)) {
				f = new AcroTextField(fobj, parent, cb, ((String) ft));
			} else if (ft.equals(AcroFormField.FIELD_TYPE_CHOICE)) {
				f = new AcroChoiceField(fobj, parent, cb, ((String) ft));
			} else if (ft.equals(AcroFormField.FIELD_TYPE_SIGNATURE)) {
				f = new AcroSignatureField(fobj, parent, cb, ((String) ft));
			} else {
				f = new FormFieldBase(fobj, parent, cb, ((String) ft));
			}
		} else
			f = new FormFieldBase(fobj, parent, cb, null);

		/*
		 * see if we have children
		 */
		List kidRefs = ((List) cb.resolveObject(fdict.get("/Kids")));
		// A leaf is registered directly; its return value is whether its name was new.
		if (kidRefs == null || kidRefs.size() == 0) {
			return registerField(f);
		} else {
			boolean noNewFields = true;
			int clen = kidRefs.size();
			for (int i = 0; i < clen; i++) {
				if (kidRefs.get(i) == null) {
					if (debugEnabled) log.debug("Null child form field reference encountered, skipping (" + cb.getName() + ')');
					continue;
				}
				if (kidRefs.get(i) instanceof PDFObjRef) {
					// loadField is evaluated before noNewFields, so every kid is still loaded
					// after an earlier kid registered a field.
					noNewFields = !(loadField((PDFObjRef) kidRefs.get(i), f, cb)) && noNewFields;
				} else if (debugEnabled) {
					log.info("Invalid child form field reference encountered in [" + ref.getKeyedString() + "], skipping [" + kidRefs.get(i).getClass().getName() + "] (" + cb.getName() + ')');
				}
			}
			// Here the parent stands in for kids that all failed, repeated names or were invalid.
			if (noNewFields)
				return registerField(f);
			else
				return true;
		}
	}

	/**
	 * Skips about half of the fields at random. Strings, including strings inside an Object array
	 * (changed in place), go through the callback's mungeString; Float and Integer values get a
	 * random 0 to 9 added.
	 */
	private static void mungeFieldValue(FormFieldBase f, PDFTextStreamCallback cb) {
		if (random.nextFloat() >= 0.5) return;
		Object val = f.getValue();
		if (val == null) return;
		if (val instanceof String) {
			f.value = cb.mungeString(((String) val));
		} else if (val instanceof Object[]) {
			Object[] arr = ((Object[]) val);
			int len = arr.length;
			for (int i = 0; i < len; i++)
				if (arr[i] instanceof String) arr[i] = cb.mungeString(((String) arr[i]));
		} else if (val instanceof Float) {
			f.value = new Float(((Float) val).floatValue() + random.nextInt(10));
		} else if (val instanceof Integer) {
			f.value = new Integer(((Integer) val).intValue() + random.nextInt(10));
		}
	}

	/**
	 * Duplicate full names are rejected and return false, which loadField uses to decide whether a
	 * parent gets registered.
	 */
	private boolean registerField(FormFieldBase f) {
		if (fieldsByName.containsKey(f.getFullName())) return false;
		fieldsByName.put(f.getFullName(), f);
		fields.add(f);
		return true;
	}

	public AcroFormField getField(String name) {
		return ((AcroFormField) fieldsByName.get(name));
	}

	/**
	 * A read-only view of the key set, so it reflects later registrations.
	 */
	public Collection getFieldNames() {
		return Collections.unmodifiableSet(fieldsByName.keySet());
	}

	public Document getDocument() {
		return callback.getStream();
	}

	public boolean writeUpdatedDocument(String filePath) throws IOException {
		return writeUpdatedDocument(new File(filePath));
	}

	/**
	 * /XFA as its array of packet names and stream references, or null when it is one stream or absent.
	 */
	private List getXfaEntries() throws IOException {
		Object xfa = callback.resolveObject(acroFormDict.get("/XFA"));
		return xfa instanceof List ? (List) xfa : null;
	}

	/**
	 * The decoded bytes of an XFA stream; anything that is not a stream gives an empty array.
	 */
	private byte[] readXfaBytes(Object xfa) throws IOException {
		PDFObj obj = xfa instanceof PDFObjRef ? callback.getObjStream((PDFObjRef) xfa) : null;
		if (obj == null || !(obj.getContent() instanceof ExposedByteArrayOutputStream)) {
			if (debugEnabled) log.debug("Unrecognized class of XFA byte data. Skipping " + xfa);
			return new byte[0];
		}
		return ((ExposedByteArrayOutputStream) obj.getContent()).toByteArray();
	}

	/**
	 * The names of the XFA packets between the first and the last (the preamble and postamble); empty when
	 * /XFA is not an array.
	 */
	public Set getXFAPacketNames() {
		// Insertion order is kept, so names come back in the order they appear in /XFA.
		Set names = new LinkedHashSet();
		try {
			List l = getXfaEntries();
			// Names sit at even indexes and streams at odd ones; starting at 2 and requiring i + 3
			// < size skips the first and last pairs. With eight entries only indexes 2 and 4 are
			// read.
			for (int i = 2; l != null && i + 3 < l.size(); i += 2) {
				if (l.get(i) instanceof String) names.add(l.get(i));
			}
		} catch (IOException e) {
			log.error("Could not read XFA packet names (" + callback.getName() + ')', e);
		}
		return names;
	}

	/**
	 * Returns null for any name not among the middle packets, including the preamble and postamble
	 * names.
	 */
	public byte[] getXFAPacketContents(String packetName) throws IOException {
		if (!getXFAPacketNames().contains(packetName)) return null;
		List l = getXfaEntries();
		// indexOf finds the name's first occurrence; the stream is the entry right after it.
		return readXfaBytes(l.get(l.indexOf(packetName) + 1));
	}

	/**
	 * The whole XFA data: the one /XFA stream, or every packet's stream in order.
	 */
	public byte[] getXFAContents() throws IOException {
		// For an array, every odd-index stream is joined in order, preamble and postamble
		// included.
		List l = getXfaEntries();
		if (l == null) return readXfaBytes(acroFormDict.get("/XFA"));
		ExposedByteArrayOutputStream buf = new ExposedByteArrayOutputStream(4096);
		for (int i = 1; i < l.size(); i += 2) {
			buf.write(readXfaBytes(l.get(i)));
		}
		return buf.toByteArray();
	}

	/**
	 * Walks the live fields list by index; remove is unsupported, and next past the end throws
	 * from ArrayList.get.
	 */
	public Iterator iterator() {
		return new Iterator() {
			private int i = 0;

			public boolean hasNext() {
				return i < fields.size();
			}

			public Object next() {
				return fields.get(i++);
			}

			public void remove() {
				throw new UnsupportedOperationException("Iterator.remove() not supported");
			}
		};
	}

	/**
	 * Lays out one text value as a single PDF text object inside a box given as x, y, width,
	 * height. The font size is shrunk to fit, lines are wrapped and aligned, and appendTo writes
	 * the result.
	 */
	private static class TextAppearanceStream {
		private final FontMapping font;

		private final float[] box;

		private float fontSize;

		private final int alignment;

		private final String text;

		private final float lineHeight;

		public TextAppearanceStream(String text, float[] box, float fontSize, boolean multiline, int alignment, FontMapping f) {
			// Tabs, form feeds and backspaces become spaces, and every carriage return becomes a
			// line break, so "\r\n" yields two breaks.
			this.text = text == null ? "" : text.replace('\r', '\n').replaceAll("\t|\f|\b", " ");
			this.font = f;
			this.fontSize = fontSize;
			this.box = box;
			this.alignment = (alignment >= 0 && alignment <= 2 ? alignment : 0);
			this.lineHeight = (1.08f * (f.getAscent() + f.getDescent())) / 1000f;
		}

		/**
		 * Characters the font has no width for, signalled by -1, use the font's default width
		 * before scaling by fontSize.
		 */
		private float measureChar(char ch) {
			float width = font.getCharWidth(ch);
			if (width == -1) width = font.getDefaultCharWidth();
			return fontSize * width;
		}

		private float measureString(String str) {
			float width = 0;
			int len = str.length();
			for (int i = 0; i < len; i++)
				width += measureChar(str.charAt(i));
			return width;
		}

		/**
		 * Returns the indexes where each following line starts. On overflow the line breaks just
		 * after the last space in the line, or at the overflowing character when the line has no
		 * space, and the scan restarts from there. Unless assumeFits is set, it
		 * returns null as soon as the accumulated line height exceeds box_height.
		 */
		private IntList wrapLines(float box_width, float box_height, boolean assumeFits) {
			float lheight = fontSize * 1.08f;
			float lwidth = 0, lheightAccum = 0;
			int lastSpace = -1, lineStart = 0;
			IntList breaks = new IntList();
			int len = text.length();
			for (int i = 0; i < len; i++) {
				char ch = text.charAt(i);
				if (ch == ' ') {
					lastSpace = i;
				} else if (!assumeFits && lheightAccum > box_height) return null;
				if (ch == '\n') {
					breaks.add(i);
					lheightAccum += lheight;
					lwidth = 0;
					lineStart = i + 1;
				} else {
					lwidth += measureChar(ch);
					if (lwidth > box_width && ch != ' ') {
						lheightAccum += lheight;
						// Without a space in the current line, the break falls at the overflowing
						// character but never before lineStart + 1, so each line keeps at least
						// one character. With 10-unit chars and width 25, "abcd" gives breaks [2].
						if (lastSpace < lineStart) lastSpace = Math.max(i, lineStart + 1) - 1;
						breaks.add(lastSpace + 1);
						lwidth = 0;
						// Rewinding i to the break's predecessor lets the loop resume at the first
						// character of the new line. With 10-unit chars, width 35 and "ab cd", 'c'
						// overflows and the break lands at 3.
						i = lastSpace;
						lineStart = lastSpace + 1;
					}
				}
			}
			return breaks;
		}

		/**
		 * Uses the box minus a 2-unit margin on each side.
		 */
		private void fitFontSize() {
			float height = box[3] - 4;
			float width = box[2] - 4;
			// Drops the size one unit at a time until the text fits, stopping once fontSize minus
			// 0.25 is no longer above 6. From 12, failing at 12 and 11 but fitting at 10, the loop
			// ends at 10 and the final size is 9.75.
			while (fontSize - (0.25f) > 6 && wrapLines(width, height, false) == null)
				fontSize = Math.max(6, fontSize - 1);
			fontSize -= 0.25f;
		}

		/**
		 * Writes a text matrix for the next line and returns its baseline, one line height
		 * (fontSize times 1.08) below ypos.
		 */
		private float writeLineStart(StringBuffer buf, float width, float ypos) {
			float xpos;
			buf.append("\n1 0 0 1 ");
			// With x 0, width 100 and a 40-wide line: centered gives 30, right gives 58 (2-unit
			// margin), and left gives 2.
			switch (alignment) {
			case 1:
				xpos = box[0] + (box[2] - width) / 2;
				break;
			case 2:
				xpos = box[0] + box[2] - width - 2;
				break;
			default:
				xpos = box[0] + 2;
				break;
			}
			buf.append(xpos);
			buf.append(' ');
			ypos -= fontSize * 1.08f;
			buf.append(Float.toString(ypos));
			buf.append(" Tm\n");
			return ypos;
		}

		/**
		 * Must run fitFontSize before anything is written, since the Tf operator, wrapping and
		 * line positions all use the fitted size.
		 */
		public void appendTo(StringBuffer buf) {
			fitFontSize();
			buf.append("\nBT ");
			buf.append(font.getPdfFontId());
			buf.append(' ');
			buf.append(fontSize);
			buf.append(" Tf 0 g");
			// Starts above the box top by the descent term, so the first writeLineStart call moves
			// down one line to the first baseline.
			float ypos = box[3] + box[1] - 2 + Math.abs(font.getDescent()) * fontSize * 1.08f;

			// assumeFits keeps wrapping from returning null even if the text still overflows at
			// the smallest size.
			IntList breaks = wrapLines(box[2] - 4, box[3] - 4, true);
			// The text length is added as the final break, so the last line is emitted too.
			breaks.add(text.length());
			int lineStart = 0, lineEnd = 0;
			int len = breaks.size();
			for (int i = 0; i < len; i++) {
				lineStart = lineEnd;
				lineEnd = breaks.get(i);
				// Trimming drops the newline and the spaces left at line breaks.
				String toReplace = text.substring(lineStart, lineEnd).trim();
				// Backslashes must be doubled before parentheses are escaped, or the escapes just
				// added would be doubled too; "a(b" becomes "a\(b".
				toReplace = toReplace.replaceAll("\\\\", "\\\\\\\\");
				toReplace = toReplace.replaceAll("\\(", "\\\\(");
				toReplace = toReplace.replaceAll("\\)", "\\\\)");
				float width = measureString(toReplace);
				ypos = writeLineStart(buf, width, ypos);
				buf.append('(');
				buf.append(toReplace);
				buf.append(") Tj");
			}
			buf.append("\nET\n");
		}
	}
}
