/*
 * Builds small workbooks and text files with POI in a per-test temporary directory, converts them
 * through SSBook, SSBExcel and SSBExcelOld, then reopens the output with POI or Programs.read and
 * checks values, merges, fonts, styles and encryption. Conversions run either in-process, through
 * new SSBook(file).write(path), or as command lines through Programs.run, whose Result exposes
 * exit code, stdout and stderr. Every test starts from a freshly reset default style, because
 * several runs here pass --style.
 */
package cps.ss;

import static org.junit.jupiter.api.Assertions.*;

import cps.util.Text;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.zip.ZipFile;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter's jobs, as SSBook.main and the other programs run them.
 */
class ConverterTest
{
	/**
	 * JUnit injects a new temporary directory for each test; all inputs and outputs are created
	 * there, and Programs.run is given it so relative file names resolve inside it.
	 */
	@TempDir
	File dir;

	/**
	 * Runs before every test so no test depends on the default style an earlier one left behind.
	 */
	@BeforeEach
	void reset()
	{
		Programs.resetDefaultStyle();
	}

	/** Two sheets, merged ranges (one below absent rows), a bold red run and a number. */
	private File book() throws IOException
	{
		// Sheet First gets a title merged over A1:B1, a rich string in A2 and the number 42 in B2;
		// sheet Second leaves rows 1 and 2 uncreated.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet s = wb.createSheet( "First" );
		s.createRow(0).createCell(0).setCellValue( "Title" );
		s.addMergedRegion( new CellRangeAddress( 0, 0, 0, 1 ) );
		XSSFRichTextString rt = new XSSFRichTextString( "plain bold" );
		XSSFFont bold = wb.createFont();
		bold.setBold( true );
		// The bytes FF,00,00 make the colour that the check on face.foreground expects as
		// 0xFF0000.
		bold.setColor( new XSSFColor( new byte[] { (byte)0xFF, 0, 0 }, null ) );
		// Indices 6 to 10 cover "bold" after "plain "; the read-back below asks for the text
		// property at index 7, inside this run.
		rt.applyFont( 6, 10, bold );
		s.createRow(1).createCell(0).setCellValue( rt );
		s.getRow(1).createCell(1).setCellValue( 42 );
		XSSFSheet second = wb.createSheet( "Second" );
		second.createRow(0).createCell(0).setCellValue( "x" );
		second.createRow(3).createCell(0).setCellValue( "m" );
		second.createRow(4).createCell(2).setCellValue( "d" );
		// This merge spans rows 3–4 below the two absent rows, so squeezing them out on the xlsx
		// round trip must move it to rows 1–2.
		second.addMergedRegion( new CellRangeAddress( 3, 4, 0, 1 ) );
		return Programs.save( wb, new File( dir, "book.xlsx" ) );
	}

	/**
	 * Opens a file in the temp directory by name as an SSBook.
	 */
	private SSBook read( String name ) throws IOException
	{
		return new SSBook( new File( dir, name ) );
	}

