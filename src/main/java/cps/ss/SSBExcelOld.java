/*
 * Adapts an Apache POI HSSF workbook to the SSBackEnd interface in both directions. For reading,
 * the File constructor opens a workbook, and getSheet converts one HSSF sheet into an SSSheet with
 * its cells, column widths, merged ranges and shape text. For writing, the SSBook constructor
 * builds a new workbook from the book's sheets, turning SSStyle objects into pooled HSSFCellStyles
 * and Text faces into pooled fonts through getFont, and write then streams the workbook to a file.
 * The two pools are keyed by spec strings, so equal specs share one workbook object.
 */
package cps.ss;

import cps.util.Text;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFAnchor;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class SSBExcelOld implements SSBackEnd {
    public HSSFWorkbook hssfBook;
    /**
     * Filled only by the File constructor, where entry i matches the workbook cell style at index
     * i; the other constructors leave it null.
     */
    SSStyle[] styleTable;
    /**
     * Kept in memory only; nothing here writes it into the workbook.
     */
    private String title;

    /**
     * Starts from an empty workbook, so styleTable stays null.
     */
    SSBExcelOld () {
        hssfBook = new HSSFWorkbook();
    }
    public SSBExcelOld (String filename) throws IOException {
        this (new File (filename));
    }
    SSBExcelOld (File file) throws IOException {
	POIFSFileSystem poifile = new POIFSFileSystem (file);
	hssfBook = new HSSFWorkbook (poifile);
	HSSFFont defaultfont = hssfBook.getFontAt (0);
	// Renames font 0, the workbook default font, which changes every style that uses it in the
	// loaded workbook.
	defaultfont.setFontName ("メイリオ");

	int nStyles = hssfBook.getNumCellStyles();
	styleTable = new SSStyle[nStyles];
	for (short i = 0; i < nStyles; i++) {
	    styleTable[i] = SSStyle.find (hssfBook.getCellStyleAt (i), hssfBook);
	}
    }

    @Override
    public int getNumberOfSheets() {
	return hssfBook.getNumberOfSheets();
    }
    @Override
    public String getTitle() {
	return title;
    }
    @Override
    public void setTitle (String title) {
	this.title = title;
    }
    @Override
    public String getDefaultStyleSpec() {
	return null;
    }
    @Override
    public void setDefaultStyleSpec (String spec) {
    }

    @Override
    public SSSheet getSheet (int i) {
	// An out-of-range index yields null rather than an exception.
	if (i < 0 || i >= getNumberOfSheets()) {
	    return null;
	}
	HSSFSheet hssfSheet = hssfBook.getSheetAt (i);
	// classify the page margin by the left and top margins
	SSSheet.SSMargin margin;
	// POI margins are in inches. A left margin below 0.3 means Narrow whatever the top is; for
	// example, left 0.25 with top 1.2 is Narrow, while left 0.7 with top 1.0 is Wide.
	if (hssfSheet.getMargin (PageMargin.LEFT) < 0.3) {
	    margin = SSSheet.SSMargin.Narrow;
	} else if (hssfSheet.getMargin (PageMargin.TOP) >= 1.0) {
	    margin = SSSheet.SSMargin.Wide;
	} else {
	    margin = SSSheet.SSMargin.Standard;
	}
	SSSheet sheet = new SSSheet (hssfSheet.getSheetName(), hssfSheet.getPrintSetup().getPaperSize(),
				     hssfSheet.getPrintSetup().getLandscape(), margin);

	int nCols = 0;
	// getLastRowNum is zero-based, so adding one gives the row count; absent rows are skipped
	// below.
	int nRows = hssfSheet.getLastRowNum() + 1;
	for (int row = 0; row < nRows; row++) {
	    HSSFRow hssfRow = hssfSheet.getRow (row);
	    if (hssfRow == null) {
		continue;
	    }
	    // getLastCellNum is one past the last cell index. nCols ends one above the largest such
	    // value, so rows ending at 3 and 5 give nCols 6.
	    int ncols = hssfRow.getLastCellNum();
	    if (nCols <= ncols) {
		nCols = ncols + 1;
	    }

	    for (int col = 0; col < ncols; col++) {
		SSCell cell;
		HSSFCell hssfCell = hssfRow.getCell (col);
		// Gaps inside a row become empty SSCells, so every column before ncols is filled.
		if (hssfCell == null) {
		    cell = new SSCell();
		} else {
		    cell = new SSCell (hssfCell, this);
		}
		sheet.putCell (cell, row, col);
	    }
	}

	// column width
	sheet.colWidth = new int[nCols];
	for (int col = 0; col < nCols; col++) {
	    // POI widths are in 1/256 of a character, and the integer division truncates: 2900 becomes
	    // 11.
	    sheet.colWidth[col] = hssfSheet.getColumnWidth (col)/256;
	}

	// merged range
	int nRanges = hssfSheet.getNumMergedRegions();
	for (int n = 0; n < nRanges; n++) {
	    CellRangeAddress cellRange = hssfSheet.getMergedRegion (n);
	    sheet.mergeCells (cellRange);
	}

	// text of drawn shapes becomes the in-box text of the anchor cell
	HSSFPatriarch pat = hssfSheet.getDrawingPatriarch();
	if (pat != null) {
	    for (HSSFShape shape : pat.getChildren()) {
		if (shape instanceof HSSFSimpleShape) {
		    HSSFSimpleShape sshape = (HSSFSimpleShape)shape;
		    HSSFAnchor anc = sshape.getAnchor();
		    if (anc instanceof HSSFClientAnchor) {
			HSSFClientAnchor ca = (HSSFClientAnchor)anc;
			int row = ca.getRow1();
			int col = ca.getCol1();
			try {
			    String str = sshape.getString().toString();
			    if (str.length() > 0) {
				SSCell cell = sheet.getCell (row, col, true);
				cell.setInboxText (new Text (new String[]{str}));
			    }
			}
			catch (Exception e) {
			}
		    }
		}
	    }
	}


	return sheet;
    }

    /**
     * Does nothing; sheets are built only through getSheet.
     */
    @Override
    public void loadSheet (int i, SSSheet sheet) {
    }

    /**
     * Each new spec creates a workbook font, so repeated specs reuse one font instead of adding
     * more.
     */
    Map<String,HSSFFont> fontPool = new HashMap<>();

    HSSFFont getFont (short size, String color) {
	return getFont (size, color, null, false);
    }

    HSSFFont getFont (short size, String color, String style, boolean underline) {
	// For example, size 12, colour "#FF0000", style "bold" and underline give "#FF0000:12:bold:_".
	// Size 0 leaves its slot empty and later takes the default font height.
	String spec = String.format ("%s:%s:%s:%s",
				     color!=null? color : "",
				     size!=0? String.valueOf(size) : "",
				     style!=null? style : "",
				     underline? "_":"");
	HSSFFont font = fontPool.get (spec);
	if (font == null) {
            HSSFFont defaultfont = hssfBook.getFontAt (0);
	    font = hssfBook.createFont();
	    font.setFontName (defaultfont.getFontName());
	    if (size == 0) {
		size = defaultfont.getFontHeightInPoints();
	    }
	    font.setFontHeightInPoints (size);
	    if (color != null) {
		// A leading '#' takes the six hex digits after it; any other string must be an
		// IndexedColors constant name, because valueOf throws IllegalArgumentException for an
		// unknown name.
		if (color.charAt (0) == '#') {
		    byte[] rgb = new byte[3];
		    // "#1A2B3C" parses to 0x1A2B3C and splits into the bytes 0x1A, 0x2B and 0x3C.
		    int RGB = Integer.parseInt (color.substring (1, 7), 16);
		    rgb[0] = (byte)(RGB >> 16);
		    rgb[1] = (byte)((RGB >> 8) & 0xff);
		    rgb[2] = (byte)(RGB & 0xff);
		    // The workbook palette's nearest colour stands for it.
		    font.setColor (hssfBook.getCustomPalette().findSimilarColor (rgb[0], rgb[1], rgb[2]).getIndex());
		}
		else {
                    font.setColor (IndexedColors.valueOf (color).getIndex());
		}
	    }
	    // Only "bold", "italic" and "bolditalic" have an effect. Other style strings still get
	    // their own pool key but produce a plain font.
	    if (style != null) {
		if (style.equals ("bold")) {
		    font.setBold (true);
		}
		else if (style.equals ("italic")) {
		    font.setItalic (true);
		}
		else if (style.equals ("bolditalic")) {
		    font.setBold (true);
		    font.setItalic (true);
		}
	    }
	    if (underline) {
		font.setUnderline (HSSFFont.U_SINGLE);
	    }
	    fontPool.put (spec, font);
	}
	return font;
    }

    HSSFRichTextString getExcelValue (final String value) {
	HSSFRichTextString rtext = new HSSFRichTextString (value);
	return rtext;
    }

    HSSFRichTextString getExcelValue (Text text, SSStyle cellStyle) {
	// Rich-text indices start at zero, so every position below is shifted by pointMin. The loop
	// walks runs: getTextProperty sets region to the extent that shares one face, and pos jumps to
	// region.to.
	HSSFRichTextString rtext = new HSSFRichTextString (text.bufferString());

	Text.Region region = new Text.Region();
	int offset = text.pointMin();
	short baseSize = 0;
	// A base size of 0 means the workbook default size; a face size of 0 or more overrides it and
	// is truncated, so 10.5 becomes 10.
	if (cellStyle != null && cellStyle.fontsize > 0) {
	    baseSize = cellStyle.fontsize;
	}
	for (int pos = offset, end = text.pointMax(); pos < end; pos = region.to) {
	    Text.Face face = (Text.Face)text.getTextProperty (pos, Text.Face.class, region);

	    // A zero-length region would never advance pos. Stretching it to the end applies this
	    // run's font to the rest of the text and ends the loop.
	    if (region.from == region.to) {
		System.err.println ("Text object contains invalid property info:");
		text.dump();
		region.to = text.pointMax();
	    }

	    if (face != null) {
		short size = baseSize;
		int color = 0;
		String style = "";
		String weight = "";
		boolean underline = false;
		// For example, foreground 0xFF0000 becomes "#FF0000", and a bold italic face becomes
		// "bolditalic".
		if (face.foreground >= 0) color = face.foreground;
		if (face.style != null && face.style != Text.Face.Style.NORMAL) {
		    style = face.style.name().toLowerCase();
		}
		if (face.weight != null && face.weight != Text.Face.Weight.NORMAL) {
		    weight = face.weight.name().toLowerCase();
		}
		if (face.size >= 0.) size = (short)(face.size);
		if (face.underline) underline = true;
		// weight and style join into the names getFont knows, e.g. "bolditalic". Black (0) keeps
		// the default colour.
		rtext.applyFont (pos - offset, region.to - offset,
				 getFont (size, color > 0? String.format ("#%06X", color) : null,
					  weight + style, underline));
	    }
	    else {
		// Runs without a face use the workbook default font.
		rtext.applyFont (pos - offset, region.to - offset, hssfBook.getFontAt(0));
	    }
	}

	return rtext;
    }

    /**
     * Keyed by SSStyle.toString(), so styles with equal strings share one HSSFCellStyle.
     */
    Map<String,HSSFCellStyle> stylePool = new HashMap<>();

    /**
     * Negative values leave the attribute unchanged. valign, halign and border values index the
     * POI enum values() arrays, so they follow those enums' declaration order, and an out-of-range
     * value throws. Border entries are ordered top, left, bottom, right.
     */
    private void applyTo (SSStyle style, CellStyle pStyle) {
	if (style.wrapped >= 0) {
	    pStyle.setWrapText (style.wrapped == 1);
	}
	if (style.valign >= 0) {
	    pStyle.setVerticalAlignment (VerticalAlignment.values()[style.valign]);
	}
	if (style.halign >= 0) {
	    pStyle.setAlignment (HorizontalAlignment.values()[style.halign]);
	}
	if (style.rotated >= 0) {
	    pStyle.setRotation (style.rotated);
	}
	if (style.fontsize > 0) {
	    // Picks a pooled font of that size with no colour, which replaces any font already set on
	    // the style.
	    setFont (pStyle, style.fontsize, null);
	}
	if (style.border != null) {
	    if (style.border[0] >= 0) {
		pStyle.setBorderTop (BorderStyle.values()[style.border[0]]);
	    }
	    if (style.border[1] >= 0) {
		pStyle.setBorderLeft (BorderStyle.values()[style.border[1]]);
	    }
	    if (style.border[2] >= 0) {
		pStyle.setBorderBottom (BorderStyle.values()[style.border[2]]);
	    }
	    if (style.border[3] >= 0) {
		pStyle.setBorderRight (BorderStyle.values()[style.border[3]]);
	    }
	}
	if (style.bg != null) {
	    setBGColor (pStyle, style.bg);
	}
    }

    HSSFCellStyle getExcelStyle (SSStyle style) {
	HSSFCellStyle hssfStyle = stylePool.get (style.toString());
	if (hssfStyle == null) {
	    hssfStyle = hssfBook.createCellStyle();
	    // Cloning style 0 first means every attribute the SSStyle leaves unset takes the workbook
	    // default.
	    hssfStyle.cloneStyleFrom (hssfBook.getCellStyleAt (0));
	    applyTo (style, hssfStyle);
	    stylePool.put (style.toString(), hssfStyle);
	}
	return hssfStyle;
    }

    /**
     * Builds the whole workbook immediately; write must be called afterwards to save it.
     */
    SSBExcelOld (SSBook book) {
	this();
	System.out.println ("numCellStyles = " + hssfBook.getNumCellStyles());
	System.out.println ("numFonts = " + hssfBook.getNumberOfFonts());
	System.out.println ("defaultStyle = " + SSBook.defaultStyle);
	HSSFFont defaultfont = hssfBook.getFontAt (0);
	defaultfont.setFontName ("メイリオ");
	if (SSBook.defaultStyle != null) {
	    defaultfont.setFontHeightInPoints (SSBook.defaultStyle.fontsize);
	    // The default SSStyle is applied to every built-in style. Each pass overwrites the same
	    // pool key, so cells with the default style end up sharing the last built-in style
	    // processed.
	    for (short i = 0; i < hssfBook.getNumCellStyles(); i++) {
		HSSFCellStyle hssfStyle = hssfBook.getCellStyleAt (i);
		hssfStyle.setFont (defaultfont);
		applyTo (SSBook.defaultStyle, hssfStyle);
		stylePool.put (SSBook.defaultStyle.toString(), hssfStyle);
	    }
	}

	for (SSSheet sheet : book.getSheets()) {
	    HSSFSheet hssfSheet = hssfBook.createSheet (sheet.name());
	    hssfSheet.getPrintSetup().setPaperSize(sheet.papersize);
	    hssfSheet.getPrintSetup().setLandscape(sheet.landscape);

	    HSSFCellStyle defaultStyle = hssfBook.getCellStyleAt (0);
	    for (int i = 0; i < sheet.numCols(); i++) {
		// Columns up to numCols get the default style.
		hssfSheet.setDefaultColumnStyle (i, defaultStyle);
	    }

	    if (sheet.margin != null) {
		hssfSheet.setMargin (PageMargin.TOP, sheet.margin.top);
		hssfSheet.setMargin (PageMargin.BOTTOM, sheet.margin.bottom);
		hssfSheet.setMargin (PageMargin.LEFT, sheet.margin.left);
		hssfSheet.setMargin (PageMargin.RIGHT, sheet.margin.right);
		hssfSheet.setMargin (PageMargin.HEADER, sheet.margin.header);
		hssfSheet.setMargin (PageMargin.FOOTER, sheet.margin.footer);
	    }
	    // A row is created for every index, even one whose cell list is null, so the default row
	    // height also covers empty rows.
	    for (int i = 0; i < sheet.rows.size(); i++) {
		HSSFRow hssfRow = hssfSheet.createRow (i);
		if (sheet.defaultRowHeight > 0) {
		    hssfRow.setHeight (sheet.defaultRowHeight);
		}
		ArrayList<SSCell> cols = sheet.rows.get(i);
		if (cols == null) {
		    continue;
		}
		for (int j = 0; j < cols.size(); j++) {
		    SSCell cell = cols.get(j);
		    if (cell == null) continue;
		    HSSFCell hssfCell = hssfRow.createCell (j);
		    hssfCell.setCellType (CellType.STRING);

		    SSStyle style = cell.getStyle();
		    // Cells without their own style fall back to the book default; when that is also null,
		    // the cell keeps the workbook default style.
		    if (style == null) {
			style = SSBook.defaultStyle;
		    }
		    if (style != null) {
			HSSFCellStyle hssfStyle = getExcelStyle (style);
			if (hssfStyle != null) {
			    hssfCell.setCellStyle (hssfStyle);
			}
		    }

		    Text val = cell.getValue();
		    if (val != null) {
			HSSFRichTextString text = getExcelValue (val, style);
			hssfCell.setCellValue (text);
		    }
		}
	    }

	    // Merged regions are added after all cells exist.
	    for (CellRangeAddress range : sheet.mergedRanges) {
		hssfSheet.addMergedRegion (range);
	    }

	    if (sheet.defaultColWidth > 0) {
		hssfSheet.setDefaultColumnWidth (sheet.defaultColWidth);
	    }
	    if (sheet.colWidth != null) {
		// Bounded by both the array length and nCols. A positive width is in characters, so 12
		// becomes 3072 units; zero auto-sizes the column counting merged cells; a negative width
		// keeps the default.
		for (int i = 0; i < sheet.colWidth.length && i < sheet.nCols; i++) {
		    if (sheet.colWidth[i] > 0) {
			hssfSheet.setColumnWidth (i, sheet.colWidth[i]*256);
		    }
		    else if (sheet.colWidth[i] == 0) {
			hssfSheet.autoSizeColumn (i, true);
		    }
		}
	    }
	}
    }

    @Override
    public void removeSheetAt (int idx) {
	hssfBook.removeSheetAt (idx);
    }
    @Override
    public int getSelectedSheetNum () {
	return hssfBook.getActiveSheetIndex();
    }

    @Override
    public void write (String filename, String sheetName) throws IOException {
	System.out.println ("start writing SSBook");
	OutputStream out = new BufferedOutputStream (new FileOutputStream (filename));
	try {
	    hssfBook.write (out);
	} finally {
	    out.close();
	}
	System.out.println ("done writing SSBook");
    }

    @Override
    public void close() {
	// An IOException on close is printed, not rethrown.
	try {
	    hssfBook.close();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * The font comes from the shared pool, so renaming it affects every style that uses the same
     * spec.
     */
    public void setFont (CellStyle pStyle, short fontsize, String color) {
	HSSFFont hssfFont = getFont (fontsize, color);
	hssfFont.setFontName (hssfBook.getFontAt (0).getFontName());
	pStyle.setFont (hssfFont);
    }

    public void setBGColor (CellStyle pStyle, byte[] rgb) {
	// The cast requires an HSSF style. The nearest palette colour stands in for the RGB value, and
	// the solid foreground pattern makes that fill visible.
	HSSFCellStyle hssfStyle = (HSSFCellStyle)pStyle;
	hssfStyle.setFillForegroundColor (hssfBook.getCustomPalette().findSimilarColor (rgb[0], rgb[1], rgb[2]).getIndex());
	pStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }

    @Override
    public boolean isEncrypted () {
        return false;
    }
    @Override
    public boolean setPassword (String password, boolean forEncryption) {
	return true;
    }
    @Override
    public boolean checkPassword (String password) {
        return true;
    }

    /**
     * Debug dump of the first sheet of the workbook at path args[0] to stderr. The column loop
     * runs through getLastCellNum itself, so each row also prints one extra "empty" slot.
     */
    public static void main (String[] args) {
	try {
	    SSBExcelOld ssb = new SSBExcelOld (args[0]);
	    HSSFSheet sheet = ssb.hssfBook.getSheetAt (0);
	    for (int row = 0; row <= sheet.getLastRowNum(); row++) {
		HSSFRow hssfRow = sheet.getRow(row);
		if (hssfRow == null) continue;
		for (int col = 0; col <= hssfRow.getLastCellNum(); col++) {
		    System.err.printf ("(%d,%d)", row, col);
		    HSSFCell hssfCell = hssfRow.getCell(col);
		    if (hssfCell == null) {
			System.err.println ("empty");
		    }
		    else {
			SSCell cell = new SSCell (hssfCell, ssb);
			System.err.printf ("%s(%s)\n", cell.getValue(), cell.getStyle());
		    }
		}
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public Map<String, String> listProperties() {
        // Returns a new empty map on each call.
        return new HashMap<String,String>();
    }
}
