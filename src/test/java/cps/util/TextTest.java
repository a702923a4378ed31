/*
 * Tests the editor-like Text buffer that the spreadsheet jobs use, along with the XML helpers.
 * Searches move point and set match data. Face properties move with inserts and deletes. Narrowing
 * limits what point and reads can reach. Other tests cover quoted field reading, converting
 * elements to and from text, encryption and colour names. The tests that check exact positions
 * only pass if each step leaves point where the next step expects it.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Text and XML rules that the spreadsheet jobs rest on.
 */
class TextTest
{
	@TempDir
	File dir;

	@Test
	void searchAndMatchData()
	{
		Text t = new Text( "ab,cd\nef" );
		// "cd" sits at 3 to 5, so a match leaves point at its end, 5, and match 0 begins at 3.
		assertTrue( t.searchForward( "cd" ) );
		assertEquals( 5, t.point() );
		assertEquals( 3, t.matchBeginning(0) );
		assertFalse( t.searchForward( "zz" ) );
		assertEquals( 5, t.point() );
		// A failed search normally leaves point where it was; with the extra true it moves to the
		// end of the buffer, 8.
		assertFalse( t.searchForward( "zz", true ) );
		assertEquals( 8, t.point() );

		t.beginningOfBuffer();
		// lookingAt matches at point without moving it. The optional group 2 did not take part, so
		// it reports -1 and null. $ matches before the newline, so group 3 is "cd".
		assertTrue( t.lookingAt( "([a-z]+)(x)?,(.*)$" ) );
		assertEquals( 0, t.point() );
		assertEquals( "cd", t.matchString(3) );
		assertEquals( -1, t.matchBeginning(2) );
		assertNull( t.matchString(2) );
		assertTrue( t.reSearchForward( "^e" ) );
		// ^ matches at the start of any line, so "e" at 6 matches and point ends at 7.
		assertEquals( 7, t.point() );
		// Position 7 is not a line start, so a regex ^ fails there, while the plain string
		// comparison still matches.
		assertFalse( t.lookingAt( "^f" ) );
		assertTrue( t.lookingAtString( "f" ) );

		// A position before the start is clamped to 0.
		t.gotoChar( -1 );
		assertEquals( 0, t.point() );
		// The buffer has only one more line, so one of the two moves is left over and returned,
		// and point stops at the end of the buffer.
		assertEquals( 1, t.forwardLine( 2 ) );
		assertTrue( t.eobp() );
		t.forwardLine( -1 );
		assertEquals( 0, t.point() );
	}

	@Test
	void editsShiftPointAndProperties()
	{
		Text t = new Text( "<red>x</red> y" );
		assertTrue( t.reSearchForward( "<([^>]+)>" ) );
		assertTrue( t.searchForward( "</red>" ) );
		// "</red>" at 6 to 12 goes first, then "<red>" at 0 to 5. Point moves back with each
		// deletion, from 12 to 6 to 1.
		t.deleteRegion( t.matchBeginning(0), t.matchEnd(0) );
		t.deleteRegion( 0, 5 );
		assertEquals( 1, t.point() );
		t.putTextProperty( 0, 1, new Text.Face( Text.Face.Attribute.FOREGROUND, "red" ) );
		assertEquals( "x y", t.toString() );

		t.beginningOfBuffer();
		t.insert( "a" );
		Text.Region r = new Text.Region();
		// Inserting "a" at 0 pushes the face one place right, and the region gives the face's
		// extent, 1 to 2.
		Text.Face face = (Text.Face)t.getTextProperty( 1, Text.Face.class, r );
		assertEquals( 0xFF0000, face.foreground );
		assertEquals( 1, r.from );
		assertEquals( 2, r.to );
		t.gotoChar( 2 );
		t.insert( "!" );
		// A plain insert does not take the face of the character before it. The region then gives
		// the stretch with no face, 2 to 5 of "ax! y".
		assertNull( t.getTextProperty( 2, Text.Face.class, r ) );
		assertEquals( 2, r.from );
		assertEquals( 5, r.to );
		t.gotoChar( 2 );
		// insertAndInherit takes the face from the character before point, so the "+" gets red.
		t.insertAndInherit( "+" );
		assertNotNull( t.getTextProperty( 2, Text.Face.class ) );
		assertEquals( "ax+! y", t.toString() );

		t.gotoChar( 4 );
		// A negative count deletes the three characters "x+!" before point, and all of the faced
		// text goes with them.
		t.deleteChar( -3 );
		assertEquals( "a y", t.toString() );
		assertEquals( 1, t.point() );
		assertNull( t.getTextProperty( 1, Text.Face.class ) );

		t.beginningOfBuffer();
		// The replacement is literal: " " becomes a backslash followed by n, not a newline.
		t.replaceString( " ", "\\n" );
		assertEquals( "a\\ny", t.toString() );
	}

