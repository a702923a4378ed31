/*
 * Builds SSBook content in code (trees, charts, pictures, comments, borders, styled text), writes
 * it through SSBook or SSBExcelOld, and reopens the file with POI's xlsx, xls or docx model to
 * check the result. Some tests need no file at all and check SSSheet's and SSStyle's rules for
 * names, column letters, headers, shrinking, cloning, deletion and style strings directly. A reset
 * before each test keeps the shared default style from carrying over between tests.
 */
package cps.ss;

import static org.junit.jupiter.api.Assertions.*;

import cps.util.Text;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library's jobs: a caller builds sheets in code and writes them.
 */
class LibraryTest
{
	/** A caller's tree node, as in the README's example. */
	static class Node extends SSTree
	{
		/**
		 * Returned by height(); leaves in fruit() use 0.
		 */
		private final double height;

		Node( String label, double height, Node... children )
		{
			// The children are handed to SSTree, which isLeaf() then consults.
			super( children );
			this.height = height;
			setLabel( new Text( label ) );
		}

		@Override public double height() { return height; }
		/**
		 * Each node yields two values, its label and a constant "v" that the diagram test filters
		 * out.
		 */
		@Override public Text[] values() { return new Text[] { getLabel(), new Text( "v" ) }; }
		/**
		 * Leaves get a yellow background; null leaves inner nodes unfilled.
		 */
		@Override public String bgColor() { return isLeaf() ? "yellow" : null; }
	}

	@TempDir
	File dir;

	@BeforeEach
	void reset()
	{
		Programs.resetDefaultStyle();
	}

	/**
	 * Writes to out.xlsx in the temp directory and opens it with POI.
	 */
	private XSSFWorkbook writeAndOpen( SSBook book ) throws Exception
	{
		File file = new File( dir, "out.xlsx" );
		book.write( file.getPath() );
		return Programs.open( file );
	}

	private static Node fruit()
	{
		// Fruit has Apple (with Fuji and Gala) and Pear; heights are 2, 1 and 0.
		return new Node( "Fruit", 2, new Node( "Apple", 1, new Node( "Fuji", 0 ), new Node( "Gala", 0 ) ),
						 new Node( "Pear", 0 ) );
	}

	@Test
	void treeSheets() throws Exception
	{
		SSBook book = new SSBook();
		// fruit() is called once for each sheet, so the two sheets don't share nodes.
		book.addSheet( fruit().createTableSheet( "Table" ) );
		book.addSheet( fruit().createSheet( "Diagram" ) );
		XSSFWorkbook wb = writeAndOpen( book );

		XSSFSheet table = wb.getSheet( "Table" );
		// The root takes no column: Apple in column A is merged over rows 1–2 beside Fuji and
		// Gala, and Pear is in row 3 of column B.
		assertEquals( "Apple", table.getRow(0).getCell(0).getStringCellValue() );
		assertEquals( "A1:A2", table.getMergedRegion(0).formatAsString() );
		assertEquals( "Gala", table.getRow(1).getCell(1).getStringCellValue() );
		assertEquals( "Pear", table.getRow(2).getCell(1).getStringCellValue() );
		// The last row gets a thin bottom border.
		assertEquals( BorderStyle.THIN, table.getRow(2).getCell(1).getCellStyle().getBorderBottom() );

		XSSFSheet diagram = wb.getSheet( "Diagram" );
		List<String> labels = new ArrayList<String>();
		// Reads the cells row by row, skipping blanks and the "v" values, so the list shows where
		// the diagram placed each label.
		diagram.forEach( row -> row.forEach( cell -> {
			if ( ! cell.getStringCellValue().isEmpty() && ! cell.getStringCellValue().equals( "v" ) )
				labels.add( cell.getStringCellValue() );
		} ) );
		assertEquals( List.of( "Fuji", "Apple", "Fruit", "Gala", "Pear" ), labels );
		assertTrue( diagram.getNumMergedRegions() > 0 );
	}

