/*
 * Checks that XML jobs survive the trip into xlsx and back, both in the tree form and in the row
 * form. Each test writes its input into a fresh temp directory and loads it through the SSBook
 * file constructor, which takes both .xml and .xlsx files. It then either writes an xlsx and
 * reopens it with POI to check cells, or sets book properties and writes XML to check the text.
 * SSBXml.plain and the default style are shared state, so every test starts from the same values.
 */
package cps.ss;

import static org.junit.jupiter.api.Assertions.*;

import cps.util.XML;

import java.io.File;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * XML jobs: the tree form through xlsx, --plain, and embedded elements and links.
 */
class XmlJobsTest
{
	/**
	 * One sheet whose header names two columns, Item and Detail. Tree 1 has a body and two child
	 * trees, tree 2 has only a title, and tree 3 has a comment; the tests below check the rows
	 * these become.
	 */
	static final String TREE = "<XMLtable><sheet name=\"Rules\"><header domain=\"law\" doc-name=\"Rules\""
		+ " year=\"2020\" columns=\"Item:20,Detail:40\">Rule book</header>"
		+ "<tree id=\"1\" label=\"1\"><title>General</title><body>\nBody one</body>"
		+ "<tree label=\"a\"><body>\nChild a</body></tree><tree label=\"b\"><body>\nChild b</body></tree></tree>"
		+ "<tree id=\"2\" label=\"2\"><title>Scope</title></tree>"
		+ "<tree id=\"3.\" label=\"3.\"><title>Notes</title><comment>A note.</comment></tree></sheet></XMLtable>";

	@TempDir
	File dir;

	/**
	 * Another test in the same JVM may have changed the style or the plain flag, so both go back
	 * to their starting values first.
	 */
	@BeforeEach
	void reset()
	{
		Programs.resetDefaultStyle();
		SSBXml.plain = false;
	}

	/**
	 * Runs even when an assertion failed, so a test that turned plain on cannot leave it on for
	 * later tests.
	 */
	@AfterEach
	void plainOff()
	{
		SSBXml.plain = false;
	}

	private String path( String name )
	{
		return new File( dir, name ).getPath();
	}

	private SSBook read( String name ) throws Exception
	{
		return new SSBook( new File( dir, name ) );
	}

	@Test
	void treeFormGoesThroughXlsxAndBack() throws Exception
	{
		// The tree XML is turned into an xlsx and then reopened with POI, so the checks see the
		// stored workbook and not the in-memory book.
		Programs.write( dir, "tree.xml", TREE );
		read( "tree.xml" ).write( path( "tree.xlsx" ) );

		XSSFSheet sheet = Programs.open( new File( dir, "tree.xlsx" ) ).getSheet( "Rules" );
		// The header text is merged across as many cells as there are named columns, which here is
		// two.
		assertEquals( "A1:B1", sheet.getMergedRegion(0).formatAsString() );
		assertEquals( "Detail", sheet.getRow(1).getCell(1).getStringCellValue() );
		// A child tree lands in the Detail column, with its label path "1-a" (parent label, dash,
		// own label) before its body.
		assertEquals( "1-a\nChild a", sheet.getRow(2).getCell(1).getStringCellValue() );
		assertTrue( sheet.getRow(2).getCell(0).getRichStringCellValue().getFontAtIndex(0).getBold() );
		// A tree's comment is kept in the same cell after its title, below a ##end## line.
		assertEquals( "3. Notes\n##end##\nA note.", sheet.getRow(5).getCell(0).getStringCellValue() );

		// the XML of a tree book is the same each time it is made
		SSBook xmlBook = read( "tree.xml" );
		// Building the XML twice from one book must give the same text, so building it does not
		// change the book.
		String once = XML.toString( xmlBook.toXML( true ).getDocumentElement(), false );
		assertEquals( once, XML.toString( xmlBook.toXML( true ).getDocumentElement(), false ) );

		SSBook book = read( "tree.xlsx" );
		// Without asTree the xlsx would be written back as rows; with it, the header attributes
		// come back in name order.
		book.properties.put( "asTree", "true" );
		book.write( path( "back.xml" ) );
		String back = Programs.read( new File( dir, "back.xml" ) );
		assertTrue( back.contains( "<header columns=\"Item:20,Detail:40\" doc-name=\"Rules\" domain=\"law\" year=\"2020\">Rule book</header>" ), back );
		assertTrue( back.contains( "<tree id=\"1\" label=\"1\">\n      <title>General</title>\n      <body>\nBody one</body>" ), back );
		// The child gets the id "1b", its parent's id followed by its own label.
		assertTrue( back.contains( "<tree id=\"1b\" label=\"b\">\n        <body>\nChild b</body>" ), back );
		assertTrue( back.contains( "<tree id=\"2\" label=\"2\">\n      <title>Scope</title>\n    </tree>" ), back );
	}