	@Test
	void facesCombineIntoRuns()
	{
		Text t = new Text();
		t.insert( Text.Face.bold, "1" ).insert( Text.Face.italic, "-" ).insert( Text.Face.boldItalic, "a" ).insert( " t" );
		// pushTextProperty adds the size to the faces already there instead of replacing them, so
		// character 0 stays bold.
		t.pushTextProperty( 0, 3, new Text.Face( Text.Face.Attribute.SIZE, 14 ) );
		Text.Region r = new Text.Region();
		Text.Face face = (Text.Face)t.getTextProperty( 0, Text.Face.class, r );
		assertEquals( Text.Face.Weight.BOLD, face.weight );
		assertEquals( 14.0, face.size );
		// Character 1 has a different face, so the run at 0 ends at 1.
		assertEquals( 1, r.to );

		List<Text.FaceRegion> runs = t.getAllFaces();
		// The unfaced " t" gives no run, which leaves one run for each of the three faced
		// characters.
		assertEquals( 3, runs.size() );
		assertEquals( Text.Face.Style.ITALIC, runs.get(2).face.style );
		assertEquals( Text.Face.Weight.BOLD, runs.get(2).face.weight );
		assertEquals( 3, runs.get(2).to );
		assertNotEquals( runs.get(0).face.toString(), runs.get(2).face.toString() );

		// The copy starts at 2, so its faces shift down by two positions.
		Text copy = t.subText( 2 );
		assertEquals( "a t", copy.toString() );
		assertNotNull( copy.getTextProperty( 0, Text.Face.class ) );
		assertNull( copy.getTextProperty( 1, Text.Face.class ) );
	}

	@Test
	void narrowing()
	{
		Text t = new Text( "##end##\nsecret\nmore" );
		assertTrue( t.lookingAt( "##end##$" ) );
		t.forwardLine( 1 );
		// Narrowing starts after the ##end## line, at 8.
		t.narrowToRegion( t.point(), t.pointMax() );
		assertEquals( "secret\nmore", t.toString() );
		assertEquals( 8, t.pointMin() );
		t.gotoChar( 0 );
		// gotoChar clamps to the narrowed start, and charAfter returns 0 for a position outside
		// the region.
		assertEquals( 8, t.point() );
		assertEquals( 0, t.charAfter( 0 ) );
		// 14 is 8 plus the six characters of "secret".
		assertEquals( 14, t.lineEndPosition() );
		t.widen();
		assertEquals( 19, t.length() );
		assertEquals( '#', t.charAfter( 0 ) );
	}

	@Test
	void readStringQuoting()
	{
		Text t = new Text( "a,\"b,\"\"c\"\"\"\n\"x\ny\",\n" );
		int[] seps = { ',', '\n' };
		// Reading stops before the separator and leaves it for the caller to step over.
		assertEquals( "a", t.readString( seps, '"' ) );
		assertEquals( ',', t.followingChar() );
		t.forwardChar( 1 );
		// Inside quotes a separator is kept and a doubled quote gives one quote.
		assertEquals( "b,\"c\"", t.readString( seps, '"' ) );
		assertTrue( t.eolp() );
		t.forwardChar( 1 );
		assertEquals( "x\ny", t.readString( seps, '"' ) );
		t.forwardChar( 1 );
		// An empty field between a comma and a newline gives "", while end of buffer gives null.
		assertEquals( "", t.readString( seps, '"' ) );
		t.forwardChar( 1 );
		assertNull( t.readString( seps, '"' ) );
	}

