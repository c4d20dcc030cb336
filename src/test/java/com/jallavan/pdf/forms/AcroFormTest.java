/*
 * Tests the AcroForm view of a generated four-field test PDF. It reads field names, types, options
 * and values, then sets values and writes an updated file. That file is reopened both through
 * PDF.open and directly with PDFBox. Further cases check that a long unbroken text value still
 * writes and that a nested combo box without /Opt loads. Values are compared through
 * assertUnlicensedValue, because an unlicensed run inserts characters into them.
 */
package com.jallavan.pdf.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.PDF;
import com.jallavan.pdf.Document;
import com.jallavan.pdf.TestPdfs;

/** Form fields read, set and written back, unlicensed (values may carry inserted characters). */
public class AcroFormTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Unlicensed, a value read (half the time) and a text value set get max(1, length/6) random characters
	 * inserted each time: the expected value stays a subsequence of what is read.
	 */
	private static void assertUnlicensedValue(String expected, Object actual) {
		String s = String.valueOf(actual);
		// Greedy subsequence match: s is walked once, and at advances each time the next expected
		// character appears, so "/Red" is found in "/Rxed" with at reaching 4.
		int at = 0;
		for (int i = 0; i < s.length() && at < expected.length(); i++) {
			if (s.charAt(i) == expected.charAt(at)) at++;
		}
		// The length allowance is two insertions of max(1, length/6) characters each, one on set
		// and one on read: "Ada Lovelace" (12 characters) may grow by 4, and "/Red" by 2.
		assertTrue(s, at == expected.length() && s.length() - expected.length() <= 2 * Math.max(1, expected.length() / 6));
	}

	@Test
	public void readFieldsAndValues() throws Exception {
		try (Document doc = PDF.open(TestPdfs.formFields(tmp.getRoot()))) {
			AcroForm form = (AcroForm) doc.getFormData();
			// Names are compared as sets, so their order is not checked.
			assertEquals(new HashSet<>(Arrays.asList("name", "agree", "color", "size")), new HashSet<>(form.getFieldNames()));
			int n = 0;
			for (AcroFormField f : form) {
				// Each field the form iterates is the same field as the one looked up by its full
				// name.
				assertEquals(f, form.getField(f.getFullName()));
				assertFalse(f.isReadOnly());
				n++;
			}
			assertEquals(4, n);

			AcroTextField name = (AcroTextField) form.getField("name");
			assertEquals(AcroFormField.FIELD_TYPE_TEXT, name.getType());
			assertUnlicensedValue("Ada Lovelace", name.getValue());
			assertFalse(name.isMultiline());

			AcroCheckboxField agree = (AcroCheckboxField) form.getField("agree");
			assertEquals(AcroFormField.FIELD_TYPE_BUTTON, agree.getType());
			// The checked value keeps the leading slash of a PDF name.
			assertEquals("/Yes", agree.getCheckedValue());
			assertUnlicensedValue("/Off", agree.getValue());
			assertFalse(agree.isChecked());

			AcroRadioButtonGroupField color = (AcroRadioButtonGroupField) form.getField("color");
			assertEquals(AcroButtonField.BUTTON_TYPE_RADIO_GROUP, color.getButtonType());
			// /Off is a possible value next to the two colour states.
			assertEquals(new HashSet<>(Arrays.asList("/Red", "/Green", "/Off")), color.getPossibleValues());
			assertUnlicensedValue("/Red", color.getValue());

			AcroChoiceField size = (AcroChoiceField) form.getField("size");
			assertEquals(AcroFormField.FIELD_TYPE_CHOICE, size.getType());
			assertEquals(AcroChoiceField.CHOICE_TYPE_COMBO, size.getWidgetType());
			assertFalse(size.isEditable());
			assertEquals(new HashSet<>(Arrays.asList("Small", "Medium", "Large")), size.getOptions().keySet());
			assertUnlicensedValue("Medium", size.getValue());
		}
	}

	@Test
	public void setValuesAndWriteUpdatedDocument() throws Exception {
		File out = new File(tmp.getRoot(), "updated.pdf");
		Document doc = PDF.open(TestPdfs.formFields(tmp.getRoot()));
		AcroForm form = (AcroForm) doc.getFormData();
		assertTrue(form.getField("name").setValue("Grace Hopper"));
		assertTrue(((AcroCheckboxField) form.getField("agree")).setValue(true));
		AcroChoiceField size = (AcroChoiceField) form.getField("size");
		Object sizeBefore = size.getValue();
		try {
			size.setValue("Extra Large");
			fail("a value not among the options of a non-editable choice field is refused");
		} catch (IllegalArgumentException expected) {
			assertEquals(sizeBefore, size.getValue());
			// A refused value also leaves no pending change to write.
			assertFalse(size.hasValueChanged());
		}
		// writing closes the source document
		assertTrue(form.writeUpdatedDocument(out));

		try (Document again = PDF.open(out)) {
			AcroForm updated = (AcroForm) again.getFormData();
			assertUnlicensedValue("Grace Hopper", updated.getField("name").getValue());
			assertUnlicensedValue("/Yes", updated.getField("agree").getValue());
			// The colour and size fields were not set, so they keep the values they had before the
			// write.
			assertUnlicensedValue("/Red", updated.getField("color").getValue());
			assertUnlicensedValue("Medium", updated.getField("size").getValue());
		}
		// Reopened with PDFBox directly, so the written file is checked apart from the wrapper.
		try (PDDocument checked = Loader.loadPDF(out)) {
			PDAcroForm pdForm = checked.getDocumentCatalog().getAcroForm();
			assertEquals(1, checked.getNumberOfPages());
			assertUnlicensedValue("Grace Hopper", pdForm.getField("name").getValueAsString());
			// PDFBox gives the checkbox state without the slash, and it is compared exactly.
			assertEquals("Yes", pdForm.getField("agree").getValueAsString());
		}
	}

	/** A word wider than the text field (no space in it) is broken inside the word; writing ends. */
	@Test(timeout = 20000)
	public void longWordWrapsWhenWritten() throws Exception {
		// The word has no space, and doubled it gives 90 characters with no break point.
		String word = "Pneumonoultramicroscopicsilicovolcanoconiosis";
		File out = new File(tmp.getRoot(), "long.pdf");
		Document doc = PDF.open(TestPdfs.formFields(tmp.getRoot()));
		AcroForm form = (AcroForm) doc.getFormData();
		assertTrue(form.getField("name").setValue(word + word));
		assertTrue(form.writeUpdatedDocument(out));
		try (PDDocument checked = Loader.loadPDF(out)) {
			assertUnlicensedValue(word + word, checked.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
		}
	}

	/**
	 * Field tree a > b > c where the combo box c has no /Opt (it is optional): the form loads, and only
	 * the terminal field c is a field.
	 */
	@Test
	public void nestedComboWithoutOptionsLoads() throws Exception {
		File f = new File(tmp.getRoot(), "nested.pdf");
		try (PDDocument pd = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			pd.addPage(page);
			PDAcroForm pdForm = new PDAcroForm(pd);
			pd.getDocumentCatalog().setAcroForm(pdForm);
			// a and b are non-terminal nodes, and only c carries a widget.
			PDNonTerminalField a = new PDNonTerminalField(pdForm), b = new PDNonTerminalField(pdForm);
			PDComboBox c = new PDComboBox(pdForm);
			a.setPartialName("a");
			b.setPartialName("b");
			c.setPartialName("c");
			PDAnnotationWidget w = c.getWidgets().get(0);
			// The widget gets a rectangle and a page and is added to the page's annotations, so
			// the combo box appears on the page.
			w.setRectangle(new PDRectangle(72, 700, 100, 20));
			w.setPage(page);
			page.getAnnotations().add(w);
			b.setChildren(Arrays.asList(c));
			a.setChildren(Arrays.asList(b));
			// Each child points back to its parent, and the full name a.b.c is built along that
			// chain.
			c.getCOSObject().setItem(COSName.PARENT, b);
			b.getCOSObject().setItem(COSName.PARENT, a);
			// Only the root a goes into the form's field list, and b and c are reached through the
			// kids.
			pdForm.getFields().add(a);
			pd.save(f);
		}
		try (Document doc = PDF.open(f)) {
			AcroForm form = (AcroForm) doc.getFormData();
			// The non-terminal nodes a and b are not listed as fields.
			assertEquals(new HashSet<>(Arrays.asList("a.b.c")), new HashSet<>(form.getFieldNames()));
			assertTrue(((AcroChoiceField) form.getField("a.b.c")).getOptions().isEmpty());
		}
	}
}
