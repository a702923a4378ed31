/*
 * Converts between .xlsx workbooks handled through Apache POI and the SSBook, SSSheet and SSCell
 * spreadsheet model. On reading, the file constructors open the workbook and pick up state kept in
 * custom document properties: an encryption digest, the names of tree-data sheets and the saved
 * link map. They also note the sheet that holds overflow from large cells; getSheet sizes a sheet,
 * loadSheet fills it, and getCellText undoes what writing did to cell text. On writing, the SSBook
 * constructor builds a fresh workbook, turning styles, fonts and rich text into pooled POI objects
 * and moving text past the cell limits into rows of the overflow sheet; write then optionally
 * encrypts strings and comments and stores the link map and tree-data names as properties before
 * saving. Callers see sheet indices with the overflow sheet left out, and setPassword must be
 * called before loading or writing for decryption or encryption to happen.
 */
package cps.ss;

import cps.gui.GUI;
import cps.util.Text;
import cps.util.XML;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontFamily;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IgnoredErrorType;
import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookFactory;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellFill;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTGradientFill;
import org.w3c.dom.Element;

/**
 * Each instance wraps one workbook, either opened from a file for reading or built from an SSBook
 * for writing; the list, map and counter fields below carry state between the load or build steps
 * and write.
 */
public class SSBExcel implements SSBackEnd {
    /**
     * Largest number of characters put in one cell hunk by textToRichText; an Excel cell holds at
     * most 32767 characters. The encrypting constructor divides it by four.
     */
    private int cellSizeLimit = 32000;
    /**
     * Line cap for a hunk: textToRichText moves forward at most 249 lines before it starts a new
     * hunk.
     */
    private final int cellLinesLimit = 250;
    /**
     * Name of the sheet whose column A holds the overflow of large cells, one hunk per row; the
     * sheet-index methods skip over it.
     */
    private final String largeCellExtensionsSheetName = "#LargeCellExtensions#";
    /**
     * Shared by all instances; used only to format the numeric result of a formula cell that could
     * not be evaluated.
     */
    private static DataFormatter dataFormatter = new DataFormatter();
    public final XSSFWorkbook workbook;
    private final XSSFDataFormat dataFormat;
    /**
     * SSStyle for each cell style index present when the workbook was opened; makeTextCell looks
     * cells up here by their POI style index.
     */
    SSStyle[] styleTable;
    private IndexedColorMap indexedColorMap;
    /**
     * Digest read from the TactEncryption or TACT-encryption property; null means the file was not
     * saved encrypted. checkPassword and setPassword compare against it.
     */
    private String passwordDigest;
    /**
     * Set by setPassword with forEncryption false; when non-null, cell text and comments are
     * decrypted while loading.
     */
    private Text.Decrypter decrypter;
    /**
     * Set by setPassword with forEncryption true; when non-null, write encrypts every string cell
     * and comment before saving.
     */
    private Text.Encrypter encrypter;
    /**
     * Taken from the SSBook and stored as the document creator by write; null for workbooks opened
     * from a file.
     */
    private String author;
    /**
     * Next free index n for a TactXML<n> property; textToRichText takes one for each hunk of a
     * serialized element.
     */
    private int xmlPropertyCount = 0;
    /**
     * Names of sheets marked as tree-data verified; read from the colon-separated TreeDataSheets
     * property and written back there.
     */
    private List<String> treeDataSheetNames = new ArrayList<>();
    /**
     * Overflow hunks collected while building a workbook; element n becomes row n of the overflow
     * sheet, which is what the <extensions idx=...> marker refers to.
     */
    private List<XSSFRichTextString> largeCellExtensions = new ArrayList<XSSFRichTextString>();
    private XSSFSheet largeCellExtensionsSheet;
    /**
     * Position of the overflow sheet in the file, or -1 if there is none; indices at or after it
     * are shifted by one between caller and workbook.
     */
    private int largeCellExtensionsSheetIndex = -1;
    /**
     * Maps the visible text of a link to the link elements stored for it, back to back; which of
     * them a given text means is recorded in its text colour, see saveLinkInfo.
     */
    private Map<String, Text> hrefMap = new HashMap<String, Text>();

    /**
     * Creates an empty workbook for building; styleTable covers only the styles present right
     * after creation.
     */
    SSBExcel() {
        workbook = new XSSFWorkbookFactory().create();
        dataFormat = workbook.createDataFormat();
        XSSFFont defaultfont = workbook.getFontAt(0);
        // The first font is the workbook default; every font later created by getFont copies its
        // name.
        defaultfont.setFontName("メイリオ");
        // Maps each existing POI style to an SSStyle so makeTextCell can translate cell styles by
        // index.
        int nStyles = workbook.getNumCellStyles();
        styleTable = new SSStyle[nStyles];
        for (int i = 0; i < nStyles; ++i) {
            styleTable[i] = SSStyle.find(workbook.getCellStyleAt(i));
        }
        // Palette passed to every XSSFColor created for fonts, fills and gradients.
        indexedColorMap = workbook.getStylesSource().getIndexedColors();
    }

    public SSBExcel(String fname) throws IOException, InvalidFormatException {
        this(new File(fname));
    }

    SSBExcel(File file) throws IOException, InvalidFormatException {
        this(file, false);
    }

    SSBExcel(File file, boolean readonly) throws IOException, InvalidFormatException {
        // Opens without a password; readonly is passed straight through to the factory.
        workbook = new XSSFWorkbookFactory().create(file, null, readonly);
        dataFormat = workbook.createDataFormat();
        XSSFFont defaultfont = workbook.getFontAt(0);
        defaultfont.setFontName("メイリオ");
        int nStyles = workbook.getNumCellStyles();
        styleTable = new SSStyle[nStyles];
        for (int i = 0; i < nStyles; ++i) {
            styleTable[i] = SSStyle.find(workbook.getCellStyleAt(i));
        }
        // The second property name is read only when the first is absent.
        passwordDigest = getCustomProperty("TactEncryption");
        if (passwordDigest == null) {
            passwordDigest = getCustomProperty("TACT-encryption");
        }
        if (passwordDigest != null) {
            System.err.println("encrypted file");
        }
        indexedColorMap = workbook.getStylesSource().getIndexedColors();
        // Example: a value "Data:Tree" marks the sheets named Data and Tree as verified.
        String treeDataSheets = getCustomProperty("TreeDataSheets");
        if (treeDataSheets != null) {
            for (String name: treeDataSheets.split(":")) {
                treeDataSheetNames.add(name);
            }
        }
        // Reads TactHref0, TactHref1 and so on until the first missing key, so a gap ends the
        // scan. Each value is "text=link elements", split at the first '='; for "Top=<link...>"
        // the key is Top.
        for (int i = 0;; ++i) {
            String key = String.format("TactHref%d", i);
            String val = getCustomProperty(key);
            if (val == null) {
                break;
            }
            int idx = val.indexOf("=");
            // idx is -1 when there is no '=' and 0 when the text before it is empty; such entries
            // are reported and skipped without ending the scan.
            if (idx <= 0) {
                System.err.printf("invalid property value: %s = %s\n", key, val);
                continue;
            }
            hrefMap.put(val.substring(0, idx), new Text(new String[] {val.substring(idx + 1)}));
        }
        // Looks at every sheet, so if the name occurs more than once the last match is used.
        for (int sheetIdx = 0; sheetIdx < getNumberOfSheets(); ++sheetIdx) {
            XSSFSheet xssfSheet = workbook.getSheetAt(sheetIdx);
            if (xssfSheet.getSheetName().equals(largeCellExtensionsSheetName)) {
                largeCellExtensionsSheet = xssfSheet;
                largeCellExtensionsSheetIndex = sheetIdx;
                System.err.println("found largeCellExtensionsSheet at " + sheetIdx);
            }
        }
    }

    @Override
    public String getTitle() {
        POIXMLProperties props = workbook.getProperties();
        POIXMLProperties.CoreProperties coreProps = props.getCoreProperties();
        return coreProps.getTitle();
    }

    @Override
    public void setTitle(String title) {
        POIXMLProperties props = workbook.getProperties();
        POIXMLProperties.CoreProperties coreProps = props.getCoreProperties();
        coreProps.setTitle(title);
    }

    /**
     * Returns the string value of a custom property, or null when the workbook has no custom
     * properties part or no property of that name.
     */
    private String getCustomProperty(String key) {
        POIXMLProperties xmlProp = workbook.getProperties();
        POIXMLProperties.CustomProperties cProp = xmlProp.getCustomProperties();
        if (cProp == null) {
            return null;
        }
        CTProperty ctProperty = cProp.getProperty(key);
        return ctProperty != null? ctProperty.getLpwstr(): null;
    }

