/*
 * Converts between CSV text files and SSSheet objects, one CSV per sheet. Reading parses each file
 * into rows of Text cells. Paper size, orientation and margin come from a suffix on the base
 * filename, and title, layout and style come from "#%" property lines. toSheet later decodes the
 * per-cell prefixes "{rows x cols +width}" and "[style]" into merged ranges, column widths and
 * styles. Writing goes the other way: the SSSheet-based CSV constructor encodes the layout into
 * the filename suffix and the merges, widths and style differences into those same cell prefixes,
 * then write quotes the cells and saves each sheet to its own file.
 */
package cps.ss;

import cps.ss.SSSheet.SSMargin;
import cps.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;

/**
 * CSV Type Backends.
 */
public class SSBCsv implements SSBackEnd
{
  /**
   * Matches the layout suffix at the end of a base filename, such as "-A4Rw" for A4, landscape,
   * wide margins; each part is optional, so a bare trailing "-" also matches with all groups
   * empty.
   */
  static Pattern LayoutRegex = Pattern.compile("-(A3|A4|A5|B4|B5)?(R)?([wsn])?$");
  /**
   * Matches the text inside a cell's leading braces: an optional "HxW" merge span followed by an
   * optional "+N" column width, e.g. "2x3+40".
   */
  static Pattern ArrangeRegex = Pattern.compile("\\A([0-9]+x[0-9]+)?(\\+[0-9]+)?$");

  private String title;
  private String defaultStyleSpec;
  /**
   * Book-level properties; write reads the "col" entry to emit a single column.
   */
  Map<String,String> properties = new HashMap<String,String>();
  
  @Override
  public String getTitle()
  {
    return title;
  }
  
  @Override
  public void setTitle(String title)
  {
    this.title = title;
  }

  @Override
  public String getDefaultStyleSpec()
  {
    return defaultStyleSpec;
  }
  
  @Override
  public void setDefaultStyleSpec(String spec)
  {
    defaultStyleSpec = spec;
  }

  /**
   * One sheet held as a list of rows, each a list of Text cells; rows may differ in length.
   */
  class CSV extends ArrayList<ArrayList<Text>>
  {
    String name;
    String title;
    String layoutSpec;
    String styleSpec;
    String postfix;

    /**
     * Grows the rows and pads the target row with empty cells as needed, so cells can be stored in
     * any order.
     */
    public void putCell(int row, int col, Text data)
    {
      while(size() <= row) add(new ArrayList<Text>());
      ArrayList<Text> cols = get(row);
      while(cols.size() <= col) cols.add(new Text());
      cols.set(col,data);
    }

    /**
     * Expects the row to exist; a missing column is padded with empty cells and a new empty cell
     * is appended at index col, which the caller then edits in place.
     */
    Text getCell(int row, int col)
    {
      ArrayList<Text> cols = get(row);
      try { return cols.get(col); }
      catch(Exception e) {
        while(cols.size() < col) cols.add(new Text());
        Text data = new Text();
        cols.add(data);
        return data;
      }
    }

    CSV(String filename) throws IOException
    {
      // The layout suffix is split off so that name holds only the sheet name, e.g. "sales-A4R"
      // gives name "sales" and postfix "-A4R".
      name = FilenameUtils.getBaseName(filename);
      Matcher m = LayoutRegex.matcher(name);
      if (m.find()) {
        postfix = m.group(0);
        name = name.substring(0,m.start(0));
      } else {
        postfix = "";
      }

      Text buf = new Text(new File(filename));
      String data;
      int row = 0, col = 0;
      int[] separators = {',', '\n'};
      // Each read returns one field up to a comma or newline, honouring double quotes; the loop
      // relies on point being left on the separator, which eolp then tests and forwardChar(1)
      // skips.
      while ((data = buf.readString(separators, '"')) != null) {
	// A "#%" field starts a property line whose key=value entries are scanned until the end of the
	// line, which is then skipped so it adds no row.
	if (data.equals("#%")) {
	  while (!(buf.eolp())) {
	    buf.forwardChar(1);
	    if (buf.lookingAt("title=")) {
	      buf.gotoChar(buf.matchEnd(0));
	      title = buf.readString(separators, '"');
	      System.err.println("property title = " + title);
	    } else if (buf.lookingAt("layout=")) {
	      buf.gotoChar(buf.matchEnd(0));
	      layoutSpec = buf.readString(separators,'"');
	      System.err.println("property layout = " + layoutSpec);
	    } else if (buf.lookingAt("style=")) {
	      buf.gotoChar(buf.matchEnd(0));
	      styleSpec = buf.readString(separators,'"');
	      System.err.println("property style = " + styleSpec);
	    } else {
	      System.err.println("property unknown = " + data);
	    }
	  }
	  buf.forwardLine(1);
	} else { // data row matched
          // Colour markup such as "<red>ab</red>" becomes "ab" with a red foreground face; a tag
          // whose name gives no colour is left as plain text.
          Text val = new Text(new String[] {data});
          while (val.reSearchForward("<([^>]+)>")) {
            String color = val.matchString(1);
            int rgb = Text.colorNameToRGB(color);
            if (rgb > 0) {
              int len = color.length() + 2;
              int from = val.point() - len;
              // The closing tag is deleted before the opening one so that from, measured before
              // the edits, still marks where the coloured text begins.
              if (val.searchForward("</" + color + ">")) {
                val.deleteRegion(val.matchBeginning(0),val.matchEnd(0));
                val.deleteRegion(from, from+len);
                Text.Face face = new Text.Face(Text.Face.Attribute.FOREGROUND, rgb);
                val.putTextProperty(from,val.point(),face);
              }
            }
          }
          putCell(row, col, val);
	  col++;
          // When the field ended at a newline, the next field starts a new row.
          if (buf.eolp()) {
            col = 0;
            row++;
          }
          buf.forwardChar(1);
	}
      }
    }