	@Test
	void xlsxConvertsToEveryFormat() throws Exception
	{
		SSBook book = new SSBook( book() );
		// The output extension picks the writer; one book goes to five formats.
		for ( String ext : new String[] { "csv", "html", "xml", "txt", "xlsx" } )
			book.write( new File( dir, "out." + ext ).getPath() );

		// The csv writer emits one file per sheet, putting the sheet name before the extension
		// (out.csv becomes outFirst.csv and outSecond.csv); the number keeps the bracketed prefix
		// the writer puts before it.
		assertTrue( Programs.read( new File( dir, "outFirst.csv" ) ).contains( "plain bold,[|0000|]42" ) );
		assertTrue( Programs.read( new File( dir, "outSecond.csv" ) ).contains( "x" ) );
		String html = Programs.read( new File( dir, "out.html" ) );
		// The A1:B1 merge shows up as colspan="2", and the rich text appears without its font
		// markup.
		assertTrue( html.contains( "colspan=\"2\"" ) && html.contains( ">plain bold</td>" ) );
		assertTrue( Programs.read( new File( dir, "out.xml" ) ).contains( "<c>42</c>" ) );
		assertTrue( Programs.read( new File( dir, "out.txt" ) ).contains( "# name: Second" ) );

		// Reads the written xlsx back through SSBook to check that values, merges and fonts
		// survive.
		SSSheet first = read( "out.xlsx" ).getSheet( "First" );
		assertEquals( "42", first.getValue(1,1).toString() );
		assertEquals( new CellRangeAddress( 0, 0, 0, 1 ), first.getMergedRange(0,0) );
		// The run from index 6 to 10 must come back as a bold face whose foreground is red.
		Text.Face face = (Text.Face)first.getValue(1,0).getTextProperty( 7, Text.Face.class );
		assertEquals( Text.Face.Weight.BOLD, face.weight );
		assertEquals( 0xFF0000, face.foreground );
		// absent rows are squeezed out, and the range below them moves up with its rows
		assertEquals( new CellRangeAddress( 1, 2, 0, 1 ), read( "out.xlsx" ).getSheet( "Second" ).getMergedRange(1,0) );

		// the xml written above goes back to xlsx with the same values
		new SSBook( new File( dir, "out.xml" ) ).write( new File( dir, "again.xlsx" ).getPath() );
		// The xml file is read as input here, so the xml writer's output must be readable by the
		// xml reader.
		assertEquals( "plain bold", read( "again.xlsx" ).getSheet(0).getValue(1,0).toString() );
	}

	@Test
	void csvConventionsReachTheWorkbook() throws Exception
	{
		// The header line carries the book title and a default style; the braced prefix on Head,
		// the [c] prefix and the <red> tags are cell markup whose effects the assertions below
		// check.
		Programs.write( dir, "in.csv", "#%,title=T,style=ubj-p11\n{1x2+20}Head,\n[c]centre,<red>x</red> y\n" );
		new SSBook( new File( dir, "in.csv" ) ).write( new File( dir, "in.xlsx" ).getPath() );

		XSSFWorkbook wb = Programs.open( new File( dir, "in.xlsx" ) );
		assertEquals( "T", wb.getProperties().getCoreProperties().getTitle() );
		XSSFSheet s = wb.getSheetAt(0);
		// With no sheet name in the csv, the sheet takes the file's base name.
		assertEquals( "in", s.getSheetName() );
		assertEquals( "A1:B1", s.getMergedRegion(0).formatAsString() );
		// POI measures column width in 1/256 of a character, so a width of 20 characters is 5120.
		assertEquals( 20 * 256, s.getColumnWidth(0) );
		assertEquals( HorizontalAlignment.CENTER, s.getRow(1).getCell(0).getCellStyle().getAlignment() );
		XSSFRichTextString rt = s.getRow(1).getCell(1).getRichStringCellValue();
		assertEquals( "x y", rt.getString() );
		// ARGB hex is alpha first, so FFFF0000 is opaque red on the "x" at index 0.
		assertEquals( "FFFF0000", rt.getFontAtIndex(0).getXSSFColor().getARGBHex() );
		// Index 2 is the "y" outside the tags; String.valueOf turns a null hex string into "null"
		// so the comparison still runs.
		assertNotEquals( "FFFF0000", String.valueOf( rt.getFontAtIndex(2).getXSSFColor().getARGBHex() ) );
	}

	@Test
	void xlsConvertsToXlsxWithoutFill() throws Exception
	{
		// The number 12000000000 is larger than an int can hold (about 2.1 billion), so the check
		// fails if it passes through an int on the way.
		HSSFWorkbook hb = new HSSFWorkbook();
		HSSFSheet hs = hb.createSheet( "Old" );
		hs.createRow(0).createCell(0).setCellValue( "old text" );
		hs.getRow(0).createCell(1).setCellValue( 12000000000.0 );
		Programs.save( hb, new File( dir, "old.xls" ) );

		new SSBook( new File( dir, "old.xls" ) ).write( new File( dir, "old.xlsx" ).getPath() );
		XSSFCell cell = Programs.open( new File( dir, "old.xlsx" ) ).getSheet( "Old" ).getRow(0).getCell(0);
		assertEquals( "old text", cell.getStringCellValue() );
		// A plain xls cell has no fill, and the conversion must not invent one.
		assertEquals( FillPatternType.NO_FILL, cell.getCellStyle().getFillPattern() );
		assertEquals( 12000000000.0, cell.getRow().getCell(1).getNumericCellValue() );
	}

