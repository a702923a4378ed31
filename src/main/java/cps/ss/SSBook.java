/*
 * Loads a spreadsheet into an ordered list of SSSheet objects and writes it back out, converting
 * between formats. A backend is chosen from the file extension on both read and write, though the
 * two sets of extensions differ: xlsm, xls, htm and md are read-only, while docx and txt are
 * write-only. Constructors pull the title, default style, sheets and selected sheet from the
 * backend, and may close it once every kept sheet is loaded. The static default style is shared by
 * every book, so loading one book or setting a style replaces it for all. main is a command-line
 * converter that parses options and a SRC spec, then either lists sheets, prints cells, or trims
 * sheet 0 and writes DST.
 */
package cps.ss;

import cps.gui.GUI;
import cps.util.Text;
import cps.util.XML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SSBook: SpreadSheet Book
 * SSSheet: SpreadSheet Sheet
 * They can store spreadsheet files in various format:
 * Excel (xls, xlsx), HTML, XML, CSV.
 */

public class SSBook {
    /**
     * Shared by all instances: each constructor whose backend reports a style spec, and each
     * setDefaultStyle call, overwrites it for every book.
     */
    protected static SSStyle defaultStyle = SSStyle.find("ubj-p11"); // fixed and global
    /**
     * Per-book copy of the spec; it becomes null when the backend reports none, and then the
     * static style keeps whatever it held before.
     */
    private String defaultStyleSpec = "ubj-p11"; // separate information
    /**
     * Reader the book was loaded from; null for the empty constructor, which makes checkPassword
     * and setPassword succeed and close do nothing.
     */
    private SSBackEnd backend;
    private String author;
    private String fname, fullFname;
    private String title;
    private ArrayList<SSSheet> sheets = new ArrayList<SSSheet>();
    /**
     * Set only for xlsx and xlsm input, from the backend; every other format leaves it false.
     */
    private boolean needDecryption;
    private String passwordForDecryption;
    /**
     * Stays -1 for books not built by the file constructor.
     */
    private int selectedSheetNum = -1;

    // Public interface for users
    public Map<String,String> properties = new HashMap<String,String>();

    public SSBook() { // empty SSBook
    }