    /**
     * Encodes a sheet as CSV cells: cell text gets a "[style]" prefix when its style differs from
     * defaultStyle, and then merges and column widths are prefixed in braces; this is the reverse
     * of readCellContents.
     */
    CSV(SSSheet sheet, SSStyle defaultStyle)
    {
      name = sheet.name();

      // convert to layoutSpec
      postfix = "-A4";
      // The postfix starts as "-A4" and a listed paper size overrides it; e.g. A3 landscape with
      // narrow margins gives "-A3Rn".
      switch (sheet.papersize) {
        case XSSFPrintSetup.A3_PAPERSIZE:  postfix = "-A3";  break;
        case XSSFPrintSetup.A5_PAPERSIZE:  postfix = "-A5";  break;
        case XSSFPrintSetup.B4_PAPERSIZE:  postfix = "-B4";  break;
        case XSSFPrintSetup.B5_PAPERSIZE:  postfix = "-B5";  break;
        case XSSFPrintSetup.LETTER_PAPERSIZE: postfix = "-LETTER";  break;
      }
      if (sheet.landscape) postfix += "R";
      if (sheet.margin == SSMargin.Wide) postfix += "w";
      else if (sheet.margin == SSMargin.Narrow) postfix += "n";

      for (int row = 0; row < sheet.numRows(); row++) {
        for (int col = 0; col < sheet.numCols(); col++) {
          SSCell cell = sheet.getCell(row,col);
          if (cell == null) continue;

          Text data = new Text();
          SSStyle style = cell.getStyle();
          if (style != null) {
            String diff = defaultStyle.diff(style);
            if (diff != null) data.insert(new String[] {"[", diff, "]"});
          }
          Text text = cell.getValue();
          if (text != null) data.insert(new Text[] {text});
          putCell(row,col,data);
        }
      }

      // {mergedCells}
      for (CellRangeAddress range:sheet.mergedRanges) {
        // Merges are encoded before column widths so that a width can be added inside an existing
        // span prefix, keeping the span-then-width order ArrangeRegex expects.
        int fr = range.getFirstRow();
        int fc = range.getFirstColumn();
        int height = range.getLastRow() - fr + 1;
        int width = range.getLastColumn() - fc + 1;
        Text data = getCell(fr,fc);
        data.beginningOfBuffer();
        // Prefixes the top-left cell of the range; e.g. a range over rows 2 to 3 and columns 0 to
        // 2 gives "{2x3}".
        data.printf("{%dx%d}",new Object[]{height,width});
      }
      // @colWidth
      for (int i = 0; sheet.colWidth != null && i < sheet.colWidth.length; i++) {
        if (sheet.colWidth[i] <= 0) continue;
        Text data = getCell(0,i);
        data.beginningOfBuffer();
        // A cell not starting with a brace gets a fresh "{+w}" prefix; otherwise the width goes
        // just before the first "}", turning "{2x3}" into "{2x3+40}".
        if (data.bufferSize() <= 2 || data.charAfter(0) != '{') {
          data.printf("{+%d}", new Object[]{sheet.colWidth[i]});
        }
        else if (data.searchForward("}")) {
          data.forwardChar(-1);
          data.printf("+%d", new Object[]{sheet.colWidth[i]});
        }
      }
    }