	@Test
	void xlsxDateCellStaysADate() throws Exception
	{
		// The first cell holds a date with a yyyy-mm-dd format; the others are a fraction and a
		// number past int range.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFCell date = wb.createSheet( "Dates" ).createRow(0).createCell(0);
		date.setCellValue( LocalDate.of( 2026, 1, 15 ) );
		date.setCellStyle( wb.createCellStyle() );
		date.getCellStyle().setDataFormat( wb.createDataFormat().getFormat( "yyyy-mm-dd" ) );
		date.getRow().createCell(1).setCellValue( 7.5 );
		date.getRow().createCell(2).setCellValue( 12000000000.0 );
		Programs.save( wb, new File( dir, "dates.xlsx" ) );

		// Runs SSBook as a command line with input and output as positional arguments.
		assertEquals( 0, Programs.run( dir, SSBook.class, "dates.xlsx", "out.xlsx" ).exit );
		XSSFCell cell = Programs.open( new File( dir, "out.xlsx" ) ).getSheetAt(0).getRow(0).getCell(0);
		// DateUtil.isCellDateFormatted requires a numeric value with a date format, so this fails
		// if the date became text or lost its format.
		assertTrue( DateUtil.isCellDateFormatted( cell ) );
		assertEquals( LocalDate.of( 2026, 1, 15 ), cell.getLocalDateTimeCellValue().toLocalDate() );
		assertEquals( 7.5, cell.getRow().getCell(1).getNumericCellValue() );
		assertEquals( 12000000000.0, cell.getRow().getCell(2).getNumericCellValue() );
	}

	/** A formula is written as its value, in its number format; one that can't be evaluated, as its text. */
	@Test
	void formulaCellsWriteTheirValues() throws Exception
	{
		HSSFWorkbook hb = new HSSFWorkbook();
		HSSFSheet hs = hb.createSheet( "Old" );
		hs.createRow(1).createCell(1).setCellValue( 1234 );
		// B2 is row 1, column 1, which holds 1234, so the cached result expected below is 2468.
		hs.createRow(2).createCell(1).setCellFormula( "B2*2" );
		hs.getRow(2).getCell(1).setCellStyle( hb.createCellStyle() );
		hs.getRow(2).getCell(1).getCellStyle().setDataFormat( hb.createDataFormat().getFormat( "#,##0" ) );
		// An unknown function can't be evaluated, so the writer must fall back to the formula
		// text.
		hs.getRow(2).createCell(2).setCellFormula( "NOSUCHFN(B2)" );
		Programs.save( hb, new File( dir, "old.xls" ) );
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFRow newRow = wb.createSheet( "New" ).createRow(0);
		newRow.createCell(0).setCellFormula( "NOSUCHFN(1)" );
		// 1/4 evaluates to 0.25; the percent format only changes how it is shown.
		newRow.createCell(1).setCellFormula( "1/4" );
		newRow.getCell(1).setCellStyle( wb.createCellStyle() );
		newRow.getCell(1).getCellStyle().setDataFormat( wb.createDataFormat().getFormat( "0.00%" ) );
		Programs.save( wb, new File( dir, "new.xlsx" ) );

		assertEquals( 0, Programs.run( dir, SSBook.class, "old.xls", "old.xlsx" ).exit );
		// The same evaluation rules go through SSBExcel, which takes its files by --in and --out.
		assertEquals( 0, Programs.run( dir, SSBExcel.class, "--in", "new.xlsx", "--out", "new2.xlsx" ).exit );
		XSSFRow row = Programs.open( new File( dir, "old.xlsx" ) ).getSheet( "Old" ).getRow(2);
		assertEquals( CellType.NUMERIC, row.getCell(1).getCellType() );
		assertEquals( 2468.0, row.getCell(1).getNumericCellValue() );
		assertEquals( "#,##0", row.getCell(1).getCellStyle().getDataFormatString() );
		assertEquals( "NOSUCHFN(B2)", row.getCell(2).getStringCellValue() );
		XSSFCell cell = Programs.open( new File( dir, "new2.xlsx" ) ).getSheet( "New" ).getRow(0).getCell(0);
		assertEquals( "NOSUCHFN(1)", cell.getStringCellValue() );
		assertEquals( 0.25, cell.getRow().getCell(1).getNumericCellValue() );
	}