    /**
     * The String-path constructors default closeAfter to false, while the File constructors
     * without that argument default it to true.
     */
    public SSBook(String filename) throws IOException {
        this(new File(filename), -1, null, false);
    }
    public SSBook(String filename, boolean closeAfter) throws IOException {
        this(new File(filename), -1, null, closeAfter);
    }
    public SSBook(File file) throws IOException {
        this(file, -1, null, true);
    }
    public SSBook(File file, boolean closeAfter) throws IOException {
        this(file, -1, null, closeAfter);
    }
    public SSBook(String filename, int sheetNum) throws IOException {
        this(new File(filename), sheetNum, null, false);
    }
    public SSBook(String filename, String sheetName) throws IOException {
        this(new File(filename), -1, sheetName, false, false);
    }
    public SSBook(File file, String sheetName) throws IOException {
	this(file, -1, sheetName, true, false);
    }
    public SSBook(File file, String sheetName, boolean closeAfter) throws IOException {
        this(file, -1, sheetName, closeAfter, false);
    }
    public SSBook(File file, int sheetNum, String sheetName,
                  boolean closeAfter) throws IOException {
        this(file, sheetNum, sheetName, closeAfter, false);
    }
    /**
     * With sheetNum >= 0 only that sheet is kept and sheetName is ignored; otherwise sheets are
     * filtered by name. readonly reaches only the xlsx backend.
     */
    public SSBook(File file, int sheetNum, String sheetName,
                  boolean closeAfter, boolean readonly) throws IOException {
	try {
	    fname = file.getName();
            fullFname = file.getAbsolutePath();
	    String ext = FilenameUtils.getExtension(fname);
	    if (ext.equalsIgnoreCase("csv")) {
		backend = new SSBCsv(file.getAbsolutePath());
	    } else if (ext.equalsIgnoreCase("xlsx") || ext.equalsIgnoreCase("xlsm")) {
		backend = new SSBExcel(file, readonly);
                // Encryption is only detected for xlsx and xlsm, so isEncrypted is false for every
                // other input.
                needDecryption = backend.isEncrypted();
	    } else if (ext.equalsIgnoreCase("xls")) {
		backend = new SSBExcelOld(file);
	    } else if (ext.equalsIgnoreCase("html") ||
                       ext.equalsIgnoreCase("htm")) {
		backend = new SSBHtml(file.getAbsolutePath());
	    } else if (ext.equalsIgnoreCase("xml") ||
                       ext.equalsIgnoreCase("md")) {
		backend = new SSBXml(file.getAbsolutePath());
	    } else {
		// A name with no extension falls here too, because its extension is empty and matches
		// nothing.
		throw new IllegalArgumentException("Unknown file type: " + ext);
	    }
	    // book properties
	    backend.getNumberOfSheets();
	    title = backend.getTitle();
            // A null spec leaves the shared default style unchanged.
            defaultStyleSpec = backend.getDefaultStyleSpec();
            if (defaultStyleSpec != null) {
                defaultStyle = SSStyle.find(defaultStyleSpec);
            }
	    // sheet properties
	    if (sheetNum >= 0) {
		SSSheet sheet = backend.getSheet(sheetNum);
                // Forces the sheet's content to be read while the backend is still open, since the
                // backend is closed at the end of this constructor.
                if (closeAfter) sheet.assureLoaded();
		sheets.add(sheet);
	    } else {
		for (int i = 0; i < backend.getNumberOfSheets(); i++) {
		    SSSheet sheet = backend.getSheet(i);
		    // A null sheetName keeps every sheet; a name matching none leaves the book with zero
		    // sheets instead of throwing.
		    if (sheetName == null || sheetName.equals(sheet.name())) {
                        if (closeAfter) sheet.assureLoaded();
			sheets.add(sheet);
		    }
		}
	    }
            // properties
            selectedSheetNum = backend.getSelectedSheetNum();
	    // close
	    if (closeAfter) {
		backend.close();
	    }
	} catch (InvalidFormatException e) {
	    // Callers catching only IOException will not see this, because the format error surfaces
	    // as an unchecked exception carrying just the message.
	    throw new IllegalArgumentException(e.getMessage());
	}
    }