    void write(String prefix, String ext) throws IOException
    {
      // A "col" property selects the single column to write; if it is absent or not a number, col
      // stays -1 and every column is written.
      int col = -1;
      try { col = Integer.valueOf(properties.get("col")); }
      catch(Exception e) {/*ignore*/}
      Text buf = new Text();
      for (ArrayList<Text> cols : this) {
        boolean first = true;
        for (int i = 0; i < cols.size(); i++) {
          if (!(col < 0 || col == i))
            continue;
          Text data = cols.get(i);
          if (first) first = false;
          else buf.insert(new char[] { ',' });
          data.beginningOfBuffer();
          // Fields containing a double quote are wrapped in quotes with each quote doubled; fields
          // with a comma, newline or tab are only wrapped; all others are written as they are.
          if (data.searchForward("\"")) {
            String str = data.toString().replace("\"", "\"\"");
            buf.insert(new String[] { "\"", str, "\"" });
          } else if (data.reSearchForward("[,\n\t]")) {
            buf.insert(new String[] { "\"" });
            buf.insert(new Text[] { data });
            buf.insert(new String[] { "\"" });
          } else {
            buf.insert(new Text[] { data });
          }
        }
        buf.insert(new String[] { "\n" });
      }
      // E.g. prefix "book", postfix "-A4" and ext "csv" give "book-A4.csv".
      String filename = prefix;
      if (postfix.length() == 0) filename += "." + ext;
      else filename += postfix + "." + ext;
      buf.writeFile(new File(filename));
    }

    /**
     * Applies an arrange spec to the cell at row, col: "3x2+40" adds a merged range three rows by
     * two columns starting there and sets that column's width to 40. A spec that does not match
     * throws IllegalArgumentException, and a span with a zero or a missing number adds no merge.
     */
    void parseArrangement(String spec, SSSheet sheet, int row, int col)
    {
      Matcher m = ArrangeRegex.matcher(spec);
      if (!m.find())
        throw new IllegalArgumentException( "Invalid arrange spec: " + spec);
      if (m.start(1) < m.end(1)) {   // contains rowspan x colspan
        int pos = m.start(1);
        int end = m.end(1);
        int h = 0, w = -1;
        // Digits before the x build h and digits after it build w; w stays -1 until the x is seen.
        while (pos < end) {
          char c = spec.charAt(pos++);
          if (c == 'x') w = 0;
          else if (w >= 0) w = w * 10 + (c - '0');
          else h = h * 10 + (c - '0');
        }
        if (h > 0 && w > 0) {
          CellRangeAddress range
            = new CellRangeAddress(
              row, row + h - 1, col, col + w - 1);
          sheet.mergedRanges.add(range);
        }
      }
      if (m.start(2) < m.end(2)) {   // contains colwidth
        // The substring keeps the plus sign, which Integer.parseInt accepts.
        int width = Integer.parseInt(spec.substring(m.start(2)));
        if (width > 0) sheet.setColWidth(col, width);
      }
    }

    /**
     * Strips an optional "{arrange}" prefix and then an optional "[style]" prefix, in that order,
     * and stores the rest as an SSCell with that style spec. Each prefix is taken only if at least
     * three characters remain and its closing bracket is found; otherwise the text is kept, so
     * "{}" or "[x" stays literal.
     */
    void readCellContents(Text data, SSSheet sheet, int row, int col)
    {
      int start = data.pointMin();
      int end = data.pointMax();
      if (end - start >= 3 && data.charAfter(start) == '{') {
        int arrange_end = start + 1;
        while (arrange_end < end && data.charAfter(arrange_end) != '}')
          arrange_end++;
        if (arrange_end < end) {
          parseArrangement(data.bufferSubstring(start + 1, arrange_end),
                           sheet, row, col);
          start = arrange_end + 1;
        }
      }

      String styleSpec = null;
      if (end - start >= 3 && data.charAfter(start) == '[') {
        int style_end = start + 1;
        while (style_end < end && data.charAfter(style_end) != ']') style_end++;
        if (style_end < end) {
          styleSpec = data.bufferSubstring(start + 1, style_end);
          start = style_end + 1;
        }
      }
      
      data = data.clone();
      data.deleteRegion(0, start);
      SSCell cell = new SSCell(data, styleSpec);
      sheet.putCell(cell, row, col);
    }
    
