/*
 * Turns the first sheet of a book into a Word document based on a template read from the class
 * path. The constructor records the template's paragraph styles in order and empties its body. It
 * then scans column 0 for header rows to pick a title and subtitle. The remaining rows are written
 * cell by cell as heading, body and comment paragraphs parsed by Item. The whole document is built
 * in the constructor; write only saves it and close releases it.
 */
package cps.ss;

import cps.util.Text;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class SSBWord implements SSBackEnd
{
    private XWPFDocument document;
    
    
    /**
     * Splits one cell's text into an optional title, body lines, and comment lines that follow an
     * "##end##" line. The constructor consumes the Text it is given, so callers hand it a copy of
     * the cell's value.
     */
    private class Item
    {
        /**
         * Set when the text starts with a label, either a token followed by spaces or a cell
         * holding only digits and dots; the label itself is dropped.
         */
        boolean labeled;
        String title;
        List<String> bodies;
        List<String> comments;
        private Item( Text text ) {
            if( text.lookingAt("[^ \n]+ +") ) { // label followed by title
                labeled = true;
                text.deleteRegion(0, text.matchEnd(0));
                // The title is the rest of the first line after the label; an empty rest leaves
                // title null.
                if( !text.eolp() ) {
                    title = text.substring(0, text.lineEndPosition());
                    text.deleteRegion(0, text.lineEndPosition());
                }
                if( !text.eobp() )
                    text.deleteRegion(0,1);
            }
            else if( text.lookingAt("[0-9.]+$") ) { // index only
                labeled = true;
                text.deleteRegion(0, text.matchEnd(0));
                if( !text.eobp() )
                    text.deleteRegion(0,1);
            }
            // Each pass removes one line from the front, so the end marker counts only at the
            // start of a line. Lines before it become bodies and every line after it becomes a
            // comment, e.g. "Q1 Sum\nline a\n##end##\nnote" gives title Sum, body line a and
            // comment note.
            while( !text.isEmpty() ) {
                if( text.lookingAt("##end##") ) {
                    text.forwardLine(1);
                    text.deleteRegion(0, text.point());
                    if( !text.isEmpty() ) {
                        comments = new ArrayList<>();
                        while( !text.isEmpty() ) {
                            int eol = text.lineEndPosition();
                            comments.add( text.substring(0,eol) );
                            text.deleteRegion(0,eol);
                            if( !text.eobp() )
                                text.deleteRegion(0,1);
                        }
                    }
                }
                else {
                    if( bodies == null ) bodies = new ArrayList<>();
                    int eol = text.lineEndPosition();
                    bodies.add( text.substring(0,eol) );
                    text.deleteRegion(0,eol);
                    if( !text.eobp() )
                        text.deleteRegion(0,1);
                }
            }
        }
    }
    
    /**
     * Template paragraph styles in order: index 0 styles the title, 1 the subtitle, and 2 onward
     * the headings for column 0 onward. The template needs at least one paragraph, and two when a
     * subtitle is found.
     */
    private List<String> styleIDs = new ArrayList<>();
    private String title;
    private String subtitle;

    @Override
    public String getTitle() {
        return title;
    }
 
    public SSBWord(SSBook book) throws IOException {
        InputStream is = ClassLoader.getSystemResourceAsStream("cps/ss/resources/template.docx");
        document = new XWPFDocument(is);
        
        // Ends as the style of the template's last paragraph, which is used for every body and
        // comment line.
        String bodyStyleID=null;
        
        for( XWPFParagraph p : document.getParagraphs() ) {
            bodyStyleID = p.getStyleID();
            styleIDs.add(bodyStyleID);
        }

        // Removing from the end keeps the remaining indices valid.
        for( int i=document.getBodyElements().size()-1; i>=0; --i )
            document.removeBodyElement(i);
        
        SSSheet sheet = book.getSheet(0);

        Text val;
        Item item;

        int row;
        for( row=0; row<sheet.numRows(); ++row ) {
            SSCell cell = sheet.getCell(row,0);
            SSStyle style = null;
            val = null;
            if( cell != null ) {
                style = cell.getStyle();
                val = cell.getValue();
            }
            // An empty first cell leaves the row among the header rows.
            if( val == null )
                continue;
            // header rows are indented or centered/right-aligned
            if( val.charAfter(0) != ' ' &&
                    (style == null || (style.getHalign() != SSStyle.ALIGN_CENTER
                                    && style.getHalign() != SSStyle.ALIGN_RIGHT))) 
                break;
            // Item consumes its argument, hence the clone. A label's title replaces any title
            // found before, while body lines fill title and then subtitle.
            item = new Item(val.clone());
            if( item.title != null )
                title = item.title;
            if( item.bodies != null ) {
                for( String str : item.bodies ) {
                    if( title == null )
                        title = str;
                    else if( subtitle == null )
                        subtitle = str;
                    else
                        break;
                }
            }
        }
        
        if( title == null )
            title = sheet.name();
        
        XWPFParagraph paragraph;
        XWPFRun run;
        paragraph = document.createParagraph();
        paragraph.setStyle(styleIDs.get(0));
        run = paragraph.createRun();
        run.setText(title);

        if( subtitle != null ) {
            paragraph = document.createParagraph();
            paragraph.setStyle(styleIDs.get(1));
            run = paragraph.createRun();
            run.setText(subtitle);
        }
        
        // Any value in column 1 or beyond sets needSpace. The next value in column 0 or 1 is then
        // preceded by an empty paragraph, and only column 0 clears the flag. E.g. values at (5,0),
        // (5,2) and (6,1) put one blank paragraph before (6,1).
        boolean needSpace = false;
        // Continues from the row that ended the header scan, and runs no passes if every row was a
        // header.
        for( ; row<sheet.numRows(); ++row ) {
            for( int col=0; col<sheet.numCols(); ++col ) {
                val = sheet.getValue(row,col);
                if( val != null ) {
                    if( col <= 1 && needSpace ) {
                        paragraph = document.createParagraph();
                        if( col == 0 ) needSpace = false;
                    }
                    if( col >= 1 ) needSpace = true;
                    item = new Item(val.clone());
                    if( item.title != null || item.bodies != null ) {
                        paragraph = document.createParagraph();
                        // Columns beyond the template's heading styles get no explicit style.
                        if( col+2 < styleIDs.size() )
                            paragraph.setStyle(styleIDs.get(col+2));
                        if( item.title != null ) {
                            run = paragraph.createRun();
                            run.setText(item.title);
                        }
                        if( item.bodies != null ) {
                            for( String s : item.bodies ) {
                                paragraph = document.createParagraph();
                                paragraph.setStyle(bodyStyleID);
                                run = paragraph.createRun();
                                run.setText(s);
                            }
                        }
                    }
                    // Comments follow a fixed label paragraph, each on its own body-styled
                    // paragraph.
                    if( item.comments != null ) {
                        paragraph = document.createParagraph();
                        run = paragraph.createRun();
                        run.setText("（解説）");
                        for( String s : item.comments ) {
                            paragraph = document.createParagraph();
                            paragraph.setStyle(bodyStyleID);
                            run = paragraph.createRun();
                            run.setText(s);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void write(String filename,String sheetName) throws IOException {
        FileOutputStream fout = new FileOutputStream(filename);
        // The stream is closed even when writing fails.
        try {
            document.write(fout);
        } finally {
            fout.close();
        }
    }

    @Override
    public void close() {
        // A failure to close is printed, not thrown.
        try {
            document.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    @Override
    public String getDefaultStyleSpec() {
        return null;
    }
    @Override
    public void setDefaultStyleSpec( String spec )
    {
    }

    @Override
    public int getNumberOfSheets() {
        return 1;
    }

    @Override
    public SSSheet getSheet(int i) {
        return null;
    }

    @Override
    public void loadSheet(int i, SSSheet sheet) {
    }

    @Override
    public void removeSheetAt(int i) {
    }

    @Override
    public int getSelectedSheetNum() {
        return 0;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
    @Override
    public boolean setPassword( String password, boolean forEncryption ) {
        return true;
    }
    @Override
    public boolean checkPassword( String password ) {
        return true;
    }

    @Override
    public Map<String, String> listProperties() {
        return new HashMap<>();
    }
}