	@Test
	void plainFoldsTreesIntoTheirBodies() throws Exception
	{
		Programs.write( dir, "tree.xml", TREE );
		read( "tree.xml" ).write( path( "tree.xlsx" ) );

		// The plain flag changes how the XML is read, so the same file now gives a different xlsx.
		SSBXml.plain = true;
		read( "tree.xml" ).write( path( "plain.xlsx" ) );
		XSSFSheet sheet = Programs.open( new File( dir, "plain.xlsx" ) ).getSheet( "Rules" );
		// In plain form the label and title open the body text, and a tree with no body keeps the
		// trailing newline.
		assertEquals( "1 General\nBody one", sheet.getRow(2).getCell(0).getStringCellValue() );
		assertEquals( "2 Scope\n", sheet.getRow(4).getCell(0).getStringCellValue() );

		// Plain is still set while this book is written, so the child's label path stays inside
		// the body and no title elements come out.
		SSBook book = read( "tree.xlsx" );
		book.properties.put( "asTree", "true" );
		book.write( path( "plain.xml" ) );
		String xml = Programs.read( new File( dir, "plain.xml" ) );
		assertTrue( xml.contains( "<body>\n1-a\nChild a</body>" ), xml );
		assertFalse( xml.contains( "<title>" ) );
	}

	@Test
	void linksAndElementsSurviveXlsx() throws Exception
	{
		Programs.write( dir, "links.xml", "<SpreadSheet><sheet name=\"L\"><r>"
			+ "<c>see <link href=\"http://example.org/a\">here</link> and <link href=\"http://example.org/b\">there</link></c>"
			+ "<c>again <link href=\"http://example.org/c\">here</link></c></r>"
			+ "<r><c><table border=\"1\"><tr><td>a1</td><td>b1</td></tr></table></c></r></sheet></SpreadSheet>" );
		read( "links.xml" ).write( path( "links.xlsx" ) );
		SSBook book = read( "links.xlsx" );
		// Content of c elements is written without indentation, so the exact inline strings below
		// can be matched.
		book.properties.put( "xml.indent.excluded", "c" );
		book.write( path( "back.xml" ) );

		String back = Programs.read( new File( dir, "back.xml" ) );
		assertTrue( back.contains( "<c>see <link href=\"http://example.org/a\">here</link> and "
								   + "<link href=\"http://example.org/b\">there</link></c>" ), back );
		assertTrue( back.contains( "<c>again <link href=\"http://example.org/c\">here</link></c>" ), back );
		assertTrue( back.contains( "<c><table border=\"1\"><tr><td>a1</td><td>b1</td></tr></table></c>" ), back );
	}

	@Test
	void bookToXmlAndBack() throws Exception
	{
		SSBook book = new SSBook();
		SSSheet sheet = new SSSheet( "s" );
		// The leading space checks that cell text is not trimmed on the way through XML.
		sheet.putCell( " indented", 0, 0 );
		sheet.putCell( "b", 1, 2 );
		book.addSheet( sheet );
		Element root = book.toXML( false ).getDocumentElement();
		assertEquals( "SpreadSheet", root.getNodeName() );
		SSSheet back = new SSBook( root ).getSheet(0);
		assertEquals( " indented", back.getValue(0,0).toString() );
		assertEquals( "b", back.getValue(1,2).toString() );
		// The same book gives a SpreadSheet root in row form and an XMLtable root in tree form.
		assertEquals( "XMLtable", book.toXML( true ).getDocumentElement().getNodeName() );

		// a centred first cell starts the column headers, also when it is empty
		SSSheet headed = new SSSheet( "h" );
		// The "c" style makes the empty first cell centred, and that centred cell starts the
		// column headers.
		headed.putCell( new SSCell( "", "c" ), 0, 0 );
		headed.putCell( "Detail", 0, 1 );
		headed.putCell( "1 Item", 1, 0 );
		SSBook headedBook = new SSBook();
		headedBook.addSheet( headed );
		Element tree = headedBook.toXML( true ).getDocumentElement();
		// Neither column has a width set, so each one is written with a width of -1, and the empty
		// first name stays as an empty string.
		assertTrue( XML.toString( tree, false ).contains( "columns=\":-1,Detail:-1\"" ), XML.toString( tree, false ) );

		book.properties.put( "xml.indent.excluded", "r" );
		book.write( path( "flat.xml" ) );
		// The empty cells before "b" are written as skip="2" on the row instead of empty c
		// elements.
		assertTrue( Programs.read( new File( dir, "flat.xml" ) ).contains( "<r skip=\"2\"><c>b</c></r>" ) );
		assertNotNull( XML.readDocument( new File( dir, "flat.xml" ) ) );
	}
}