	@Test
	void listQueryHelpAndMissingFiles() throws Exception
	{
		// Called only to create book.xlsx for the command lines below.
		book();
		// --list prints each sheet index right-aligned in two places, then the name.
		Programs.Result r = Programs.run( dir, SSBook.class, "--list", "book.xlsx" );
		assertEquals( " 0: First\n 1: Second\n", r.out );

		// A "file,sheet,cell..." argument prints name=value lines; C9 lies outside the data and
		// prints an empty value.
		r = Programs.run( dir, SSBook.class, "book.xlsx,0,B2,A1,C9" );
		assertEquals( "B2=42\nA1=Title\nC9=\n", r.out );

		// --help exits with 0 and prints usage on stderr, not stdout.
		r = Programs.run( dir, SSBook.class, "--help" );
		assertEquals( 0, r.exit );
		assertTrue( r.err.contains( "Usage: java SSBook" ) );

		// Both the csv and the xlsx reader must exit with 1 and end stderr with the missing file's
		// name.
		for ( String missing : new String[] { "missing.csv", "missing.xlsx" } )
		{
			r = Programs.run( dir, SSBook.class, missing, "out.csv" );
			assertEquals( 1, r.exit );
			String[] lines = r.err.trim().split( "\n" );
			assertTrue( lines[ lines.length - 1 ].endsWith( missing ), r.err );
		}
	}

	@Test
	void otherPrograms() throws Exception
	{
		// With only --out, SSBExcel writes a demo book whose sheet "test" has "R2C2" in row 2,
		// column 2.
		Programs.Result r = Programs.run( dir, SSBExcel.class, "--out", "demo.xlsx" );
		assertEquals( 0, r.exit );
		XSSFSheet test = Programs.open( new File( dir, "demo.xlsx" ) ).getSheet( "test" );
		assertEquals( "R2C2", test.getRow(2).getCell(2).getStringCellValue() );

		HSSFWorkbook hb = new HSSFWorkbook();
		hb.createSheet( "Old" ).createRow(0).createCell(0).setCellValue( "dumped" );
		Programs.save( hb, new File( dir, "old.xls" ) );
		// SSBExcelOld dumps each cell to stderr as "(row,col)value(".
		r = Programs.run( dir, SSBExcelOld.class, "old.xls" );
		assertTrue( r.err.contains( "(0,0)dumped(" ), r.err );

		// A table over an empty sheet has no rows; over First it is 2 by 2 (the title row and the
		// text/number row).
		SSTable table = new SSTable( new SSSheet( "grid" ) );
		assertEquals( 0, table.getRowCount() );
		table = new SSTable( new SSBook( book() ).getSheet(0) );
		assertEquals( 2, table.getRowCount() );
		assertEquals( 2, table.getColumnCount() );
	}