    /**
     * Convert CSV to SSSheet.
     * @return the converted SSSheet
     */
    SSSheet toSheet()
    {
      // These are the defaults when the postfix names no paper size, orientation or margin.
      short papersize = XSSFPrintSetup.A3_PAPERSIZE;
      boolean landscape = false;
      SSMargin margin = SSMargin.Standard;

      Matcher m = LayoutRegex.matcher(postfix);
      if (m.find()) {
        if (m.start(1) < m.end(1)) {
          String sizestr = m.group(1);
          if (sizestr.equalsIgnoreCase("A3"))
            papersize = XSSFPrintSetup.A3_PAPERSIZE;
          else if (sizestr.equalsIgnoreCase("A4"))
            papersize = XSSFPrintSetup.A4_PAPERSIZE;
          else if (sizestr.equalsIgnoreCase("A5"))
            papersize = XSSFPrintSetup.A5_PAPERSIZE;
          else if (sizestr.equalsIgnoreCase("B4"))
            papersize = XSSFPrintSetup.B4_PAPERSIZE;
          else if (sizestr.equalsIgnoreCase("B5"))
            papersize = XSSFPrintSetup.B5_PAPERSIZE;
        }
        if (m.start(2) < m.end(2)) // R
          landscape = true;
        if (m.start(3) < m.end(3)) {  // [wsn]
          switch (postfix.charAt(m.start(3))) {
          case 'n':
            margin = SSMargin.Narrow;
            break;
          case 's':
            margin = SSMargin.Standard;
            break;
          case 'w':
            margin = SSMargin.Wide;
            break;
          }
        }
      }
      SSSheet sheet = new SSSheet(name, papersize, landscape, margin);
      System.err.println("setting default style: " + styleSpec);
      // The file's "style=" property, if any, becomes the sheet's default style.
      if (styleSpec != null)
          sheet.defaultStyle = SSStyle.find(styleSpec);
      int row = 0;
      // Cells are placed by position, so an empty field still occupies its column.
      for (ArrayList<Text> cols : this) {
        int col = 0;
        for (Text data : cols) {
          readCellContents(data,sheet,row,col);
          col++;
        }
        row++;
      }
      return sheet;
    }
  }

  /**
   * One CSV per sheet, in file or book order; null until the first addSheet.
   */
  CSV[] csvs;

  @Override
  public int getNumberOfSheets()
  {
    return csvs.length;
  }
    
  @Override
  public void removeSheetAt(int idx)
  {
  }
  
  @Override    
  public SSSheet getSheet(int i)
  {
    // Each call converts the CSV again and returns a new SSSheet.
    if (i >= 0 && i < csvs.length)
      return csvs[i].toSheet();
    return null;
  }
  
  @Override
  public void loadSheet(int i, SSSheet sheet)
  {
  }

  @Override
  public int getSelectedSheetNum()
  {
    return 0;
  }
    
  void addSheet(CSV csv)
  {
    // The array is copied into one a single slot larger for every added sheet.
    if (csvs == null) {
      csvs = new CSV[] { csv };
    } else {
      int size = csvs.length;
      CSV[] newvec = new CSV[size+1];
      System.arraycopy(csvs,0,newvec,0,size);
      csvs = newvec;
      csvs[size] = csv;
    }
  }
  
  public SSBCsv(String... filenames) throws IOException
  {
    for (String filename:filenames) {
      CSV csv = new CSV(filename);
      // Title and default style come from the first file that declares them; values in later files
      // are ignored.
      if (title == null) title = csv.title;
      if (defaultStyleSpec == null) defaultStyleSpec = csv.styleSpec;
      addSheet(csv);
    }
  }

  public SSBCsv(SSBook book)
  {
    // Book properties are copied so that write can honour the "col" setting.
    properties.putAll(book.properties);
    for (SSSheet sheet:book.getSheets()) {
      CSV csv = new CSV(sheet,SSBook.defaultStyle);
      addSheet(csv);
    }
  }

  public void write(String filename) throws IOException
  {
    write(filename,null);
  }
  
  @Override
  public void write(String filename, String sheetName) throws IOException
  {
    String sansExt = FilenameUtils.removeExtension(filename);
    String ext = FilenameUtils.getExtension(filename);
    for (int i = 0; i < csvs.length; i++) {
      if (sheetName == null || csvs[i].name.equals(sheetName)) {
	// A single sheet is written under the given filename alone; with several sheets, each sheet's
	// name is appended, so "book.csv" with sheets "a" and "b" gives "booka.csv" and "bookb.csv".
	// In both cases the layout postfix is replaced.
	csvs[i].postfix = csvs.length == 1 ? "" : csvs[i].name;
	csvs[i].write(sansExt, ext);
      }
    }
  }
  
  @Override
  public void close()
  {
    // do nothing
  }
  
  public void setFont(CellStyle pStyle, short fontsize, String color) { }
  public void setBGColor(CellStyle pStyle, byte[] rgb) { }

  @Override
  public boolean isEncrypted() { return false; }

  @Override
  public boolean setPassword(String password, boolean forEncryption) { return true; }

  @Override
  public boolean checkPassword(String password) { return true; }

  @Override
  public String toString()
  {
    // Lists each sheet's name followed by the cell count of each of its rows, e.g. "(SSBCsv (CSV s
    // 3 2))".
    String str = "(SSBCsv";
    for (CSV csv:csvs) {
      str += " (CSV " + csv.name;
      for (ArrayList<Text> cols:csv) {
        str += " " + cols.size();
      }
      str += ")";
    }
    return str + ")";
  }
    
  @Override
  public Map<String, String> listProperties()
  {
    // Returns a new empty map rather than the properties field.
    return new HashMap<String, String>();
  }
  
}