	@Test
	void barCharts() throws Exception
	{
		// Labels m0–m2 go in column A and the values 10, 20 and 30 in column B.
		SSSheet sheet = new SSSheet( "Sales" );
		for ( int i=0; i<3; i++ )
		{
			sheet.putCell( "m" + i, i, 0 );
			sheet.putCell( new SSCell( 10 * (i + 1), null ), i, 1 );
		}
		// The series must refer to B1:B3, and its third cached point is 30.0 (10 * (2 + 1)).
		sheet.getCell(0,0).setChart( new SSChart( "BAR", "From cells", 3, 0, 1 ) );
		SSChart direct = new SSChart( "BAR", "From arrays" );
		// The data comes from arrays instead of cells: the first bar is red and the null leaves
		// the second at its default.
		direct.setData( new String[] { "a", "b" }, new Double[] { 1.0, 3.0 },
						new byte[][] { { (byte)255, 0, 0 }, null } );
		// The upper bound 5 must become the maximum of axis 1, the value axis.
		direct.setValueRange( 0, 5 );
		direct.setCellRange( 5, 5, 0, 5 );
		sheet.getCell(1,0).setChart( direct );
		SSChart two = new SSChart( "BAR", "Two columns", 3, 0, 1, 1 );
		// Three colour entries, two of them null, still give three data-point entries in the
		// series.
		two.setData( null, null, new byte[][] { { 0, 0, (byte)255 }, null, null } );
		sheet.getCell(2,0).setChart( two );
		SSBook book = new SSBook();
		book.addSheet( sheet );

		// The three charts come back in the order of the cells they were set on.
		List<XSSFChart> charts = writeAndOpen( book ).getSheet( "Sales" ).getDrawingPatriarch().getCharts();
		assertEquals( 3, charts.size() );
		assertEquals( "From cells", charts.get(0).getTitleText().getString() );
		org.openxmlformats.schemas.drawingml.x2006.chart.CTNumRef values =
			charts.get(0).getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getVal().getNumRef();
		assertEquals( "Sales!$B$1:$B$3", values.getF() );
		assertEquals( "30.0", values.getNumCache().getPtArray(2).getV() );
		assertEquals( 5.0, charts.get(1).getAxes().get(1).getMaximum() );
		assertArrayEquals( new byte[] { (byte)255, 0, 0 }, charts.get(1).getCTChart().getPlotArea()
						   .getBarChartArray(0).getSerArray(0).getDPtArray(0).getSpPr().getSolidFill().getSrgbClr().getVal() );
		assertEquals( 3, charts.get(2).getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).sizeOfDPtArray() );
	}

	@Test
	void cellFeatures() throws Exception
	{
		SSSheet s = new SSSheet( "Misc" );
		s.putCell( "top", 0, 0 );
		s.putCell( new SSCell( new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB ) ), 1, 0 );
		s.putTextBox( "a text box", 2, 2 );
		// A sheet comment at (0,0) is read back as the comment of cell A1.
		s.putComment( "sheet comment", 0, 0 );
		SSCell linked = s.putCell( "linked", 3, 0 );
		linked.setHyperLink( "Misc!A1" );
		linked.setComment( "cell comment" );
		s.setFreezePane( 1, 1 );
		s.setAutoFilter( "A1:C4" );
		s.putCell( "hidden", 4, 0 ).setZeroHeight( true );
		s.setColStyle( 1, SSStyle.find( "c|1111|" ) );
		// The second argument is a two-colour spec; the check below accepts either a foreground
		// colour or a gradient fill.
		s.putCell( new SSCell( "grad", "#FF0000,0000FF" ), 5, 0 );
		// The box covers rows 6–8 and columns 0–2, and its edges are expected MEDIUM.
		s.drawBox( 6, 0, 8, 2, 2 );
		s.putCell( new SSCell( "1.5", "=0.00=" ), 9, 0 );
		s.drawBorder( 9, 9, 0, 2, 1 );
		// Rows 10–11 and columns 0–1 are A11:B12 in one-based A1 notation.
		s.mergeCells( 10, 11, 0, 1 );
		SSBook book = new SSBook();
		book.addSheet( s );
		XSSFWorkbook wb = writeAndOpen( book );
		XSSFSheet x = wb.getSheet( "Misc" );

		XSSFDrawing drawing = x.getDrawingPatriarch();
		List<XSSFShape> shapes = drawing.getShapes();
		assertTrue( shapes.stream().anyMatch( sh -> sh instanceof XSSFPicture ) );
		assertTrue( shapes.stream().anyMatch( sh -> sh instanceof XSSFSimpleShape
											  && ((XSSFSimpleShape)sh).getText().equals( "a text box" ) ) );
		assertEquals( "sheet comment", x.getRow(0).getCell(0).getCellComment().getString().getString() );
		assertEquals( "cell comment", x.getRow(3).getCell(0).getCellComment().getString().getString() );
		assertEquals( "Misc!A1", x.getRow(3).getCell(0).getHyperlink().getAddress() );
		assertEquals( 1, x.getPaneInformation().getVerticalSplitPosition() );
		assertTrue( x.getCTWorksheet().getAutoFilter().getRef().equals( "A1:C4" ) );
		assertTrue( x.getRow(4).getZeroHeight() );
		assertEquals( BorderStyle.THIN, x.getColumnStyle(1).getBorderTop() );
		assertTrue( x.getRow(5).getCell(0).getCellStyle().getFillForegroundColorColor() != null
					|| wb.getStylesSource().getFillAt( (int)x.getRow(5).getCell(0).getCellStyle().getCoreXf().getFillId() )
					   .getCTFill().isSetGradientFill() );
		assertEquals( BorderStyle.MEDIUM, x.getRow(6).getCell(0).getCellStyle().getBorderTop() );
		assertEquals( BorderStyle.MEDIUM, x.getRow(8).getCell(2).getCellStyle().getBorderRight() );
		assertEquals( BorderStyle.THIN, x.getRow(9).getCell(2).getCellStyle().getBorderTop() );
		assertEquals( "0.00", x.getRow(9).getCell(0).getCellStyle().getDataFormatString() );
		assertEquals( "A11:B12", x.getMergedRegion(0).formatAsString() );

		// The same book written as html shows the two-row merge as rowspan="2".
		book.write( new File( dir, "out.html" ).getPath() );
		assertTrue( Programs.read( new File( dir, "out.html" ) ).contains( "rowspan=\"2\"" ) );
	}

	@Test
	void imageMatrixAndProgress() throws Exception
	{
		// Only checks that the anchor for a 200 by 100 image ends to the right of and below where
		// it starts.
		ClientAnchor anchor = SSBExcel.getImageMatrix( new BufferedImage( 200, 100, BufferedImage.TYPE_INT_RGB ), 300, "ubj-p11" );
		assertTrue( anchor.getCol2() > anchor.getCol1() && anchor.getRow2() > anchor.getRow1() );

		SSSheet sheet = new SSSheet( "rows" );
		for ( int row=0; row<30; row++ )
			sheet.putCell( "r" + row, row, 0 );
		SSBook book = new SSBook();
		book.addSheet( sheet );
		List<Double> seen = new ArrayList<Double>();
		// The last argument receives progress fractions; 30 rows produce 1/3, 2/3 and 1.0.
		book.write( new File( dir, "p.xlsx" ).getPath(), null, -1, null, seen::add );
		assertEquals( List.of( 1.0 / 3, 2.0 / 3, 1.0 ), seen );
	}

	@Test
	void sheetRules()
	{
		// Colon, slash and question mark each become '-'.
		SSSheet s = new SSSheet( "a:b/c?" );
		assertEquals( "a-b-c-", s.name() );
		assertEquals( 31, SSSheet.sanitizeSheetName( "x".repeat( 40 ) ).length() );
		// Column numbers are zero-based: 26 is AA and 27 is AB; 701 = 26 + 26 * 26 - 1 is ZZ, the
		// last two-letter name. Lowercase letters decode to -1.
		assertEquals( "AB", SSSheet.encodeColName( 27 ) );
		assertEquals( "ZZ", SSSheet.encodeColName( 701 ) );
		assertEquals( 701, SSSheet.decodeColName( "ZZ" ) );
		assertEquals( -1, SSSheet.decodeColName( "a" ) );

		s.putCell( new SSCell( " header", "l" ), 0, 0 );
		s.putCell( new SSCell( "centred", "c" ), 1, 0 );
		s.putCell( "body", 2, 0 );
		// The left-styled cell with a leading space and the centred cell count as header lines;
		// "body" does not.
		assertEquals( 2, s.detectHeaderLines() );

		s.putCell( "side", 2, 1 );
		s.putCell( "sub", 3, 1 );
		s.getCell(3,1).setComment( "subpart=\"x\"" );
		s.putCell( "kept", 4, 0 );
		s.putCell( " ", 5, 0 );
		// shrink returns true when it removed something; one earlier row and the whitespace-only
		// row go, so "kept" moves up from row 4 to row 3.
		assertTrue( s.shrink( true ) );
		assertEquals( 4, s.numRows() );
		assertEquals( "kept", s.getValue(3,0).toString() );

		// With false, every cell slot is listed, null for an empty one (row 0, column 1); with
		// true, only the 5 cells with content.
		List<Text> texts = s.extractTexts( 0, -1, 0, -1, false );
		assertEquals( s.numRows() * s.numCols(), texts.size() );
		assertNull( texts.get(1) );
		assertEquals( 5, s.extractTexts( 0, -1, 0, -1, true ).size() );

		// A null row is appended to check that clone keeps it as null.
		s.rows.add( null );
		SSSheet copy = s.clone();
		// Editing the copy's text must not reach the original, so clone copies the cells and not
		// just the row lists.
		copy.getValue(2,0).insert( "changed " );
		assertEquals( "body", s.getValue(2,0).toString() );
		assertNull( copy.rows.get(4) );

		// an empty last column goes also where absent rows lie above
		SSSheet sparse = new SSSheet( "sparse" );
		sparse.putCell( "x", 2, 0 );
		sparse.putCell( new SSCell(), 2, 1 );
		assertTrue( sparse.shrink( false ) );
		assertEquals( 1, sparse.numCols() );

		// deleted rows: a range from above that runs into or past them loses them, a one-row range
		// below them moves up
		SSSheet merged = new SSSheet( "merged" );
		for ( int row=0; row<10; row++ )
			merged.putCell( "r" + row, row, 0 );
		merged.mergeCells( 1, 4, 0, 0 );
		merged.mergeCells( 0, 8, 3, 3 );
		merged.mergeCells( 7, 7, 0, 2 );
		// Rows 3–5 go. The range 1–4 loses rows 3 and 4 and becomes 1–2; 0–8 loses three rows and
		// becomes 0–5; the one-row range at 7 moves up to 4.
		merged.delRows( 3, 5 );
		assertEquals( List.of( new CellRangeAddress( 1, 2, 0, 0 ), new CellRangeAddress( 0, 5, 3, 3 ),
							   new CellRangeAddress( 4, 4, 0, 2 ) ), merged.mergedRanges );
	}

	@Test
	void styleRules()
	{
		// The found style is cloned first because merge changes the object it is called on.
		SSStyle merged = SSStyle.find( "c=0.00=" ).clone();
		merged.merge( SSStyle.find( "i2p12" ) );
		assertEquals( "ci2p12=0.00=", merged.toString() );
		// In setBorder, '.' keeps the old digit, so |1000| with |.111| becomes |1111|.
		assertEquals( "ci3|1111||B|=0.0=", SSStyle.find( "ci3|1000||B|=0.0=" ).setBorder( "|.111|" ).toString() );
		// The background colour is inserted after the alignment letter.
		assertEquals( "c#FF0000|I|", SSStyle.find( "c|I|" ).setBG( "#FF0000" ).toString() );
	}

	/** The xls writer: runs keep their faces and colours, and a cell its background. */
	@Test
	void xlsWriter() throws Exception
	{
		Text text = new Text( "bold red" );
		// Characters 0–4 ("bold") are bold and 5–8 ("red") red.
		text.putTextProperty( 0, 4, Text.Face.bold );
		text.putTextProperty( 5, 8, new Text.Face( Text.Face.Attribute.FOREGROUND, 0xFF0000 ) );
		SSSheet sheet = new SSSheet( "s" );
		sheet.putCell( new SSCell( text ), 0, 0 );
		sheet.putCell( new SSCell( "green", "#00FF00" ), 1, 0 );
		SSBook book = new SSBook();
		book.addSheet( sheet );
		File file = new File( dir, "out.xls" );
		new SSBExcelOld( book ).write( file.getPath(), null );

		try ( HSSFWorkbook wb = new HSSFWorkbook( new FileInputStream( file ) ) )
		{
			HSSFRichTextString rich = wb.getSheetAt(0).getRow(0).getCell(0).getRichStringCellValue();
			assertTrue( wb.getFontAt( rich.getFontAtIndex(0) ).getBold() );
			// xls fonts use palette indices, so the red run must map to the predefined RED index.
			assertEquals( HSSFColor.HSSFColorPredefined.RED.getIndex(), wb.getFontAt( rich.getFontAtIndex(5) ).getColor() );
			assertArrayEquals( new short[] { 0, 255, 0 },
							   wb.getSheetAt(0).getRow(1).getCell(0).getCellStyle().getFillForegroundColorColor().getTriplet() );
		}
	}

	@Test
	void wordOutput() throws Exception
	{
		// The title cell starts with a space, and the numbered cells become headings without their
		// numbers; the ##end## line starts a note section that ends with an empty paragraph
		// without a style.
		Programs.write( dir, "doc.csv", "\" My Document\"\n\"1 General\",\n,\"(1) Scope\nApplies to all.\n"
						+ "##end##\nA note.\"\n\"2 Terms\",\n" );
		SSBook book = new SSBook( new File( dir, "doc.csv" ) );
		book.write( new File( dir, "doc.docx" ).getPath() );
		assertEquals( List.of( "Title: My Document", "Heading1:General", "Heading2:Scope", "BodyText:Applies to all.",
							   "null:（解説）", "BodyText:A note.", "null:", "Heading1:Terms" ), paragraphs( "doc.docx" ) );
		// Writing docx leaves the sheet's text, number included, unchanged.
		assertEquals( "1 General", book.getSheet(0).getValue(1,0).toString() );

		// a missing first cell above the document's lines
		SSSheet sheet = new SSSheet( "Gap" );
		sheet.putCell( " My Document", 1, 0 );
		sheet.putCell( "1 General", 2, 0 );
		book = new SSBook();
		book.addSheet( sheet );
		book.write( new File( dir, "gap.docx" ).getPath() );
		assertEquals( List.of( "Title: My Document", "Heading1:General" ), paragraphs( "gap.docx" ) );
	}

	/**
	 * Gives each paragraph as "styleId:text", with "null" for a paragraph without a style.
	 */
	private List<String> paragraphs( String name ) throws Exception
	{
		List<String> got = new ArrayList<String>();
		try ( XWPFDocument doc = new XWPFDocument( new FileInputStream( new File( dir, name ) ) ) )
		{
			for ( XWPFParagraph p : doc.getParagraphs() )
				got.add( p.getStyleID() + ":" + p.getText() );
		}
		return got;
	}
}