	@Test
	void encryptedRoundTrip() throws Exception
	{
		// The second field is quoted because it holds a newline, which must survive encryption and
		// decryption.
		Programs.write( dir, "plain.csv", "Alpha,\"two\nlines\"\nBeta,Gamma\n" );
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFCell cell = wb.createSheet( "C" ).createRow(0).createCell(0);
		cell.setCellValue( "has comment" );
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		Comment comment = cell.getSheet().createDrawingPatriarch().createCellComment( anchor );
		comment.setString( wb.getCreationHelper().createRichTextString( "secret note" ) );
		cell.setCellComment( comment );
		Programs.save( wb, new File( dir, "comment.xlsx" ) );

		assertEquals( 0, Programs.run( dir, SSBook.class, "--encrypt", "pw", "plain.csv", "enc.xlsx" ).exit );
		assertEquals( 0, Programs.run( dir, SSBook.class, "--encrypt", "pw", "comment.xlsx", "encc.xlsx" ).exit );
		// Opens the output as a plain zip to check that the shared strings part doesn't hold the
		// cell text in the clear.
		try ( ZipFile zip = new ZipFile( new File( dir, "enc.xlsx" ) ) )
		{
			String strings = new String( zip.getInputStream( zip.getEntry( "xl/sharedStrings.xml" ) ).readAllBytes() );
			assertFalse( strings.contains( "Alpha" ) || strings.contains( "Gamma" ), strings );
		}

		assertEquals( 0, Programs.run( dir, SSBook.class, "--decrypt", "pw", "enc.xlsx", "dec.csv" ).exit );
		// The regex strips {+n} and [...] tokens the csv writer adds, leaving only the values to
		// compare with the input.
		assertEquals( "Alpha,\"two\nlines\"\nBeta,Gamma\n",
					  Programs.read( new File( dir, "dec.csv" ) ).replaceAll( "\\{\\+\\d+\\}|\\[[^\\]]*\\]", "" ) );
		// A query prints the newline inside the cell as the two characters \n.
		assertEquals( "B1=two\\nlines\n",
					  Programs.run( dir, SSBook.class, "--decrypt", "pw", "enc.xlsx,0,B1" ).out );
		// The cell comment must come back after encryption and decryption.
		assertEquals( 0, Programs.run( dir, SSBook.class, "--decrypt", "pw", "encc.xlsx", "decc.xlsx" ).exit );
		XSSFCell back = Programs.open( new File( dir, "decc.xlsx" ) ).getSheetAt(0).getRow(0).getCell(0);
		assertEquals( "has comment", back.getStringCellValue() );
		assertEquals( "secret note", back.getCellComment().getString().getString() );

		// A link inside a cell must come back as the same xml markup after the encrypted round
		// trip.
		Programs.write( dir, "link.xml", "<SpreadSheet><sheet name=\"s\"><r><c>see <link href=\"http://example.org\">site</link> now</c></r></sheet></SpreadSheet>" );
		assertEquals( 0, Programs.run( dir, SSBook.class, "--encrypt", "pw", "link.xml", "encl.xlsx" ).exit );
		assertEquals( 0, Programs.run( dir, SSBook.class, "--decrypt", "pw", "encl.xlsx", "decl.xml" ).exit );
		assertTrue( Programs.read( new File( dir, "decl.xml" ) ).contains( "<c>see <link href=\"http://example.org\">site</link> now</c>" ) );
	}

	@Test
	void encryptedNeedsTheRightPassword() throws Exception
	{
		Programs.write( dir, "plain.csv", "Alpha\n" );
		// Only the failing runs below matter; this run just produces enc.xlsx.
		Programs.run( dir, SSBook.class, "--encrypt", "pw", "plain.csv", "enc.xlsx" );
		Programs.Result r = Programs.run( dir, SSBook.class, "enc.xlsx", "out.csv" );
		assertEquals( 1, r.exit );
		assertTrue( r.err.contains( "Need password for enc.xlsx" ) );
		r = Programs.run( dir, SSBook.class, "--decrypt", "other", "enc.xlsx", "out.csv" );
		assertEquals( 1, r.exit );
		assertTrue( r.err.contains( "Password is incorrect for enc.xlsx" ) );
		// A failed read must leave no output file behind.
		assertFalse( new File( dir, "out.csv" ).exists() );
	}

	@Test
	void selectedRowsAndColumns() throws Exception
	{
		// The rows hold 4, 2, 4, 1, 4 and 3 cells, so the selections below meet missing cells.
		Programs.write( dir, "rag.csv", "a0,b0,c0,d0\na1,b1\na2,b2,c2,d2\na3\na4,b4,c4,d4\na5,b5,c5\n" );
		new SSBook( new File( dir, "rag.csv" ) ).write( new File( dir, "rag.xlsx" ).getPath() );

		// Letters select columns, numbers select rows. Output follows sheet order, not argument
		// order: "C,A,4,1" gives rows 1 then 4 and columns A then C, and row 1 has no C, so it
		// gives "a1,".
		String[][] cases = {
			{ "rag.xlsx,0,A,C", "a0,c0\na1\na2,c2\na3\na4,c4\na5,c5\n" },
			{ "rag.xlsx,0,1,4", "a1,b1,,\na4,b4,c4,d4\n" },
			{ "rag.xlsx,0,C,A,4,1", "a1,\na4,c4\n" },
		};
		for ( String[] c : cases )
		{
			assertEquals( 0, Programs.run( dir, SSBook.class, c[0], "sel.csv" ).exit );
			// Same token stripping as above, so only the selected values are compared.
			String csv = Programs.read( new File( dir, "sel.csv" ) ).replaceAll( "\\{\\+\\d+\\}|\\[[^\\]]*\\]", "" );
			assertEquals( c[1], csv, c[0] );
		}
	}