	@Test
	void elementsAsText() throws Exception
	{
		Document doc = XML.newDocument();
		Text src = new Text( "<c>\n see <link href=\"u\">here</link> end</c>" );
		Element c = (Element)doc.importNode( XML.readElement( src, 0, src.bufferSize() ), true );
		Text t = new Text( c );
		// Child elements appear as bare tags in the text, and the first text's leading newline is
		// dropped unless true is passed.
		assertEquals( " see <link>here</link> end", t.toString() );
		assertEquals( "\n see <link>here</link> end", new Text( c, true ).toString() );
		Element back = t.toXML( doc, "c" );
		// The href missing from the string still comes back, so attributes are kept apart from the
		// characters.
		assertEquals( "<c> see <link href=\"u\">here</link> end</c>", XML.toString( back, false ) );

		Text plain = new Text( "x <table3,4>a</table> <h12>b</h1>" );
		Text.Region r = new Text.Region();
		assertEquals( "table", plain.findElement( r ) );
		assertEquals( 2, r.from );
		// The region runs from the opening "<" at 2 to the end of "</table>" at 21.
		assertEquals( 21, r.to );
		// Point is left right after the name, so the caller can read "3,4" up to the ">".
		assertTrue( plain.lookingAt( "3,4>" ) );
		// The name is "h1", the one the closing tag matches, and the extra "2" is left at point.
		assertEquals( "h1", plain.findElement( r ) );
		assertTrue( plain.lookingAtString( "2>" ) );
		assertNull( plain.findElement( r ) );

		src = new Text( "<table><td>1</td></table>" );
		Element table = XML.readElement( src, 0, src.bufferSize() );
		// Encoding to base64 and decoding with the same flag must give back the same element text.
		assertEquals( src.toString(), XML.toString( XML.decodeBase64( XML.encodeBase64( table, true ), true ), false ) );
	}

	@Test
	void xmlFilesAndAttributes() throws Exception
	{
		Document doc = XML.newDocument();
		Element root = doc.createElement( "root" );
		doc.appendChild( root );
		Element keep = XML.addTextNode( root, "keep", new Text( "a" ) );
		keep.appendChild( doc.createElement( "i" ) );
		Element block = doc.createElement( "block" );
		block.setAttribute( "n", "3" );
		block.appendChild( doc.createElement( "i" ) );
		root.appendChild( block );
		File file = new File( dir, "d.xml" );
		XML.writeDocument( doc, file, new String[] { "block" } );
		// Mixed content in keep stays on one line, and the excluded block keeps its children
		// inline; everything else is indented two spaces per level.
		assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n  <keep>a<i/></keep>\n"
					  + "  <block n=\"3\"><i/></block>\n</root>\n", new Text( file ).toString() );

		Element read = XML.readDocument( file ).getDocumentElement();
		Element first = XML.first( read );
		assertEquals( "keep", first.getNodeName() );
		Element second = XML.next( first );
		assertEquals( 3, XML.getInt( second, "n" ) );
		// A missing attribute reads as 0 through getInt but as null through getString.
		assertEquals( 0, XML.getInt( second, "m" ) );
		assertNull( XML.getString( second, "m" ) );
		assertNull( XML.next( second ) );

		new Text( "<a>" ).writeFile( file );
		// An unclosed element makes readDocument return null instead of throwing.
		assertNull( XML.readDocument( file ) );
	}

	@Test
	void encryption()
	{
		Text.Encrypter enc = new Text.Encrypter( "pw" );
		Text.Decrypter dec = new Text.Decrypter( "pw" );
		// Digests depend only on the password, and they do not contain the password text.
		assertEquals( enc.getDigest(), dec.getDigest() );
		assertNotEquals( enc.getDigest(), new Text.Decrypter( "other" ).getDigest() );
		assertFalse( enc.getDigest().contains( "pw" ) );

		Text secret = enc.encrypt( new Text( "two\nlines" ) );
		assertFalse( secret.toString().contains( "lines" ) );
		assertFalse( secret.lookingAt( "##end##" ) );
		// Encrypting the same text twice gives different output, yet both decrypt the same way.
		assertNotEquals( secret.toString(), enc.encrypt( new Text( "two\nlines" ) ).toString() );
		assertEquals( "two\nlines", dec.decrypt( secret ).toString() );
		// A Decrypter made with the wrong password throws instead of returning garbled text.
		assertThrows( IllegalArgumentException.class, () -> new Text.Decrypter( "other" ).decrypt( secret ) );

		Text marked = new Text( "##end##\n" + secret );
		marked.forwardLine( 1 );
		marked.narrowToRegion( marked.point(), marked.pointMax() );
		// Only the narrowed part is decrypted, and the ##end## line outside it comes back on
		// widen.
		Text plain = dec.decrypt( marked );
		assertEquals( "two\nlines", plain.toString() );
		plain.widen();
		assertEquals( "##end##\ntwo\nlines", plain.toString() );
	}

	@Test
	void colourNames()
	{
		assertEquals( 0xFF0000, Text.colorNameToRGB( "red" ) );
		assertEquals( 0xFFFFFF, Text.colorNameToRGB( "White" ) );
		// Names match regardless of case, and an unknown name gives -1.
		assertEquals( -1, Text.colorNameToRGB( "nocolour" ) );
	}
}
