/*
 * Checks that AfmInfoFactory.lookup resolves font names to AFM metrics, including the fallback
 * from an unknown variant suffix to the base family entry. It also checks the weight flags and,
 * for Helvetica-Oblique, the ascent, descent, character map, glyph widths and a raw header string.
 */
package com.jallavan.pdf.afm;

import com.jallavan.pdf.CharacterSeq;
import com.jallavan.util.BaseTestCase;

import java.io.IOException;

public class TestAfmInfo extends BaseTestCase{
    
    public void testAfmInfoLookup(){
        
        AfmInfo ai = AfmInfoFactory.lookup("Times-Roman");
        assertEquals(ai.getFontName(), "Times-Roman");
        assertEquals(ai.getWeight(),"Roman");
        
        // The suffix after the hyphen names no known variant, so lookup falls back to the plain
        // family entry, "Helvetica".
        ai = AfmInfoFactory.lookup("Helvetica-SomeOtherVariant");
        assertEquals(ai.getFontName(),"Helvetica");
        
        ai = AfmInfoFactory.lookup("TrebuchetMS-Italic");
        assertEquals(ai.getFontName(),"TrebuchetMS-Italic");
        assertTrue(ai.isWeightItalic());
        
        ai = AfmInfoFactory.lookup("TrebuchetMS-Blah");
        assertEquals(ai.getFontName(),"TrebuchetMS");
        assertTrue(ai.isWeightRegular());
        
        // The weight string "Bold Italic" must set both the bold and italic flags and clear the
        // regular flag.
        ai = AfmInfoFactory.lookup("Georgia-BoldItalic");
        assertEquals(ai.getFontName(),"Georgia-BoldItalic");
        assertTrue(ai.isWeightBold());
        assertTrue(ai.isWeightItalic());
        assertFalse(ai.isWeightRegular());
        assertEquals(ai.getWeight(), "Bold Italic");
        
    }

    public void testHelveticaOblique() throws ParseException, IOException{
        AfmInfo ai = AfmInfoFactory.lookup("Helvetica-Oblique");
        assertEquals(718f,ai.getAscent(),0f);
        assertEquals(-207f,ai.getDescent(),0f);
        
        // The character map is indexed by char code, and ';' maps to a one-element sequence
        // holding itself.
        CharacterSeq cs = ai.getCharacterMap()[';'];
        assertEquals(1,cs.seqLength);
        assertEquals(';',cs.sequence[0]);
        
        assertEquals(new Integer(278), ai.getCharWidth(';'));
        // A lookup by glyph name, given with its leading slash, must agree with the lookup by
        // character.
        assertEquals(new Integer(278), ai.getCharWidthByName("/semicolon"));
        
        // getString returns a raw header value by key.
        assertEquals("AdobeStandardEncoding", ai.getString("EncodingScheme"));        
    }
}