	@Test
	void delColsRemovesTheWholeRangeOnRaggedRows()
	{
		// Row 0 fills columns 0–4, but row 2 holds only column 1, so the deletion must work on a
		// row shorter than the range.
		SSSheet sheet = new SSSheet( "s" );
		for ( int col=0; col<5; col++ )
			sheet.putCell( "r0c" + col, 0, col );
		sheet.putCell( "r2c1", 2, 1 );
		sheet.setColWidth( 4, 30 );
		// Deletes columns 1 to 3 inclusive, leaving column 0 and the old column 4, whose width 30
		// moves to index 1.
		sheet.delCols( 1, 3 );
		assertEquals( 2, sheet.numCols() );
		assertEquals( "r0c4", sheet.getValue(0,1).toString() );
		assertNull( sheet.getValue(2,1) );
		assertEquals( 30, sheet.getColWidth(1) );
		// more columns than widths
		sheet.putCell( "far", 0, 12 );
		sheet.delCol( 0 );
		assertEquals( 30, sheet.getColWidth(0) );
		assertEquals( "far", sheet.getValue(0,11).toString() );
	}

	@Test
	void csvAndXmlConvertToCsv() throws Exception
	{
		Programs.write( dir, "a.csv", "x,\"y,z\"\n1,2\n" );
		new SSBook( new File( dir, "a.csv" ) ).write( new File( dir, "b.csv" ).getPath() );
		// A field holding a comma keeps its quotes on the way back out.
		assertEquals( "x,\"y,z\"\n1,2\n", Programs.read( new File( dir, "b.csv" ) ) );

		// skip="1" moves that row's cell one column to the right, giving ",r".
		Programs.write( dir, "a.xml", "<SpreadSheet><sheet name=\"s\"><r><c>p</c><c>q</c></r>"
						+ "<r skip=\"1\"><c>r</c></r></sheet></SpreadSheet>" );
		new SSBook( new File( dir, "a.xml" ) ).write( new File( dir, "x.csv" ).getPath() );
		assertEquals( "p,q\n,r\n", Programs.read( new File( dir, "x.csv" ) ) );

		// The trailing argument 1 keeps only the second column, so just "y,z" and 2 are written.
		new SSBook( new File( dir, "a.csv" ) ).write( new File( dir, "col.csv" ).getPath(), null, 1 );
		assertEquals( "\"y,z\"\n2\n", Programs.read( new File( dir, "col.csv" ) ) );
	}