    /**
     * Keeps every sheet and leaves the backend open; fname and fullFname stay null and
     * selectedSheetNum stays -1.
     */
    public SSBook(Element element) {
        backend = new SSBXml(element);
        backend.getNumberOfSheets();
        title = backend.getTitle();
        defaultStyleSpec = backend.getDefaultStyleSpec();
        if (defaultStyleSpec != null) {
            defaultStyle = SSStyle.find(defaultStyleSpec);
        }
        for (int i = 0; i < backend.getNumberOfSheets(); i++) {
            sheets.add(backend.getSheet(i));
        }
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(String s) {
	title = s;
    }

    public String getAuthor() {
	return author;
    }

    public void setAuthor(String s) {
	author = s;
    }

    public String getFileName() {
        return fname;
    }

    public String getFullFileName() {
        return fullFname;
    }

    public int numSheets() {
	return sheets.size();
    }

    public List<SSSheet> getSheets() {
        return sheets;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public SSSheet getSheet(int i) {
        return (i >= 0 && i < sheets.size()) ? sheets.get(i) : null;
    }

    /**
     * Case-sensitive match; the first sheet with that name wins and null means none.
     */
    public SSSheet getSheet(String name) {
        for (SSSheet sheet : sheets) {
            if (sheet.name().equals(name)) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * Not range-checked against the sheet list.
     */
    public void setSelectedSheetNum(int i) {
        selectedSheetNum = i;
    }

    public int getSelectedSheetNum() {
        return selectedSheetNum;
    }

    public void addSheet(SSSheet sheet) {
	sheets.add(sheet);
    }

    /**
     * Shifts later sheets up by one; an index outside 0..numSheets() throws from ArrayList.
     */
    public void addSheet(int idx, SSSheet sheet) {
        sheets.add(idx, sheet);
    }

    public void delSheet(int idx) {
        sheets.remove(idx);
    }

    /**
     * Passing null clears the shared style for every book, not just this one.
     */
    public void setDefaultStyle(String spec) {
        defaultStyleSpec = spec;
        if (spec != null) {
            defaultStyle = SSStyle.find(spec);
        } else {
            defaultStyle = null;
        }
    }

    public SSStyle getDefaultStyle() {
        return defaultStyle;
    }

    public boolean isEncrypted() {
        return needDecryption;
    }

    public boolean checkPassword(String pass) {
	if (backend == null) return true; // no encryption
	// With no backend there is nothing to decrypt, so any password passes.
	return backend.checkPassword(pass);
    }

    public boolean setPassword(String pass) {
        // A null password is accepted without consulting the backend, and the password is stored
        // only when accepted, so a rejected one leaves the old value.
        if (pass == null || backend == null || backend.setPassword(pass, false)) {
            passwordForDecryption = pass;
            return true;
        } else {
            return false;
        }
    }

    public String getPassword() {
        return passwordForDecryption;
    }

    // Dump to XML
    public Element toXML(Document doc, boolean asTree) {
	SSBXml ssbXml;
	// A book read from XML reuses its own backend; otherwise a fresh SSBXml wraps this book on
	// every call.
	if (backend instanceof SSBXml) {
	    ssbXml = (SSBXml) backend;
	} else {
	    ssbXml = new SSBXml(this);
	}
	return ssbXml.toXML(doc, asTree);
    }

    /**
     * Same choice of serializer, but builds a new Document and makes the book element its root.
     */
    public Document toXML(boolean asTree) {
	SSBXml ssbXml;
	if (backend instanceof SSBXml) {
	    ssbXml = (SSBXml) backend;
	} else {
	    ssbXml = new SSBXml(this);
	}
	Document doc = XML.newDocument();
	doc.appendChild(ssbXml.toXML(doc, asTree));
	return doc;
    }

    public Text dump() { // short description
	Text text = new Text();
	// Appends each sheet's dump in list order into one Text.
	for (SSSheet sheet : sheets) {
	    sheet.dump(text);
	}
	return text;
    }

    /**
     * Writes every sheet, with no column restriction and no encryption.
     */
    public void write(String filename) throws IOException {
        write(filename, null, -1, null, null);
    }

    public void write(String filename, String sheetName, int column) throws IOException {
        write(filename, sheetName, column, null, null);
    }

    public void write(String filename, String sheetName, int column,
                      String pass) throws IOException {
        write(filename, sheetName, column, pass, null);
    }

    public void write(String filename, String sheetName, int column,
                      String pass, GUI.ProgressUpdater progressUpdater)
        throws IOException {
        SSBackEnd be = null;
        // Output format comes only from the target name's extension, independent of the format the
        // book was read from.
        String ext = FilenameUtils.getExtension(filename);
        if (ext.equalsIgnoreCase("csv")) {
            be = new SSBCsv(this);
            // The CSV writer writes only the column in its "col" property.
            if (column >= 0) ((SSBCsv) be).properties.put("col", String.valueOf(column));
        } else if (ext.equalsIgnoreCase("xlsx")) {
            // The third argument asks for encryption whenever a password is given.
            be = new SSBExcel(this, progressUpdater, pass != null);
        } else if (ext.equalsIgnoreCase("html")) {
            be = new SSBHtml(this);
         } else if (ext.equalsIgnoreCase("xml")) {
            be = new SSBXml(this);
         } else if (ext.equalsIgnoreCase("docx")) {
            be = new SSBWord(this);
         } else if (ext.equalsIgnoreCase("txt")) {
            // Text output bypasses the backends, so the password, column and progress updater are
            // all ignored here.
            Text buf = dump();
            buf.writeFileNoError(new File(filename));
            return;
        } else {
            throw new IllegalArgumentException("Unsupported extention: " + ext);
        }
        // Called even when pass is null; the true flag marks this as setting a password for
        // writing, unlike setPassword's false.
        be.setPassword(pass, true);
        // The backend is closed even if the write throws.
        try {
            be.write(filename, sheetName);
        } finally {
            be.close();
        }
    }

    public void close() {
	// An empty book has no backend, so this is then a no-op.
	if (backend != null) {
	    backend.close();
	}
    }

    /**
     * Never returns: it always exits the JVM, which lets callers skip reading a missing option
     * value.
     */
    private static void usage(String msg, int exitCode) {
        if (msg != null) System.err.println("Error: "+msg);
        System.err.println("Usage: java SSBook OPTIONs? SRC DST?");
        System.err.println("  Convert SRC to DST.  SRC and DST can be the following files:");
        System.err.println("    o Excel file (extension is \"xlsx\")");
        System.err.println("         FILENAME(,SHEETNUM|,SHEETNAME(,CELLS])?)?");
        System.err.println("    o CSV file (extension is \"csv\")");
        System.err.println("    o HTML file (extension is \"html\")");
        System.err.println("    o plain Text file (extension is \"txt\")");
        System.err.println("  OPTIONs are:");
        System.err.println("    --encrypt ENCRYPTION-PASSWORD");
        System.err.println("    --decrypt DECRYPTION-PASSWORD");
        System.err.println("    --flags FLAG1,FLAG2,...");
        System.err.println("    --eol unix, dos, or mac,...");
        System.err.println("    --help print this message");
        System.exit(exitCode);
    }

    public static void main(String[] args) throws IOException {
        int idx = 0, nargs = args.length;
        String defaultStyle = null;
        boolean listOnly = false;
        String inFile = null, outFile = null;
        String encryptionPassword = null;
        String decryptionPassword = null;
        boolean plainCell = false;
        boolean sanitize = false;
        Properties props = null;
        int sheetNum = -1;
        String sheetName = null;
        List<String> cellSpecs = new ArrayList<>();
        List<String> colSpecs = new ArrayList<>();
        List<String> rowSpecs = new ArrayList<>();

        for (; idx < nargs; ) {
            // Each argument is echoed to stderr with its 1-based position before it is handled.
            System.err.printf("args[%d/%d]=%s\n", idx+1, nargs, args[idx]);
            switch (args[idx]) {
            case "--decrypt":
                // usage exits here, so the following read never runs without a value.
                if (idx + 1 >= nargs) usage("Too few arguments", 1);
                decryptionPassword = args[idx+1]; idx += 2;
                break;
            case "--encrypt":
                if (idx + 1 >= nargs) usage("Too few arguments", 1);
                encryptionPassword = args[idx+1]; idx += 2; 
                break;
            case "--style":
                if (idx + 1 >= nargs) usage("Too few arguments", 1);
                defaultStyle = args[idx+1]; idx += 2; 
                break;
            case "--flags":
                if (idx + 1 >= nargs) usage("Too few arguments", 1);
                props = new Properties();
                // Each comma-separated name becomes a flag set to "true"; a repeated --flags
                // replaces the earlier set.
                for (String prop : args[idx+1].split(",")) {
                    props.setProperty(prop, "true");
                }
                idx += 2;
                break;
            case "--list":
                listOnly = true; idx += 1; break;
            case "--plain":
                // A static switch on SSBXml, so it affects every SSBXml created afterwards.
                SSBXml.plain = true;
                idx++; break;
            case "--sanitize":
                sanitize = true;
                idx++; break;
            case "-h": case "--help":
                usage(null, 0);
                break;
            default:
                // Any other dash-prefixed argument is rejected; the first positional is SRC, the
                // second DST, and a third is an error.
                if (args[idx].length() > 0 && args[idx].charAt(0) == '-') {
                    usage("unknown arg: "+args[idx], 1);
                }
                if (inFile == null) inFile = args[idx++];
                else if (outFile == null) outFile = args[idx++];
                else usage("Too many arguments: "+args[idx], 1);
                break;
            }
        }
        // Without SRC, usage is printed and the exit code is 1.
        if (inFile == null) usage(null, 1);
        // parse INFILE
        Text buf = new Text(new String[] { inFile });
        // INFILE is FILENAME(,SHEETNUM(,CELLS)?)?, where
        // CELLs is a comma-separated list ^((([A-Z]+[0-9]+)|([A-Z]+)|([0-9]+))$)+
        // Example: foo.xlsx,2,A2,B3,CA326
        if (buf.lookingAt("([^,]+),([^,]+)(,(.*))?")) {
            // Needs at least one comma after the file name; a bare name skips this block, so
            // sheetNum stays -1, sheetName null, and every sheet is loaded.
            inFile = buf.matchString(1);
            String sheetSpec = buf.matchString(2);
            // An all-digit spec is passed as sheetNum; anything else selects sheets by exact name.
            if (sheetSpec.matches("[0-9]+")) {
                sheetNum = Integer.valueOf(sheetSpec);
            } else {
                sheetName = sheetSpec;
            }
            // Moves to the start of the optional ",CELLS" tail so the loop below matches one
            // comma-prefixed item at a time.
            buf.gotoChar(buf.matchBeginning(3));
            // CELLs is a comma-separated list of cell, row, and col
            while (buf.lookingAt(",(([A-Z]+[0-9]+)|([A-Z]+)|([0-9]+))")) {
                String matched = buf.matchString(1);
                buf.forwardChar(1); // skip the first comma
                // Exactly one alternative group takes part; the cell pattern is tried first, so
                // ",B3" is a cell, ",B" a column and ",3" a row.
                if (buf.matchBeginning(2) > 0) {
                    cellSpecs.add(matched);
                } else if (buf.matchBeginning(3) > 0) {
                    colSpecs.add(matched);
                } else if (buf.matchBeginning(4) > 0) {
                    rowSpecs.add(matched);
                } else {
                    break;
                }
                buf.gotoChar(buf.matchEnd(0));
            }
        }
        // read file(s)
        SSBook book = null;
        try {
            // Without a decryption password all sheets are loaded and the file is released before
            // any processing; with one, sheets load after the password is set below.
            book = new SSBook(new File(inFile), sheetNum, sheetName,
			      decryptionPassword == null, false);
        } catch (IOException ex) {
            // Only IOException is caught; an unknown extension raises IllegalArgumentException,
            // which ends main with a stack trace.
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        // --list : print sheet names
        if (listOnly) {
            // Lists only the sheets kept after sheet selection, numbered from 0, and exits before
            // DST is ever required.
            for (int i = 0; i < book.numSheets(); i++) {
                System.out.printf("%2d: %s\n", i, book.getSheet(i).name());
            }
            System.exit(0);
        }
        // --flag
        if (props != null) {
            // Flags are copied after loading, so they cannot affect how SRC was read.
            for (Map.Entry<Object,Object> e : props.entrySet()) {
                book.properties.put(e.getKey().toString(), e.getValue().toString());
            }
        }
        // decode if necessary
        if (book.isEncrypted()) {
            // Only xlsx and xlsm input can reach this branch; with a password the backend was left
            // open, so it can still decrypt.
            if (decryptionPassword == null) {
                System.err.println("Need password for "+inFile);
                System.exit(1);
            } else if (!book.setPassword(decryptionPassword)) {
                System.err.println("Password is incorrect for "+inFile);
                System.exit(1);
            }
        }
        // CELLS in INFILE.xlsx,NUM,CELLS
        if (cellSpecs.size() > 0) {
            for (String spec : cellSpecs) {
                buf = new Text(new String[] { spec });
                buf.lookingAt("([A-Z]+)([0-9]+)");
                int col = SSSheet.decodeColName(buf.matchString(1));
                // Cell rows are 1-based: "B3" reads row index 2 in the column decoded from "B".
                int row = Integer.valueOf(buf.matchString(2)) - 1;
                Text val = book.getSheet(0).getValue(row, col);
                if (val == null) {
                    System.out.println(spec + "=");
                } else {
                    // escape the first newline in the value
                    if (val.searchForward("\n")) {
                        // searchForward leaves point just after the newline; stepping back one
                        // character puts point on it so the replacement starts there.
                        val.forwardChar(-1);
                        val.replaceString("\n", "\\n");
                    }
                    System.out.printf("%s=%s\n", spec, val);
                }
            }
            System.exit(0);
        }
        // OUTFILE must be provided
        if (outFile == null) usage(null, 1);
        // ROWS we want Only
        if (rowSpecs.size() > 0) {
            int numRows = rowSpecs.size();
            int[] rows = new int[numRows];
            for (int i = 0; i < numRows; i++) {
                // Row specs are used as given, without the -1 applied to cell rows.
                rows[i] = Integer.valueOf(rowSpecs.get(i));
            }
            // Sorting lets the gaps be deleted in one descending pass, so each deletion leaves the
            // indices above it as they were; a duplicate row deletes nothing.
            Arrays.sort(rows);
            // Only sheet 0 is trimmed, even when several sheets were loaded.
            SSSheet sheet = book.getSheet(0);
            int nextRow = sheet.numRows();
            // Keeping rows 2 and 5 deletes from 6 to the last row, then calls delRows(3,4), then
            // delRows(0,1).
            for (int i = numRows - 1; i >= 0; i--) {
                if (rows[i] + 1 < nextRow)
                    sheet.delRows(rows[i] + 1, nextRow - 1);
                nextRow = rows[i];
            }
            // nextRow now holds the smallest kept row, so everything above it is removed last.
            if (nextRow > 0)
                sheet.delRows(0, nextRow - 1);
        }
        // COLs we want Only
        if (colSpecs.size() > 0) {
            int numCols = colSpecs.size();
            int[] cols = new int[numCols];
            for (int i = 0; i < numCols; i++) {
                // column specs are letters such as "B"
                cols[i] = SSSheet.decodeColName(colSpecs.get(i));
            }
            Arrays.sort(cols);
            // As with rows, only sheet 0 is trimmed, from the right.
            SSSheet sheet = book.getSheet(0);
            // Same descending pass as for rows: delete the gap to the right of each kept column,
            // then everything left of the lowest one.
            int nextCol = sheet.numCols();
            for (int i = numCols - 1; i >= 0; i--) {
                if (cols[i] + 1 < nextCol)
                    sheet.delCols(cols[i] + 1, nextCol - 1);
                nextCol = cols[i];
            }
            if (nextCol > 0)
                sheet.delCols(0, nextCol - 1);
        }
        // --sanitize
        if (sanitize) {
            // Runs after trimming, over every sheet in the book, not just sheet 0.
            for (int s = 0; s < book.numSheets(); s++) {
                SSSheet sheet = book.getSheet(s);
                sheet.shrink(false);
            }
        }
        // print
        System.err.print("Writing "+outFile+"... ");
        try {
            // Applied just before writing, so it overrides any style spec read from SRC.
            if (defaultStyle != null) {
                book.setDefaultStyle(defaultStyle);
            }
            if (plainCell) {
                book.properties.put("plain", "true");
            }
            // All sheets are written with no column limit; the encryption password goes to every
            // format, though txt output ignores it.
            book.write(outFile, null, -1, encryptionPassword);
        } catch (IOException e) { 
            // Any write failure exits with code 1, so "done" is printed only after a successful
            // write.
            System.err.println("Write error"); 
            e.printStackTrace();
            System.exit(1);
        }
        System.err.println("done");
    }
}