    /**
     * Adds a string custom property; any exception is printed and swallowed, so the property is
     * then just absent from the saved file.
     */
    private void putCustomProperty(String key, String val) {
        try {
            POIXMLProperties xmlProps = workbook.getProperties();
            POIXMLProperties.CustomProperties cp = xmlProps.getCustomProperties();
            cp.addProperty(key, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDefaultStyleSpec() {
        return null;
    }

    /**
     * Applies a style spec to the whole workbook: it sets the default font's size from the spec,
     * then gives every existing cell style the default font and the spec's attributes.
     */
    @Override
    public void setDefaultStyleSpec(String spec) {
        SSStyle style = SSStyle.find(spec);
        // Called before the loop so the pooled style it creates is counted by getNumCellStyles and
        // updated as well.
        getExcelStyle(style);
        XSSFFont defaultfont = workbook.getFontAt(0);
        defaultfont.setFontHeightInPoints(style.fontsize);
        for (int i = 0; i < workbook.getNumCellStyles(); ++i) {
            XSSFCellStyle xssfStyle = workbook.getCellStyleAt(i);
            xssfStyle.setFont(defaultfont);
            applyTo(style, xssfStyle);
        }
    }

    /**
     * Counts rows with any non-blank cell and takes the column count from the longest row,
     * including rows that hold only blank cells, so the row count matches what loadSheet keeps
     * after squeezing out empty rows.
     */
    @Override
    public SSSheet getSheet(int i) {
        // Callers number sheets without the overflow sheet: with it at file index 2, caller index
        // 2 reads file sheet 3.
        if (largeCellExtensionsSheetIndex >= 0 && i >= largeCellExtensionsSheetIndex) {
            ++i;
        }
        // Out-of-range indices give null rather than an exception.
        if (i < 0 || i >= workbook.getNumberOfSheets()) {
            return null;
        }
        XSSFSheet xssfSheet = workbook.getSheetAt(i);
        int nRows = xssfSheet.getLastRowNum() + 1;
        int nCols = 0;
        {
            int rows = 0;
            for (int row = 0; row < nRows; ++row) {
                XSSFRow xssfRow = xssfSheet.getRow(row);
                if (xssfRow == null) {
                    continue;
                }
                // getLastCellNum is one past the last cell index, so it equals the columns the row
                // spans; it is -1 for a row with no cells, which leaves nCols unchanged.
                int ncols = xssfRow.getLastCellNum();
                if (nCols <= ncols) {
                    nCols = ncols;
                }
                boolean empty = true;
                for (int c = 0; c < ncols; ++c) {
                    XSSFCell xssfCell = xssfRow.getCell(c);
                    if (xssfCell == null) {
                        continue;
                    }
                    if (xssfCell.getCellType() != CellType.BLANK) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) {
                    ++rows;
                }
            }
            nRows = rows;
        }
        SSSheet sheet = new SSSheet(this, i, workbook.getSheetAt(i).getSheetName(), nRows, nCols);
        sheet.colWidth = new int[nCols];
        for(int col = 0; col < nCols; ++col) {
            // Widths are stored in 1/256 of a character; 2304 becomes 9 characters, and any
            // remainder is dropped.
            sheet.colWidth[col] = xssfSheet.getColumnWidth(col) / 256;
        }
        if (treeDataSheetNames.contains(xssfSheet.getSheetName())) {
            System.err.println("TreeDataVerified=" + xssfSheet.getSheetName());
            sheet.setTreeDataVerified(true);
        }
        return sheet;
    }
    /**
     * Stores a link's element in hrefMap under the visible text in [from, to) and, when that text
     * already has links, marks which one this is in the text's foreground colour. The first link
     * stored for a text gets no colour, which restoreLinkInfo reads as index 0.
     */
    private void saveLinkInfo(Text text, int from, int to, String link) {
        // save als-href info and rewrite href info with rgb color [i,i,i] in the text.
        String key = text.substring(from, to);
        Text linkText = hrefMap.get(key);
        if (linkText == null) {
            hrefMap.put(key, new Text(new String[]{link}));
        } else {
            // The first stored link matches: it is index 0 and the text stays uncoloured.
            linkText.beginningOfBuffer();
            if (linkText.lookingAtString(link)) {
                return;
            }
            // Walks past each closing </link>, counting, until the following text is this link or
            // the buffer ends. Example: with links A and B stored for "Top", saving B stops after
            // the first </link> with idx 1; saving C reaches the end with idx 2 and appends C.
            int idx = 1;
            while (linkText.searchForward("</link>", true)
                   && !linkText.lookingAtString(link)
                   && !linkText.eobp())
            {
                ++idx;
            }
            if (linkText.eobp()) {
                linkText.insert(new String[]{link});
            }
            // idx 2 gives 0x020202; restoreLinkInfo reads back only the low byte.
            int color = (idx << 16) | (idx << 8) | idx;
            Text.Face face = new Text.Face(new Object[]{
                    Text.Face.Attribute.FOREGROUND, color});
            text.pushTextProperty(from, to, face);
        }
    }
    /**
     * Finds which of the links stored for the text in [from, to) it refers to, by the low byte of
     * the text's foreground colour, and attaches that link as an element property. Uncoloured
     * text, or text with foreground 0, uses the first link.
     */
    private void restoreLinkInfo(Text text, int from, int to) {
        // restore saved als-href info
        String key = text.substring(from, to);
        int idx = 0;
        Text.Face face = (Text.Face) text.getTextProperty(from, Text.Face.class);
        if (face != null && face.foreground > 0) {
            idx = face.foreground & 0xff;
        }
        Text linkText = hrefMap.get(key);
        if (linkText == null) {
            System.err.println("no link for " + key);
            return;
        }
        linkText.beginningOfBuffer();
        int count = 0, beg = 0;
        // count numbers the links in storage order and beg marks where the current one starts, so
        // the property covers exactly one <link>...</link> span.
        while (linkText.searchForward("</link>")) {
            if (count++ == idx) {
                Text.ElementProperty ep = new Text.ElementProperty(linkText, beg, linkText.point());
                text.putTextProperty(from, to, ep);
                return;
            }
            beg = linkText.point();
        }
        // Reached when the colour names more links than are stored; the text is then left without
        // a link.
        System.err.printf("invalid link index %d for %s\n", idx, key);
    }

    /**
     * Inserts the rich text's string at point, then replays its formatting runs, shifted by the
     * insertion offset, as faces and foreground colours on the Text.
     */
    private void appendRichText(XSSFRichTextString richText, Text text) {
        int offset = text.point();
        text.insert(new String[]{richText.getString()});
        if (richText.hasFormatting()) {
            for (int i = 0; i < richText.numFormattingRuns(); ++i) {
                int pos = richText.getIndexOfFormattingRun(i);
                // Runs whose font cannot be found are skipped, leaving that stretch plain.
                XSSFFont xssfFont = richText.getFontAtIndex(pos);
                if (xssfFont == null) {
                    continue;
                }
                int len = richText.getLengthOfFormattingRun(i);
                // Bold and italic map to the shared face constants; a run that is neither gets no
                // face unless it is underlined.
                Text.Face face = xssfFont.getBold()? (xssfFont.getItalic()? Text.Face.boldItalic: Text.Face.bold):
                    xssfFont.getItalic()? Text.Face.italic:
                    null;
                if (xssfFont.getUnderline() != FontUnderline.NONE.getByteValue()) {
                    if (face == null) {
                        face = Text.Face.underlined;
                    } else {
                        // The face is one of the shared constants, so it is cloned before
                        // underline is set.
                        face = face.clone();
                        face.underline = true;
                    }
                }
                pos += offset;
                if (face != null) {
                    text.pushTextProperty(pos, pos + len, face);
                }
                XSSFColor xssfColor = xssfFont.getXSSFColor();
                if (xssfColor != null) {
                    byte[] rgb = xssfColor.getRGB();
                    // Packs the unsigned RGB bytes into 0xRRGGBB: {0xFF, 0x00, 0x80} gives
                    // 0xFF0080. Black packs to 0 and is not pushed.
                    int foreground = ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);
                    if (foreground > 0) {
                        face = new Text.Face(new Object[]{
                            Text.Face.Attribute.FOREGROUND, foreground});
                        text.pushTextProperty(pos, pos + len, face);
                    }
                }
            }
        }
    }
    /**
     * Rebuilds the model's text from a string cell: the cell's rich text, decrypted when a
     * password is set, then any overflow rows it points to, and then link and XML element
     * properties restored from hrefMap and TactXML properties.
     */
    private Text getCellText(XSSFCell xssfCell) {
        Text text = new Text();
        XSSFRichTextString richText = xssfCell.getRichStringCellValue();
        // An empty cell string returns an empty Text, skipping all steps below.
        if (richText.length() == 0) {
            return text;
        }
        appendRichText(richText, text);
        text.beginningOfBuffer();
        // The cell is decrypted before its extensions, links and elements are looked for. Same
        // "##end##" handling as for formula cells, with the point moved back to the start.
        if (decrypter != null) {
            if (text.lookingAt("##end##$")) {
                text.forwardLine(1);
                text.narrowToRegion(text.point(), text.pointMax());
                text = decrypter.decrypt(text);
                text.widen();
                text.beginningOfBuffer();
            } else {
                text = decrypter.decrypt(text);
            }
        }
        // A cell cut into hunks on writing ends with the marker line; it is searched for only when
        // the file has an overflow sheet.
        if (largeCellExtensionsSheet != null
            && text.reSearchForward("\n<extensions idx=\"([0-9,]+)\"/>"))
        {
            System.err.println("restoring LargeCellExtensionsSheet");
            String[] indices = text.matchString(1).split(",");
            // The marker and everything after it are removed before the overflow rows are appended
            // in index order, so the text ends up whole again.
            text.deleteRegion(text.matchBeginning(0), text.pointMax());
            for (String s: indices) {
                int index = Integer.valueOf(s);
                // Indices outside the sheet's rows are skipped; the rest of the list is still
                // used.
                if (index < 0 || index > largeCellExtensionsSheet.getLastRowNum()) {
                    continue;
                }
                XSSFRow xssfRow = largeCellExtensionsSheet.getRow(index);
                richText = xssfRow.getCell(0).getRichStringCellValue();
                if (richText.length() == 0) {
                    continue;
                }
                // write encrypts each extension row on its own.
                if (decrypter != null) {
                    // The decrypted row is rebuilt as a plain string, so its formatting runs are
                    // not restored.
                    richText = new XSSFRichTextString(decrypter.decrypt(new Text(new String[]{richText.getString()})).toString());
                }
                appendRichText(richText, text);
            }
        }
        text.beginningOfBuffer();
        Text.Region r = new Text.Region(text.pointMin(), text.pointMin());
        String key;
        // findElement sets r to the next element's span; each pass resumes at r.to, so every
        // element is visited once.
        for (key = text.findElement(r); key != null; key = text.findElement(r)) {
            if ("link".equals(key)) {
                restoreLinkInfo(text, r.from, r.to);
            } else if (text.lookingAt("[0-9,]+")) {
                String[] indices = text.matchString(0).split(",");
                r.to -= text.matchEnd(0) - text.matchBeginning(0);
                text.deleteRegion(text.matchBeginning(0), text.matchEnd(0));
                Text buf = new Text();
                for (String idxstr: indices) {
                    // Hunks are joined in list order; if any property is missing the element gets
                    // no property at all. Example: "3,4" joins TactXML3 and TactXML4.
                    int idx = Integer.valueOf(idxstr);
                    String propkey = String.format("TactXML%d", idx);
                    String hunk = getCustomProperty(propkey);
                    if (hunk == null) {
                        System.err.println("no property " + propkey);
                        buf = null;
                        break;
                    }
                    buf.insert(new String[]{hunk});
                }
                if (buf != null) {
                    Element e;
                    // A table was stored as Base64 and is decoded; other elements were stored as
                    // XML text.
                    if ("table".equals(key)) {
                        e = XML.decodeBase64(buf.bufferString(), false);
                    } else {
                        e = XML.readElement(buf, 0, buf.pointMax());
                    }
                    Text.ElementProperty ep = new Text.ElementProperty(e);
                    text.putTextProperty(r.from, r.to, ep);
                }
            }
            text.gotoChar(r.to);
        }
        return text;
    }
    /**
     * Turns one POI cell into an SSCell with text, type and style: formulas are evaluated, numbers
     * are printed as text, and string cells go through getCellText.
     */
    private SSCell makeTextCell(XSSFCell xssfCell) {
        Text text;
        switch(xssfCell.getCellType()) {
        case NUMERIC:
            if (DateUtil.isCellDateFormatted(xssfCell)) {
                // The cast truncates: a serial of 45000.75 becomes "45000".
                double v = xssfCell.getNumericCellValue();
                // As for .xls cells, a date keeps the whole part of its serial value.
                text = new Text(new String[]{String.valueOf((int) v)});
            } else {
                double v = xssfCell.getNumericCellValue();
                // Whole numbers print without a fraction, 42.0 as "42"; others use Double's own
                // format, 2.5 as "2.5".
                if (Math.floor(v) == v) {
                    text = new Text(new String[]{String.valueOf((long) v)});
                } else {
                    text = new Text(new String[]{String.valueOf(v)});
                }
            }
            break;
        case FORMULA:
            try {
                Workbook bk = xssfCell.getSheet().getWorkbook();
                CreationHelper helper = bk.getCreationHelper();
                // evaluateInCell replaces the formula with its result in the cell, so the
                // recursive call sees the result's type, and the type check after the switch no
                // longer sees FORMULA.
                FormulaEvaluator evaluator = helper.createFormulaEvaluator();
                SSCell c = makeTextCell((XSSFCell) evaluator.evaluateInCell(xssfCell));
                text = c.getValue();
            } catch(Exception excep) {
                // If evaluation fails, the cached result is tried as a number, then as a string,
                // and last a placeholder naming the cell type is used.
                try {
                    // Called only to test whether the cell yields a number; it throws otherwise
                    // and the string branch runs.
                    xssfCell.getNumericCellValue();
                    text = new Text(new String[] {dataFormatter.formatCellValue(xssfCell)});
                } catch(Exception e) {
                    try {
                        text = new Text(new String[] {xssfCell.getStringCellValue()});
                        if (decrypter != null) {
                            if (text.lookingAt("##end##$")) {
                                text.forwardLine(1);
                                text.narrowToRegion(text.point(), text.pointMax());
                                text = decrypter.decrypt(text);
                                text.widen();
                            } else {
                                text = decrypter.decrypt(text);
                            }
                        }
                    } catch(Exception ex) {
                        text = new Text(new String[]{"!Unsupporetd CellType!: " + String.valueOf(xssfCell.getCellType())});
                    }
                }
            }
            break;
        case STRING:
            // Only string cells are sanitized, after getCellText has restored their text.
            text = getCellText(xssfCell);
            SSCell.sanitizeText(text);
            break;
        case BLANK:
            text = new Text();
            break;
        default:
            text = new Text(new String[]{"!Unsupporetd CellType!: " + String.valueOf(xssfCell.getCellType())});
            break;
        }
        SSCell cell = new SSCell(text);
        // A formula that could not be evaluated stays FORMULA and is written as its text.
        cell.setType(xssfCell.getCellType() == CellType.FORMULA ? CellType.STRING : xssfCell.getCellType());
        CellStyle pStyle = xssfCell.getCellStyle();
        // styleTable covers the styles present at open, indexed by POI style index.
        cell.setStyle(styleTable[pStyle.getIndex()]);
        return cell;
    }
    /**
     * Fills sheet with the cells of the caller's sheet i, squeezing out rows without values and
     * moving merged ranges to match, and copies the paper size, orientation and a margin class.
     */
    @Override
    public void loadSheet(int i, SSSheet sheet) {
        long start = System.nanoTime();
        if (largeCellExtensionsSheetIndex >= 0 && i >= largeCellExtensionsSheetIndex) {
            ++i;
        }
        XSSFSheet xssfSheet = workbook.getSheetAt(i);
        SSSheet.SSMargin margin;
        // Margins are in inches: a left margin under 0.3 is Narrow whatever the top; otherwise a
        // top of 1 or more is Wide. Left 0.25 with top 1.5 gives Narrow.
        if (xssfSheet.getMargin(PageMargin.LEFT) < 0.3) {
            margin = SSSheet.SSMargin.Narrow;
        } else if (xssfSheet.getMargin(PageMargin.TOP) >= 1) {
            margin = SSSheet.SSMargin.Wide;
        } else {
            margin = SSSheet.SSMargin.Standard;
        }
        sheet.papersize = xssfSheet.getPrintSetup().getPaperSize();
        sheet.landscape = xssfSheet.getPrintSetup().getLandscape();
        sheet.margin = margin;
        int nCols = 0;
        int nRows = xssfSheet.getLastRowNum() + 1;
        int row = 0;
        // row advances only past non-empty rows, so the next row read overwrites the same target
        // row. Blank rows are thus squeezed out of the loaded sheet. loadedRows[r] is the loaded
        // row of file row r, or of the next non-empty row after it.
        int[] loadedRows = new int[nRows + 1];
        for(int r = 0; r < nRows; ++r) { // don't use xssfRow.getRowNum()
            loadedRows[r] = row;
            XSSFRow xssfRow = xssfSheet.getRow(r);
            if (xssfRow == null) {
                continue;
            }
            int ncols = xssfRow.getLastCellNum();
            // A row with no cells adds nothing; loadedRows[r] has already been set to the current
            // target row.
            if (ncols == 0) {
                continue;
            }
            if (nCols <= ncols) {
                nCols = ncols + 1;
            }
            boolean empty = true;
            for (int col = 0; col < ncols; ++col) {
                XSSFCell xssfCell = xssfRow.getCell(col);
                SSCell cell;
                // Gaps inside a row become empty SSCells so column positions stay aligned.
                if (xssfCell == null) {
                    cell = new SSCell();
                } else {
                    cell = makeTextCell(xssfCell);
                    XSSFComment comment = xssfCell.getCellComment();
                    // Comments are kept per cell and decrypted with the same decrypter as cell
                    // text.
                    if (comment != null) {
                        Text text = new Text(new String[]{comment.getString().toString()});
                        cell.setComment(decrypter != null? decrypter.decrypt(text): text);
                    }
                }
                if (cell.getValue() != null) {
                    empty = false;
                }
                sheet.putCell(cell, row, col);
            }
            if (!empty) {
                ++row;
            }
        }
        int fileRows = nRows;
        loadedRows[fileRows] = row;
        nRows = row;
        int nRanges = xssfSheet.getNumMergedRegions();
        for(int n = 0; n < nRanges; ++n) {
            CellRangeAddress cellRange = xssfSheet.getMergedRegion(n);
            // A range moves with its squeezed rows; one left with a single cell, or none, is dropped.
            cellRange.setFirstRow(loadedRows[Math.min(cellRange.getFirstRow(), fileRows)]);
            // Example: file rows 0 to 4 with row 2 empty give loadedRows {0,1,2,2,3,4}; a range on
            // rows 1 to 3 becomes rows loadedRows[1]=1 to loadedRows[4]-1=2, and a range on row 2
            // alone becomes 2 to 1 and has no cells. Math.min keeps ranges that reach past the
            // last row inside the array.
            cellRange.setLastRow(loadedRows[Math.min(cellRange.getLastRow() + 1, fileRows)] - 1);
            if (cellRange.getNumberOfCells() > 1) {
                sheet.mergeCells(cellRange);
            }
        }
        long end = System.nanoTime();
        System.err.printf("loading sheet %s done %4.3f ms\n", sheet.name(), ((double) end - start) / 1e6);
    }
    @Override
    public void removeSheetAt(int i) {
        workbook.removeSheetAt(i);
    }
    /**
     * Converts the workbook's active index back to the caller's numbering, the reverse of the
     * shift in getSheet.
     */
    @Override
    public int getSelectedSheetNum() {
        int idx = workbook.getActiveSheetIndex();
        if (largeCellExtensionsSheetIndex >= 0 && idx >= largeCellExtensionsSheetIndex) {
            --idx;
        }
        return idx;
    }

    // font management
    private Map<String, XSSFFont> fontPool = new HashMap<String, XSSFFont>();
    /**
     * Fetches the pooled font for a point size and an optional foreground colour, building the
     * face whose string form serves as its pool key.
     */
    XSSFFont getFont(short size, String color) {
        Integer sz = (int) size;
        if (color == null) {
            return getFont(new Text.Face(Text.Face.Attribute.SIZE, sz), null, 0);
        } else {
            return getFont(new Text.Face(Text.Face.Attribute.SIZE, sz, Text.Face.Attribute.FOREGROUND, color), null, 0);
        }
    }
    /**
     * Returns the pooled font for spec, or for the face's string form when spec is null, creating
     * it on first use. The key does not include basesize, so a face without its own size keeps the
     * size it got when first created.
     */
    XSSFFont getFont(Text.Face face, String spec, int basesize) {
        if (spec == null) {
            spec = face.toString().intern();
        }
        XSSFFont font = fontPool.get(spec);
        if (font == null) {
            XSSFFont defaultfont = workbook.getFontAt(0);
            font = workbook.createFont();
            font.setFontName(defaultfont.getFontName());
            short size = (short) face.size;
            // Size falls back from the face, to basesize, to the default font's height: a face of
            // size 0 with basesize 11 gives 11 points.
            if (size <= 0) {
                size = (short) basesize;
                if (size <= 0) {
                    size = defaultfont.getFontHeightInPoints();
                }
            }
            font.setFontHeightInPoints(size);
            // A negative foreground leaves the colour unset; 0 gives black.
            if (face.foreground >= 0) {
                XSSFColor c = new XSSFColor(new Color(face.foreground), indexedColorMap);
                font.setColor(c);
            }
            if (face.style == Text.Face.Style.ITALIC || face.style == Text.Face.Style.OBLIQUE) {
                font.setItalic(true);
            }
            if (face.weight == Text.Face.Weight.BOLD || face.weight == Text.Face.Weight.BOLDER) {
                font.setBold(true);
            }
            if (face.underline) {
                font.setUnderline(FontUnderline.SINGLE);
            }
            fontPool.put(spec, font);
        }
        return font;
    }

    /**
     * Makes rich text of the text's current, possibly narrowed, region. The whole string first
     * gets the default font, then each face region lying wholly inside the region gets its pooled
     * font, offset from pointMin: within a region 100 to 200, a face at 150 to 160 is applied at
     * 50 to 60, and one at 190 to 210 is skipped.
     */
    XSSFRichTextString TextToRich(Text text, List<Text.FaceRegion> faces, int baseFontSize) {
        XSSFRichTextString rtext = new XSSFRichTextString(text.toString());
        rtext.applyFont(0, rtext.length(), workbook.getFontAt(0));
        if (faces != null) {
            for (Text.FaceRegion faceRegion: faces) {
                if (faceRegion.from >= text.pointMin()
                    && faceRegion.to <= text.pointMax())
                {
                    XSSFFont font = getFont(faceRegion.face, faceRegion.name, baseFontSize);
                    rtext.applyFont(faceRegion.from - text.pointMin(),
                                    faceRegion.to - text.pointMin(), font);
                }
            }
        }
        return rtext;
    }
    /**
     * Attaches a hidden comment whose box spans two columns and two rows, starting one cell down
     * and right: for row 1, column 1 the anchor is columns 2 to 4 and rows 2 to 4. Text longer
     * than 32767 characters is replaced by fixed placeholder text and printed to the error stream.
     */
    void setCellComment(XSSFCell xssfCell, Text text) {
        CreationHelper factory = workbook.getCreationHelper();
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(xssfCell.getColumnIndex() + 1);
        anchor.setCol2(xssfCell.getColumnIndex() + 3);
        anchor.setRow1(xssfCell.getRowIndex() + 1);
        anchor.setRow2(xssfCell.getRowIndex() + 3);
        XSSFSheet sheet = xssfCell.getSheet();
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(anchor);
        String cmt = text.toString();
        if (cmt.length() > 32767) {
            comment.setString(factory.createRichTextString("comment test"));
            System.err.printf("too large comment at %d,%d\n%s\n",
                              xssfCell.getRowIndex(), xssfCell.getColumnIndex(),
                              cmt);
        } else {
            comment.setString(factory.createRichTextString(cmt));
        }
        comment.setVisible(false);
        xssfCell.setCellComment(comment);
    }
    /**
     * Turns model text into one cell's rich text. Carriage-return escapes become newlines, links
     * are saved in hrefMap and other elements in TactXML properties, and the text is cut into
     * hunks; the first becomes the cell value and the rest go to largeCellExtensions behind an
     * <extensions idx=...> marker that getCellText reverses. The caller's Text is cloned before
     * the first change, so its contents are left unchanged.
     */
    XSSFRichTextString textToRichText(Text text, SSStyle cellStyle) {
        Text orig = text;
        text.beginningOfBuffer();
        // _x000D_ is the OOXML escape for a carriage return.
        while (text.searchForward("_x000D_")) {
            int from = text.matchBeginning(0);
            int to = text.point();
            if (text == orig) {
                text = text.clone();
            }
            text.deleteRegion(from, to);
            text.insert(new String[]{"\n"});
        }
        Text.Region r = new Text.Region();
        while (r.from < text.pointMax()) {
            // getTextProperty fills r with the extent of the run at r.from, so each pass handles
            // one run and then jumps to its end.
            Text.ElementProperty ep = (Text.ElementProperty) text.getTextProperty(r.from, Text.ElementProperty.class, r);
            if (ep != null) {
                if (text == orig) {
                    text = text.clone();
                }
                // A link's element goes to hrefMap and the visible text stays; saveLinkInfo may
                // colour it to mark which stored link it is.
                if ("link".equals(ep.nodeName)) {
                    saveLinkInfo(text, r.from, r.to, XML.toString(ep.elm, false));
                } else {
                    String str;
                    if ("table".equals(ep.nodeName)) {
                        str = XML.encodeBase64(ep.elm, false);
                    } else {
                        str = XML.toString(ep.elm, false);
                    }
                    List<String> indices = new ArrayList<String>();
                    // Strings longer than 32767 characters are cut into cellSizeLimit pieces, each
                    // stored as the next TactXML property. Example: 70000 characters with the
                    // limit at 32000 give pieces of 32000, 32000 and 6000; if xmlPropertyCount was
                    // 5 they become TactXML5 to TactXML7 and the list "5,6,7".
                    for (String hunk; str != null;) {
                        if (str.length() > 32767) {
                            hunk = str.substring(0, cellSizeLimit);
                            str = str.substring(cellSizeLimit);
                        } else {
                            hunk = str;
                            str = null;
                        }
                        String key = String.format("TactXML%d", xmlPropertyCount);
                        putCustomProperty(key, hunk);
                        indices.add(String.valueOf(xmlPropertyCount++));
                    }
                    // The index list goes just after the element's name, where getCellText reads
                    // it back; insertAndInherit keeps it inside the element's property run, and
                    // r.to grows by its length so the next run starts after it.
                    text.gotoChar(r.from);
                    text.searchForward(ep.nodeName);
                    r.from = text.point();
                    text.insertAndInherit(new String[]{String.join(",", indices)});
                    r.to += text.point() - r.from;
                }
            }
            r.from = r.to;
        }
        // Cuts the text into hunks of at most cellSizeLimit characters, stepping one line at a
        // time. When a step passes the limit the hunk ends at the previous line start or, for one
        // line that is too long, exactly cellSizeLimit characters in. Example: with the limit
        // 32000 and lines of 20000 characters, the second step reaches 40002, so the first hunk
        // ends at 20001.
        List<Text.Region> hunks = new ArrayList<Text.Region>();
        text.beginningOfBuffer();
        while (!text.eobp()) {
            Text.Region region = new Text.Region(text.point(), text.pointMax());
            int l = 1;
            while (!text.eobp() && l < cellLinesLimit) {
                text.forwardLine(1);
                if (text.point() - region.from > cellSizeLimit) {
                    if (l > 1) {
                        text.forwardLine(-1);
                    } else {
                        text.gotoChar(region.from + cellSizeLimit);
                    }
                    break;
                } else {
                    ++l;
                }
            }
            region.to = text.point();
            hunks.add(region);
        }
        int baseFontSize = 0;
        // A style font size gives faces without their own size a base size; otherwise getFont
        // falls back to the default font.
        if (cellStyle != null && cellStyle.fontsize > 0) {
            baseFontSize = cellStyle.fontsize;
        }
        // Faces are taken once from the whole text; their positions stay absolute and TextToRich
        // offsets them for each hunk.
        List<Text.FaceRegion> faces = text.getAllFaces();
        if (text == orig) {
            text = text.clone();
        }
        // hunks.get(0) needs at least one hunk; the building constructor turns empty values into
        // null and never passes them here.
        text.narrowToRegion(hunks.get(0));
        XSSFRichTextString rtext = TextToRich(text, faces, baseFontSize);
        if (hunks.size() > 1) {
            for (Text.Region hunkRegion: hunks) {
                System.err.printf("hunks=%d-%d\n", hunkRegion.from, hunkRegion.to);
            }
            // Indices continue from the current list size, one per extra hunk: with 4 extensions
            // already and 3 hunks, the marker reads idx="4,5". Extension rows are written in list
            // order, so index n is row n of the overflow sheet.
            int count = largeCellExtensions.size();
            Text buf = new Text();
            buf.printf("%d", count++);
            for (int i = 2; i < hunks.size(); ++i) {
                buf.printf(",%d", count++);
            }
            rtext.append(String.format("\n<extensions idx=\"%s\"/>", buf.toString()));
            for (int i = 1; i < hunks.size(); ++i) {
                text.narrowToRegion(hunks.get(i));
                largeCellExtensions.add(TextToRich(text, faces, baseFontSize));
                System.err.println("add cell in largeCellExtensions");
            }
        }
        return rtext;
    }

    /**
     * POI styles keyed by SSStyle.toString(), so equal specs share one workbook style;
     * getExcelStyle fills it and the building constructor adds the default style.
     */
    Map<String, XSSFCellStyle> stylePool = new HashMap<String, XSSFCellStyle>();
    /**
     * Copies the set attributes of an SSStyle onto a POI style; a negative value or null means
     * leave as is. Alignment and border values are ordinals into POI's enums, and border holds
     * top, left, bottom and right in that order.
     */
    private void applyTo(SSStyle style, CellStyle pStyle) {
        if (style.wrapped >= 0) {
            pStyle.setWrapText(style.wrapped == 1);
        }
        if (style.valign >= 0) {
            pStyle.setVerticalAlignment(VerticalAlignment.values()[style.valign]);
        }
        if (style.halign >= 0) {
            pStyle.setAlignment(HorizontalAlignment.values()[style.halign]);
        }
        if (style.rotated >= 0) {
            pStyle.setRotation(style.rotated);
        }
        // A positive size replaces the style's font with the pooled font of that size, carrying
        // the default font's name.
        if (style.fontsize > 0) {
            setFont(pStyle, style.fontsize, null);
        }
        if (style.border != null) {
            if (style.border[0] >= 0) {
                pStyle.setBorderTop(BorderStyle.values()[style.border[0]]);
            }
            if (style.border[1] >= 0) {
                pStyle.setBorderLeft(BorderStyle.values()[style.border[1]]);
            }
            if (style.border[2] >= 0) {
                pStyle.setBorderBottom(BorderStyle.values()[style.border[2]]);
            }
            if (style.border[3] >= 0) {
                pStyle.setBorderRight(BorderStyle.values()[style.border[3]]);
            }
        }
        if (style.bg != null) {
            setBGColor(pStyle, style.bg);
        }
        if (style.dataFormat != null) {
            pStyle.setDataFormat(dataFormat.getFormat(style.dataFormat));
        }
    }
    /**
     * Gives the style a gradient fill with one stop per colour, spread evenly from 0 to 1: three
     * colours stop at 0, 0.5 and 1. Without horizontalGradation the gradient is turned to 90
     * degrees.
     */
    private void applyGradation(XSSFCellStyle cellStyle, SSStyle style) {
        int[] gradation = style.gradation;
        // A new fill takes the place of the style's solid one, so a fill that other styles share
        // is left as it is, and a style given the same gradient again ends with the same fill.
        CTFill ctfill = CTFill.Factory.newInstance();
        byte[] rgb = new byte[3];
        CTGradientFill ctgradientfill = ctfill.addNewGradientFill();
        if (!style.horizontalGradation) {
            ctgradientfill.setDegree(90);
        }
        for (int i = 0; i < style.gradation.length; ++i) {
            // Each 0xRRGGBB value splits into three bytes: 0x336699 gives 0x33, 0x66 and 0x99.
            rgb[0] = (byte) (gradation[i] >> 16);
            rgb[1] = (byte) ((gradation[i] >> 8)  & 0xff);
            rgb[2] = (byte) (gradation[i] & 0xff);
            double position = 1.0 * i / (style.gradation.length - 1);
            ctgradientfill.addNewStop().setPosition(position);
            ctgradientfill.getStopArray(i).addNewColor().setRgb(rgb);
        }
        cellStyle.getCoreXf().setFillId(workbook.getStylesSource().putFill(new XSSFCellFill(ctfill, indexedColorMap)));
    }
    private void dumpXSSFCellStyle(SSStyle style, XSSFCellStyle xssfStyle, XSSFCell xssfCell) {
        if (xssfCell != null) {
            System.out.printf("%d-%d ", xssfCell.getRowIndex(), xssfCell.getColumnIndex());
        }
        System.out.print("STYLE=" + style);
        System.out.print(" font:" + xssfStyle.getFont().getFontName());
        System.out.print(" halign:" + String.valueOf(xssfStyle.getAlignment()));
        System.out.print(" valign:" + String.valueOf(xssfStyle.getVerticalAlignment()));
        if (xssfStyle.getWrapText()) {
            System.out.print(" wrap");
        }
        int[] border = {xssfStyle.getBorderTop().ordinal(), xssfStyle.getBorderLeft().ordinal(),
                        xssfStyle.getBorderBottom().ordinal(), xssfStyle.getBorderRight().ordinal()};
        System.out.printf(" |%d%d%d%d|",
                          border[0], border[1], border[2], border[3]);
        System.out.println();
    }
    /**
     * Returns the pooled POI style for an SSStyle; for a new spec it copies the workbook's first
     * style and puts the SSStyle's attributes on top.
     */
    XSSFCellStyle getExcelStyle(SSStyle style) {
        String spec = style.toString();
        XSSFCellStyle xssfStyle = stylePool.get(spec);
        if (xssfStyle == null) {
            xssfStyle = workbook.createCellStyle();
            xssfStyle.cloneStyleFrom(workbook.getCellStyleAt(0));
            applyTo(style, xssfStyle);
            stylePool.put(spec, xssfStyle);
        }
        return xssfStyle;
    }
    private static int[] getAnchorX(Sheet sheet, int r, int c, int width) {
        Row row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        width *= Units.EMU_PER_PIXEL;
        for (int accumulatedWidth = 0;; ++c) {
            if (row.getCell(c) == null) {
                row.createCell(c);
            }
            if (sheet.getColumnWidth(c) == sheet.getDefaultColumnWidth() * 256) {
                sheet.setColumnWidth(c, 256 * 9);
            }
            int w = sheet.getColumnWidth(c) * 8 * Units.EMU_PER_PIXEL / 256;
            if (width < accumulatedWidth + w) {
                return new int[]{c, width - accumulatedWidth};
            }
            accumulatedWidth += w;
        }
    }
    private static int[] getAnchorY(Sheet sheet, int r, int c, int height) {
        height *= Units.EMU_PER_PIXEL;
        for (int accumulatedHeight = 0;; ++r) {
            Row row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            if (row.getHeight() == sheet.getDefaultRowHeight()) {
                row.setHeightInPoints(13.5f);
            }
            int h = (int) (row.getHeight() / 20.0 * Units.EMU_PER_POINT);
            if (height < accumulatedHeight + h) {
                return new int[]{r, height - accumulatedHeight};
            }
            accumulatedHeight += h;
        }
    }
    /**
     * Anchors a PNG copy of the image at the cell's top-left corner, offset one pixel each way,
     * and records the picture so the constructor can size it once all sheets are laid out. If
     * encoding fails the image is skipped.
     */
    private void setImageToCell(BufferedImage image, XSSFSheet xssfSheet,
                                int row, int col,
                                List<Picture> pictures)
    {
        XSSFRow xssfRow = xssfSheet.getRow(row);
        XSSFDrawing drawing = xssfSheet.createDrawingPatriarch();
        ClientAnchor anchor = drawing.createAnchor(Units.EMU_PER_PIXEL, Units.EMU_PER_PIXEL,
            0, 0, col, row, 0, 0);
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", byteArrayOut);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        byte[] bytes = byteArrayOut.toByteArray();
        int pidx = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
        Picture pic = drawing.createPicture(anchor, pidx);
        pictures.add(pic);
    }

    /**
     * Builds a workbook from book with no progress reporting and full-size hunks.
     */
    SSBExcel(SSBook book) {
        this(book, null, false);
    }

    /**
     * Builds a new workbook from book, sheet by sheet: styles, values, images, comments, links,
     * charts, merged ranges, text boxes, column and row sizes and freeze panes. Encryption itself
     * happens later in write.
     */
    SSBExcel(SSBook book, GUI.ProgressUpdater progressUpdater, boolean forEncryption) {
        // write encrypts each hunk into Base64 of its UTF-8 bytes, up to 4 characters for each
        // character, so hunks to be encrypted are cut at a quarter of the limit to fit in a cell.
        if (forEncryption) {
            cellSizeLimit /= 4;
        }
        workbook = new XSSFWorkbookFactory().create();
        // Set before the default style is applied, which may carry a data format.
        dataFormat = workbook.createDataFormat();
        author = book.getAuthor();
        // Book properties become custom properties before any TactXML or TactHref ones are added.
        for (Map.Entry<String, String> e: book.properties.entrySet()) {
            putCustomProperty(e.getKey(), e.getValue());
        }
        XSSFFont defaultfont = workbook.getFontAt(0);
        defaultfont.setFontName("メイリオ");
        defaultfont.setFamily(FontFamily.ROMAN);
        String title = book.getTitle();
        if (title != null) {
            setTitle(title);
        }
        // Every existing style gets the default font and the book's default attributes. Each is
        // stored under the default spec in turn, so the pool entry ends on the last style of the
        // loop.
        if (SSBook.defaultStyle != null) {
            getExcelStyle(SSBook.defaultStyle);
            defaultfont.setFontHeightInPoints(SSBook.defaultStyle.fontsize);
            for (int i = 0; i < workbook.getNumCellStyles(); ++i) {
                XSSFCellStyle xssfStyle = workbook.getCellStyleAt(i);
                xssfStyle.setFont(defaultfont);
                applyTo(SSBook.defaultStyle, xssfStyle);
                stylePool.put(SSBook.defaultStyle.toString(), xssfStyle);
            }
        }
        XSSFCreationHelper helper = workbook.getCreationHelper();
        List<Picture> pictureList = new ArrayList<Picture>();
        int idx = 0;
        int selectedIdx = book.getSelectedSheetNum();
        // getFormat adds the format to the workbook when it is missing.
        dataFormat.getFormat("#.###");
        int totalRows = 0, doneRows = 0;
        // Rows are totalled only when progress is reported.
        if (progressUpdater != null) {
            for (SSSheet sheet: book.getSheets()) {
                totalRows += sheet.numRows();
            }
        }
        for (SSSheet sheet: book.getSheets()) {
            if (sheet == null) {
                continue;
            }
            if (sheet.isTreeDataVerified()) {
                treeDataSheetNames.add(sheet.name());
            }
            ///////// sheet style
            SSStyle sheetStyle = sheet.defaultStyle;
            // The sheet style is the book default with the sheet's own default merged over it;
            // either one alone is used when the other is null.
            if (SSBook.defaultStyle != null) {
                if (sheetStyle != null) {
                    sheetStyle = SSBook.defaultStyle.clone();
                    sheetStyle.merge(sheet.defaultStyle);
                } else {
                    sheetStyle = SSBook.defaultStyle;
                }
            }
            XSSFSheet xssfSheet = workbook.createSheet(SSSheet.sanitizeSheetName(sheet.name()));
            xssfSheet.getPrintSetup().setPaperSize(sheet.papersize);
            xssfSheet.getPrintSetup().setLandscape(sheet.landscape);
            String autoFilter = sheet.getAutoFilter();
            if (autoFilter != null) {
                xssfSheet.setAutoFilter(CellRangeAddress.valueOf(autoFilter));
            }
            SSStyle[] colStyles = null;
            XSSFCellStyle[] xssfColStyles = null;
            // Columns with neither a sheet style nor a column style get no default style. The
            // arrays are made at the first styled column, so they stay null for a sheet with none.
            for (int i = 0; i < sheet.numCols(); ++i) {
                ///////// column style
                if (sheetStyle == null
                    && (sheet.colStyle == null || i >= sheet.colStyle.length || sheet.colStyle[i] == null))
                {
                    continue;
                }
                SSStyle style = sheetStyle;
                if (sheet.colStyle != null && i < sheet.colStyle.length && sheet.colStyle[i] != null) {
                    if (style == null) {
                        style = sheet.colStyle[i];
                    } else {
                        style = style.clone();
                        style.merge(sheet.colStyle[i]);
                    }
                }
                if (style == null) {
                    continue;
                }
                if (colStyles == null) {
                    colStyles = new SSStyle[sheet.numCols()];
                    xssfColStyles = new XSSFCellStyle[sheet.numCols()];
                }
                colStyles[i] = style;
                XSSFCellStyle xssfStyle = getExcelStyle(style);
                // Column default styles use the built-in text format.
                xssfStyle.setDataFormat(BuiltinFormats.getBuiltinFormat("text"));
                xssfSheet.setDefaultColumnStyle(i, xssfStyle);
                xssfColStyles[i] = xssfStyle;
            }
            if (sheet.margin != null) {
                xssfSheet.setMargin(PageMargin.TOP, sheet.margin.top);
                xssfSheet.setMargin(PageMargin.BOTTOM, sheet.margin.bottom);
                xssfSheet.setMargin(PageMargin.LEFT, sheet.margin.left);
                xssfSheet.setMargin(PageMargin.RIGHT, sheet.margin.right);
                xssfSheet.setMargin(PageMargin.HEADER, sheet.margin.header);
                xssfSheet.setMargin(PageMargin.FOOTER, sheet.margin.footer);
            }
            if (sheet.defaultRowHeight > 0) {
                xssfSheet.setDefaultRowHeight(sheet.defaultRowHeight);
            }
            // Number of rows still to hide, counting the current one; set when a column 0 cell is
            // zero-height, covering its merged range. A range on rows 4 to 6 sets 3, and rows 4, 5
            // and 6 are hidden as it counts down.
            int zeroHeightRows = 0;
            List<Runnable> charts = new ArrayList<Runnable>();
            for (int i = 0; i < sheet.rows.size(); ++i) {
                XSSFRow xssfRow = xssfSheet.createRow(i);
                if (sheet.defaultRowHeight > 0) {
                    xssfRow.setHeight(sheet.defaultRowHeight);
                }
                ////////// update style
                List<SSCell> cols = sheet.getRow(i);
                if (cols != null) {
                    for (int j = 0; j < cols.size(); ++j) {
                        SSCell cell = cols.get(j);
                        if (cell == null) {
                            continue;
                        }
                        XSSFCell xssfCell = xssfRow.createCell(j);
                        xssfCell.setCellType(cell.getType());
                        Text val = cell.getValue();
                        // An empty value counts as none, so the cell may carry an image instead.
                        if (val != null && val.isEmpty()) {
                            val = null;
                        }
                        SSStyle style = cell.getStyle();
                        if (val != null) {
                            //////////// cell text and style
                            val.beginningOfBuffer();
                            // Non-numeric cells become rich text; an exception there is printed
                            // and leaves the cell without a value. Numeric cells are parsed into a
                            // double.
                            if (cell.getType() != CellType.NUMERIC) {
                                try {
                                    XSSFRichTextString text = textToRichText(val, style);
                                    xssfCell.setCellValue(text);
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                double dbl = Double.valueOf(val.toString());
                                xssfCell.setCellValue(dbl);
                            }
                        } else {
                            BufferedImage image;
                            if ((image = cell.getImage()) != null) {
                                setImageToCell(image, xssfSheet, i, j, pictureList);
                            }
                        }
                        // A cell without its own style takes its column's style, if the column has
                        // one; a styled cell has its style merged over the column style.
                        if (style == null) {
                            if (xssfColStyles != null) {
                                xssfCell.setCellStyle(xssfColStyles[j]);
                            }
                        } else {
                            ////////// cell style
                            if (colStyles != null && colStyles[j] != null) {
                                style = colStyles[j].clone();
                                style.merge(cell.getStyle());
                            }
                            XSSFCellStyle xssfStyle = getExcelStyle(style);
                            if (style.gradation != null) {
                                applyGradation(xssfStyle, style);
                            }
                            xssfCell.setCellStyle(xssfStyle);
                        }
                        if (cell.getComment() != null) {
                            setCellComment(xssfCell, cell.getComment());
                        }
                        String link = cell.getHyperLink();
                        if (link != null) {
                            // Links are created as document links, pointing to a place inside the
                            // workbook.
                            Hyperlink l = helper.createHyperlink(HyperlinkType.DOCUMENT);
                            l.setAddress(link);
                            xssfCell.setHyperlink(l);
                        }
                        SSChart chart = cell.getChart();
                        if (chart != null) {
                            // Plotted once all cells are written, so the chart reads the values
                            // of the cells after this one too.
                            int row = i, col = j;
                            charts.add(() -> chart.plot(xssfSheet, row, col));
                        }
                        // Only the cell in column 0 decides whether a row is hidden.
                        if (j == 0 && cell.isZeroHeight()) {
                            CellRangeAddress merged = sheet.getMergedRange(i, 0);
                            if (merged != null) {
                                zeroHeightRows = merged.getLastRow() - i + 1;
                            } else {
                                zeroHeightRows = 1;
                            }
                        }
                    }
                    // Checked after the cells of each row with data; the post-decrement counts
                    // that row off.
                    if (zeroHeightRows-- > 0) {
                        xssfRow.setZeroHeight(true);
                    }
                }
                ++doneRows;
                // Progress is a fraction of the rows of all sheets, reported every tenth row.
                if (progressUpdater != null
                    && (doneRows % 10) == 0)
                {
                    progressUpdater.setProgress(doneRows * 1.0 / totalRows);
                }
            }
            charts.forEach(Runnable::run);
            ////////// merged range
            for (CellRangeAddress range: sheet.mergedRanges) {
                // Merged regions are added after all cells have been created.
                xssfSheet.addMergedRegion(range);
            }
            ////////// text box
            for (SSSheet.SSTextBox tb: sheet.textBoxes) {
                // Pixel offsets are turned into EMU and used for both corners, so the box spans
                // tb.cols columns and tb.rows rows.
                int dx = Units.EMU_PER_PIXEL * tb.dx;
                int dy = Units.EMU_PER_PIXEL * tb.dy;
                XSSFDrawing drawing = xssfSheet.createDrawingPatriarch();
                XSSFClientAnchor anchor = drawing.createAnchor(dx, dy, dx, dy,
                    tb.col, tb.row, tb.col + tb.cols, tb.row + tb.rows);
                anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
                XSSFTextBox textBox = drawing.createTextbox(anchor);
                textBox.setText(tb.str);
                textBox.setLineStyle(0);
                textBox.setLineStyleColor(0, 0, 0);
                textBox.setLineWidth(1.0);
                textBox.setFillColor(224, 224, 224);
            }
            ////////// comments put on the sheet
            for (SSSheet.SSComment cmt: sheet.comments) {
                XSSFRow xssfRow = xssfSheet.getRow(cmt.row);
                if (xssfRow == null) {
                    xssfRow = xssfSheet.createRow(cmt.row);
                }
                // The row and cell are created when missing so the comment has a cell to attach
                // to.
                setCellComment(xssfRow.getCell(cmt.col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK),
                               new Text(new String[]{cmt.str}));
            }
            if (sheet.defaultColWidth > 0) {
                xssfSheet.setDefaultColumnWidth(sheet.defaultColWidth);
            }
            if (sheet.colWidth != null) {
                // Widths are in characters and stored in 1/256 units; a width POI rejects is set
                // to 255 characters, its maximum. A width of 0 asks for auto-sizing that also
                // measures merged cells, and a negative width leaves the column alone.
                for(int i = 0; i < sheet.colWidth.length && i < sheet.nCols; ++i) {
                    if (sheet.colWidth[i] > 0) {
                        try {
                            xssfSheet.setColumnWidth(i, sheet.colWidth[i] * 256);
                        } catch (Exception e) {
                            xssfSheet.setColumnWidth(i, 255 * 256);
                        }
                    } else if (sheet.colWidth[i] == 0) {
                        xssfSheet.autoSizeColumn(i, true);
                    }
                }
            }
            if (sheet.rowHeight != null) {
                for (Map.Entry<Integer, Integer> e: sheet.rowHeight.entrySet()) {
                    // Each unit of the stored height becomes 128 twentieths of a point: 2 gives
                    // 256, that is 12.8 points.
                    short height = (short) (e.getValue() * 128);
                    xssfSheet.getRow(e.getKey()).setHeight(height);
                }
            }
            {
                SSSheet.FreezePane freezePane = sheet.getFreezePane();
                if (freezePane != null) {
                    // A negative leftmostColumn uses the two-argument form, which starts the
                    // scrolling pane right at the split.
                    if (freezePane.leftmostColumn < 0) {
                        xssfSheet.createFreezePane(freezePane.colSplit, freezePane.rowSplit);
                    } else {
                        xssfSheet.createFreezePane(freezePane.colSplit, freezePane.rowSplit,
                                                   freezePane.leftmostColumn, freezePane.topRow);
                    }
                }
            }
            if (sheet.numRows() > 0 && sheet.numCols() > 0) {
                // Stops Excel from flagging numbers stored as text over the whole used area.
                CellRangeAddress all = new CellRangeAddress(0, sheet.numRows() - 1, 0, sheet.numCols() - 1);
                xssfSheet.addIgnoredErrors(all, IgnoredErrorType.NUMBER_STORED_AS_TEXT);
            }
            xssfSheet.setSelected(idx == selectedIdx);
            ++idx;
        }
        // The active sheet is set only for an index within the book's sheets.
        if (selectedIdx >= 0 && selectedIdx < book.numSheets()) {
            workbook.setActiveSheet(selectedIdx);
        }
        workbook.getNumberOfFonts();
        // Scaling by Double.MAX_VALUE sizes each picture to its image's own dimensions; it runs
        // after all sheets so column widths and row heights are final.
        for (Picture pic: pictureList) {
            pic.resize(Double.MAX_VALUE, Double.MAX_VALUE);
        }
        // The overflow sheet is created after all book sheets, so its index follows theirs. Row n
        // holds largeCellExtensions element n, in a wrapped column 100 characters wide.
        if (largeCellExtensions.size() > 0) {
            largeCellExtensionsSheet = workbook.createSheet(largeCellExtensionsSheetName);
            largeCellExtensionsSheet.setColumnWidth(0, 100 * 256);
            int row = 0;
            XSSFCellStyle xssfCellStyle = workbook.createCellStyle();
            xssfCellStyle.setWrapText(true);
            for (XSSFRichTextString rtext: largeCellExtensions) {
                XSSFRow xssfRow = largeCellExtensionsSheet.createRow(row++);
                XSSFCell xssfCell = xssfRow.createCell(0);
                xssfCell.setCellValue(rtext);
                xssfCell.setCellStyle(xssfCellStyle);
                System.err.println("add #LargeCellExtensionsSheet#" + row);
            }
        }
    }
    /**
     * Leaves the overflow sheet out of the count.
     */
    @Override
    public int getNumberOfSheets() {
        return workbook.getNumberOfSheets() - (largeCellExtensionsSheet == null? 0: 1);
    }

    /**
     * Saves the workbook to fname. With an encrypter set, every string cell and comment on every
     * sheet is replaced by its cipher text in place, so the workbook stays encrypted after the
     * call. The link map and tree-data names are stored as custom properties before saving.
     */
    @Override
    public void write(String fname, String sheetName) throws IOException {
        long start = System.nanoTime();
        POIXMLProperties xmlProps = workbook.getProperties();
        POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
        coreProps.setCreator(author);
        if (encrypter != null) {
            System.err.println("writing with password");
            List<Integer> plainItems = new ArrayList<Integer>();
            // The extension sheet is included, so the overflow of large cells is encrypted too.
            for (int s = 0; s < workbook.getNumberOfSheets(); ++s) {
                XSSFSheet xssfSheet = workbook.getSheetAt(s);
                System.err.printf("writing sheet %s\n", xssfSheet.getSheetName());
                for (int row = 0; row <= xssfSheet.getLastRowNum(); ++row) {
                    XSSFRow xssfRow = xssfSheet.getRow(row);
                    if (xssfRow == null) {
                        continue;
                    }
                    for (int col = 0; col < xssfRow.getLastCellNum(); ++col) {
                        XSSFCell xssfCell = xssfRow.getCell(col);
                        if (xssfCell == null) {
                            continue;
                        }
                        if (xssfCell.getCellType() == CellType.STRING) {
                            // For a shared-string cell the stored value is its index in the shared
                            // string table, kept so the plain entry can be blanked once all cells
                            // are done.
                            plainItems.add(Integer.valueOf(xssfCell.getCTCell().getV()));
                            Text val = new Text(new String[]{xssfCell.getStringCellValue()});
                            val = encrypter.encrypt(val);
                            xssfCell.setCellValue(val.toString());
                        }
                        XSSFComment comment = xssfCell.getCellComment();
                        if (comment != null) {
                            Text val = new Text(new String[]{comment.getString().toString()});
                            val = encrypter.encrypt(val);
                            comment.setString(val.toString());
                        }
                    }
                }
            }
            // The cells now refer to their cipher text; blank the plain strings left in the table.
            for (int item: plainItems) {
                ((XSSFRichTextString) workbook.getSharedStringSource().getItemAt(item)).setString("");
            }
            // The digest is what setPassword and checkPassword compare against when the file is
            // opened again.
            putCustomProperty("TactEncryption", encrypter.getDigest());
        }
        // Links are numbered from TactHref0 in map order, as the file constructor reads them back
        // until the first gap.
        int i = 0;
        for (Map.Entry<String, Text> e: hrefMap.entrySet()) {
            String key = String.format("TactHref%d", i++);
            String val = String.format("%s=%s", e.getKey(), e.getValue());
            putCustomProperty(key, val);
        }
        if (treeDataSheetNames.size() > 0) {
            putCustomProperty("TreeDataSheets", String.join(":", treeDataSheetNames));
        }
        // The stream is closed even when writing fails.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(fname));
        try {
            workbook.write(out);
        } finally {
            out.close();
        }
        long end = System.nanoTime();
        System.err.printf("writing %s done %4.3f ms\n", fname, ((double) end - start) / 1e6);
    }
    @Override
    public void close() {
        try {
            workbook.close();
        } catch(IOException ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Gives the style the pooled font for that size and colour, renamed to the default font's
     * name.
     */
    public void setFont(CellStyle pStyle, short fontsize, String color) {
        XSSFFont xssfFont = getFont(fontsize, color);
        xssfFont.setFontName(workbook.getFontAt(0).getFontName());
        pStyle.setFont(xssfFont);
    }
    /**
     * Bytes are read unsigned, so (byte) 0xC0 gives 192; the colour becomes a solid fill.
     */
    public void setBGColor(CellStyle pStyle, byte[] rgb) {
        XSSFCellStyle xssfStyle = (XSSFCellStyle) pStyle;
        XSSFColor c = new XSSFColor(new Color(Byte.toUnsignedInt(rgb[0]),
                Byte.toUnsignedInt(rgb[1]), Byte.toUnsignedInt(rgb[2])), indexedColorMap);
        xssfStyle.setFillForegroundColor(c);
        pStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
    @Override
    public boolean isEncrypted() {
        return passwordDigest != null;
    }
    /**
     * With forEncryption, sets or clears the encrypter used by write; otherwise sets or clears the
     * decrypter used while loading, returning false when the password's digest differs from the
     * one stored in the file. A file without a stored digest accepts any password.
     */
    @Override
    public boolean setPassword(String password, boolean forEncryption) {
        if (forEncryption) {
            if (password != null) {
                encrypter = new Text.Encrypter(password);
            } else {
                encrypter = null; // unencrypted
            }
        } else {
            if (password != null) {
                decrypter = new Text.Decrypter(password);
                if (passwordDigest != null
                    && !passwordDigest.equals(decrypter.getDigest()))
                {
                    return false; // password mismatch
                }
            } else {
                decrypter = null; // unencrypted
            }
        }
        return true;
    }

    /**
     * True when the file has no stored digest or the password's digest matches it; unlike
     * setPassword it changes no state.
     */
    @Override
    public boolean checkPassword(String password) {
        if (passwordDigest == null) {
            return true;
        }
        Text.Decrypter decrypter = new Text.Decrypter(password);
        return passwordDigest.equals(decrypter.getDigest());
    }

    /**
     * Every custom property by name, with its string value.
     */
    @Override
    public Map<String, String> listProperties() {
        Map<String, String> map = new HashMap<String, String>();
        POIXMLProperties xmlProps = workbook.getProperties();
        POIXMLProperties.CustomProperties cp = xmlProps.getCustomProperties();
        for (CTProperty ctProperty: cp.getUnderlyingProperties().getPropertyList()) {
            map.put(ctProperty.getName(), ctProperty.getLpwstr());
        }
        return map;
    }

    /**
     * Measures where an image lands: it builds a throwaway workbook with the style spec as default
     * so its font sets the cell metrics, places the image at A1 in a sheet whose default row
     * height is height, sizes it to its own dimensions and returns the anchor, whose second corner
     * gives the cells covered. Returns null if the image cannot be encoded.
     */
    public static ClientAnchor getImageMatrix(BufferedImage image, int height, String styleSpec) {
        SSBook book = new SSBook();
        book.setDefaultStyle(styleSpec);
        SSBExcel ssbExcel = new SSBExcel(book);
        XSSFSheet xssfSheet = ssbExcel.workbook.createSheet("temp");
        xssfSheet.setDefaultRowHeight((short) height);
        XSSFRow xssfRow = xssfSheet.createRow(0);
        xssfRow.createCell(0);
        XSSFDrawing drawing = xssfSheet.createDrawingPatriarch();
        ClientAnchor anchor = drawing.createAnchor(Units.EMU_PER_PIXEL, Units.EMU_PER_PIXEL,
                0, 0, 0, 0, 0, 0);
        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", byteArrayOut);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] bytes = byteArrayOut.toByteArray();
        int pidx = ssbExcel.workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
        Picture pic = drawing.createPicture(anchor, pidx);
        pic.resize();
        return anchor;
    }

    /**
     * Prints the error, if any, and the options, then ends the process: status 1 with an error, 0
     * without.
     */
    private static void usage(String errmsg) {
        if (errmsg != null) {
            System.err.println(errmsg);
        }
        System.err.println("Usage: java cps.ss.SSBExcel OPTION ...");
        System.err.println("  --in INPUT_FILE_NAME");
        System.err.println("  --out OUTPUT EXCEL FILE NAME");
        System.err.println("  --style STYLE_SPEC");
        System.exit(errmsg != null? 1: 0);
    }
    /**
     * Test driver: reads options, loads or creates a book, applies the style spec, adds a 3 by 3
     * sheet named test holding R0C0 to R2C2, converts it and writes it when --out is given.
     */
    public static void main(String[] args) {
        String infile = null, outfile = null, styleSpec = null;
        String imageFile = null;
        for (int i = 0; i < args.length; ++i) {
            switch (args[i]) {
            case "--in":
                if (i + 1 >= args.length) {
                    usage("Too few argument");
                }
                infile =args[++i];
                break;
            case "--out":
                if (i + 1 >= args.length) {
                    usage("Too few argument");
                }
                outfile =args[++i];
                break;
            case "--style":
                if (i + 1 >= args.length) {
                    usage("Too few argument");
                }
                styleSpec =args[++i];
                break;
            case "--image":
                if (i + 1 >= args.length) {
                    usage("Too few argument");
                }
                imageFile =args[++i];
                break;
            case "--help":
            case "-h":
                usage(null);
            default:
                usage("Unknown argument: " + args[i]);
                break;
            }
        }
        try {
            SSBook book;
            if (infile != null) {
                book = new SSBook(infile);
            } else {
                book = new SSBook();
            }
            book.setDefaultStyle(styleSpec);

            SSSheet sheet = new SSSheet("test");
            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 3; ++col) {
                    sheet.putCell(String.format("R%dC%d", row, col), row, col);
                }
            }
            book.addSheet(sheet);
            SSBExcel ssb = new SSBExcel(book);
            if (outfile != null) {
                ssb.write(outfile, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