	@Test
	void styleSanitizeAndFlagOptions() throws Exception
	{
		// Trailing empty cells, a whitespace-only row and an empty row give --sanitize something
		// to remove.
		Programs.write( dir, "in.csv", "a,b,,\nc,,,\n,  ,,\n,,,\n" );
		// --flags values are stored as the workbook's custom properties.
		assertEquals( 0, Programs.run( dir, SSBook.class, "--style", "wmc-p14|1111|", "--flags", "alpha,beta",
									   "in.csv", "out.xlsx" ).exit );
		XSSFWorkbook wb = Programs.open( new File( dir, "out.xlsx" ) );
		XSSFCell a1 = wb.getSheetAt(0).getRow(0).getCell(0);
		assertEquals( 14, a1.getCellStyle().getFont().getFontHeightInPoints() );
		assertTrue( a1.getCellStyle().getWrapText() );
		assertEquals( HorizontalAlignment.CENTER, a1.getCellStyle().getAlignment() );
		assertEquals( org.apache.poi.ss.usermodel.BorderStyle.THIN, a1.getCellStyle().getBorderLeft() );
		assertTrue( wb.getProperties().getCustomProperties().contains( "alpha" ) );
		assertTrue( wb.getProperties().getCustomProperties().contains( "beta" ) );

		// a default style with a number format
		assertEquals( 0, Programs.run( dir, SSBook.class, "--style", "ubj-p11=0.00=", "in.csv", "fmt.xlsx" ).exit );

		// An unparsable --style fails the run with exit 1 and names the spec.
		Programs.Result r = Programs.run( dir, SSBook.class, "--style", "no such!", "in.csv", "bad.xlsx" );
		assertEquals( 1, r.exit );
		assertTrue( r.err.contains( "Invalid style spec: no such!" ) );

		assertEquals( 0, Programs.run( dir, SSBook.class, "--sanitize", "in.csv", "clean.csv" ).exit );
		// Columns C and D and the last two rows are empty or only spaces, so only "a,b" and "c,"
		// remain.
		assertEquals( "a,b\nc,\n", Programs.read( new File( dir, "clean.csv" ) ) );

		Programs.write( dir, "t.xml", "<SpreadSheet><sheet name=\"s\"><r><c>1 Top</c></r></sheet></SpreadSheet>" );
		// The asTree flag makes the xml writer emit tree elements built from the numbered labels.
		assertEquals( 0, Programs.run( dir, SSBook.class, "--flags", "asTree", "t.xml", "tree.xml" ).exit );
		assertTrue( Programs.read( new File( dir, "tree.xml" ) ).contains( "<tree id=\"1\" label=\"1\">" ) );
	}

	@Test
	void largeCellsSpillAndComeBack() throws Exception
	{
		// The first cell has 300 lines; the second has 70000 characters, more than the 32767 an
		// xlsx cell holds.
		StringBuilder lines = new StringBuilder( "line 0" );
		for ( int i=1; i<300; i++ ) lines.append( "\nline " ).append( i );
		String wide = "x".repeat( 70000 );
		SSBook book = new SSBook();
		SSSheet sheet = new SSSheet( "big" );
		sheet.putCell( lines.toString(), 0, 0 );
		sheet.putCell( wide, 1, 0 );
		book.addSheet( sheet );
		book.write( new File( dir, "big.xlsx" ).getPath() );
		// The overflow goes to a second sheet with this name.
		assertEquals( "#LargeCellExtensions#", Programs.open( new File( dir, "big.xlsx" ) ).getSheetAt(1).getSheetName() );
		// Writing must leave the in-memory cell whole.
		assertEquals( lines.toString(), sheet.getValue(0,0).toString() );
		// with a password, the rows that hold the rest of a cell are encrypted as well
		book.write( new File( dir, "enc.xlsx" ).getPath(), null, -1, "pw" );
		try ( ZipFile zip = new ZipFile( new File( dir, "enc.xlsx" ) ) )
		{
			String strings = new String( zip.getInputStream( zip.getEntry( "xl/sharedStrings.xml" ) ).readAllBytes() );
			// The last line sits in the overflow rows, so its absence shows those rows are
			// encrypted too.
			assertFalse( strings.contains( "line 299" ), strings );
		}
		assertEquals( 0, Programs.run( dir, SSBook.class, "--decrypt", "pw", "enc.xlsx", "dec.xlsx" ).exit );
		SSBook dec = read( "dec.xlsx" );
		assertEquals( lines.toString(), dec.getSheet(0).getValue(0,0).toString() );
		assertEquals( wide, dec.getSheet(0).getValue(1,0).toString() );

		// Reading joins the pieces back and hides the overflow sheet, so one sheet is seen and
		// --list shows only "big".
		SSBook back = read( "big.xlsx" );
		assertEquals( 1, back.numSheets() );
		assertEquals( lines.toString(), back.getSheet(0).getValue(0,0).toString() );
		assertEquals( wide, back.getSheet(0).getValue(1,0).toString() );
		assertEquals( " 0: big\n", Programs.run( dir, SSBook.class, "--list", "big.xlsx" ).out );
	}
}
