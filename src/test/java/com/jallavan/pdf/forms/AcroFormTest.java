package com.jallavan.pdf.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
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
		int at = 0;
		for (int i = 0; i < s.length() && at < expected.length(); i++) {
			if (s.charAt(i) == expected.charAt(at)) at++;
		}
		assertTrue(s, at == expected.length() && s.length() - expected.length() <= 2 * Math.max(1, expected.length() / 6));
	}

	@Test
	public void readFieldsAndValues() throws Exception {
		try (Document doc = PDF.open(TestPdfs.formFields(tmp.getRoot()))) {
			AcroForm form = (AcroForm) doc.getFormData();
			assertEquals(new HashSet<>(Arrays.asList("name", "agree", "color", "size")), new HashSet<>(form.getFieldNames()));
			int n = 0;
			for (AcroFormField f : form) {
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
			assertEquals("/Yes", agree.getCheckedValue());
			assertUnlicensedValue("/Off", agree.getValue());
			assertFalse(agree.isChecked());

			AcroRadioButtonGroupField color = (AcroRadioButtonGroupField) form.getField("color");
			assertEquals(AcroButtonField.BUTTON_TYPE_RADIO_GROUP, color.getButtonType());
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
			assertFalse(size.hasValueChanged());
		}
		// writing closes the source document
		assertTrue(form.writeUpdatedDocument(out));

		try (Document again = PDF.open(out)) {
			AcroForm updated = (AcroForm) again.getFormData();
			assertUnlicensedValue("Grace Hopper", updated.getField("name").getValue());
			assertUnlicensedValue("/Yes", updated.getField("agree").getValue());
			assertUnlicensedValue("/Red", updated.getField("color").getValue());
			assertUnlicensedValue("Medium", updated.getField("size").getValue());
		}
		try (PDDocument checked = Loader.loadPDF(out)) {
			PDAcroForm pdForm = checked.getDocumentCatalog().getAcroForm();
			assertEquals(1, checked.getNumberOfPages());
			assertUnlicensedValue("Grace Hopper", pdForm.getField("name").getValueAsString());
			assertEquals("Yes", pdForm.getField("agree").getValueAsString());
		}
	}
}
