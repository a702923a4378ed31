/*
 * Renders a book's sheets as one HTML page of tables. The book constructor turns each sheet into a
 * Table of TR rows of TD cells, and converts cell styles into CSS rule sets. Those rule sets are
 * shared through a static cache and registered in cssMap under generated class selectors. write
 * then inserts a style block built from cssMap into the head of the page skeleton held in buf,
 * inserts each table into the body, and saves the text to a file.
 */
package cps.ss;

import cps.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;

public class SSBHtml implements SSBackEnd
{
    
    /**
     * Holds one CSS rule set as property-to-value pairs; ID gives each instance a distinct number
     * from a shared counter, and that number builds its class selector.
     */
    private static class CSS extends HashMap<String,String>
    {
        private static int nextID = 0;
        /**
         * Cache keyed by the style's string form and shared by all instances, so styles that print
         * alike map to the same CSS object and therefore the same class name.
         */
        private static HashMap<String,CSS> styleVsCSS = new HashMap<>();
        
        public static CSS fromStyle(SSStyle style)
        {
            String spec = style.toString();
            CSS css = styleVsCSS.get(spec);
            if( css != null ) return css;
            css = new CSS();
            
            if( style.valign == SSStyle.VERTICAL_TOP ) 
                css.put("vertical-align", "text-top");
            else if( style.valign == SSStyle.VERTICAL_CENTER ) 
                css.put("vertical-align", "middle");
            else if( style.valign == SSStyle.VERTICAL_BOTTOM ) 
                css.put("vertical-align", "text-bottom");
            
            if( style.halign == SSStyle.ALIGN_LEFT ) 
                css.put("text-align", "left");
            else if( style.halign == SSStyle.ALIGN_CENTER ) 
                css.put("text-align", "center");
            else if( style.halign == SSStyle.ALIGN_RIGHT ) 
                css.put("text-align", "right");
            
            // A 90-degree rotation adds a half turn to the vertical text, while 270 uses plain
            // vertical writing; any other angle adds no rotation rules.
            if( style.rotated == 90 || style.rotated == 270 ) {
                if( style.rotated == 90 )
                    css.put("transform", "rotate(180deg)");
                css.put("writing-mode", "vertical-lr");
            }
            
            if( style.fontsize > 0 ) 
                css.put("font-size",String.format("%dpt",style.fontsize));
            
            // Widths are read in top, left, bottom, right order; a negative width leaves that side
            // unset, while zero still emits a 0px border.
            if( style.border != null ) {
                short[] border = style.border;
                if( border[0] >= 0 )
                    css.put("border-top", String.format("%dpx solid",border[0]));
                if( border[1] >= 0 )
                    css.put("border-left", String.format("%dpx solid",border[1]));
                if( border[2] >= 0 )
                    css.put("border-bottom", String.format("%dpx solid",border[2]));
                if( border[3] >= 0 )
                    css.put("border-right", String.format("%dpx solid",border[3]));
            }
            
            // Each channel prints as two upper-case hex digits, e.g. {16, 32, 48} becomes #102030.
            if( style.bg != null )
                css.put("background-color", 
                        String.format("#%02X%02X%02X",style.bg[0],style.bg[1],style.bg[2]));
            
            styleVsCSS.put(spec, css);
            return css;
        }
        
        private int ID;
        private CSS() { ID = nextID++; }
        private int getID() { return ID; }
        /**
         * Appends the declarations in map order inside braces; the caller has already written the
         * selector.
         */
        private void print( Text buf ) {
            buf.insert("{");
            for( Map.Entry<String,String> e : entrySet() ) {
                buf.insert(e.getKey(),":",e.getValue(),";");
            }
            buf.insert("}\n");
        }
    }
    
    /**
     * Selector to rule set, written into the head by write. Keys are *, td, tr, or a dot plus a
     * class name, so registering the same class twice keeps one entry.
     */
    HashMap<String,CSS> cssMap = new HashMap<>();
    
    /**
     * Page skeleton; write inserts at the head and body marker lines, so the closing tags stay
     * after the inserted content.
     */
    private Text buf = new Text(
        "<!DOCTYPE HTML>\n",
        "<html>\n",
        "<head>\n",
        "<meta http-equiv=\"Content-type\" content=\"text/html\"; charset=\"UTF-8\">\n",
        "</head>\n",
        "<body>\n",
        "</body>\n",
        "</html>\n"
    );
    
    /**
     * Replaces the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. All other characters pass through unchanged.
     */
    private static String escapeHtml( String s ) {
        StringBuilder sb = new StringBuilder(s.length());
        for( int i=0; i<s.length(); ++i ) {
            char c = s.charAt(i);
            switch( c ) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Attribute values are written as given between double quotes; a null map gives a bare tag.
     */
    private void writeTag( String name, Map<String,String> attributes ) {
        buf.insert("<",name);
        if( attributes != null ) {
            for( Map.Entry<String,String> e : attributes.entrySet() ) {
                buf.insert(" ",e.getKey(),"=\"",e.getValue(),"\"");
            }            
        }
        buf.insert(">");
    }
    
    /**
     * One table cell. text stays non-null unless disable is called, and only such cells are
     * written; attributes is created only when a width, class or span is needed.
     */
    private class TD {
        HashMap<String,String> attributes;
        Text text;
        TD(SSCell cell) { this(cell,0); }
        /**
         * A positive width becomes an inline width in em; the value 0, used for every row after
         * the first, adds none.
         */
        TD(SSCell cell,int width) {
            if( width > 0 ) {
                attributes = new HashMap<>();
                attributes.put("style",String.format("width:%dem",width));
            }
            if( cell != null ) {
                Text value = cell.getValue();
                if( value != null )
                    text = new Text(escapeHtml(value.toString()));
                SSStyle style = cell.getStyle();
                if( style != null ) {
                    setStyle(style);
                }
            }
            if( text == null )
                text = new Text();
        }
        /**
         * The class is c plus the CSS ID in hex, e.g. ID 26 gives c1A. A later call replaces the
         * earlier class, so a merged range's style replaces the corner cell's own.
         */
        void setStyle( SSStyle style ) {
            CSS css = CSS.fromStyle(style);
            String cls = String.format("c%X",css.getID());
            cssMap.put("."+cls,css);
            if( attributes == null ) attributes = new HashMap<>();
            attributes.put("class",cls);
        }
        void setSpan( int rows, int cols ) {
            if( attributes == null ) attributes = new HashMap<>();
            if( cols > 1 ) attributes.put("colspan",String.valueOf(cols));
            if( rows > 1 ) attributes.put("rowspan",String.valueOf(rows));
        }
        /**
         * Marks a cell covered by a merged range so that write emits nothing for it.
         */
        void disable() {
            text = null;
        }
        void write() {
            if( text != null ) {
                writeTag("td",this.attributes);
                buf.insert(text);
                buf.insert("</td>");
            }
        }
    }
    private class TR {
        ArrayList<TD> cols = new ArrayList<>();
        void write() {
            buf.insert("<tr>");
            // A row with no cells still gets one empty td.
            if( cols.size() == 0 )
                new TD(null).write();
            else for( TD td : cols ) { td.write(); }
            buf.insert("</tr>\n");
        }
    }
    private class Table {
        String caption;
        HashMap<String,String> attributes = new HashMap<>();
        ArrayList<TR> rows = new ArrayList<>();
        int[] colWidth;
        /**
         * Builds a full numRows by numCols grid, absent cells included, so each merged range can
         * index its cells directly; only the first row carries column widths.
         */
        Table(SSSheet sheet) {
            caption = sheet.name();
            // Collapsing lets adjacent cell borders share one line.
            attributes.put("style","border-collapse: collapse");
            int nCols = sheet.numCols();
            colWidth = new int[nCols];
            for( int col=0; col<nCols; ++col)
                colWidth[col] = sheet.getColWidth(col);
            TR tr = new TR();
            rows.add(tr);
            for( int col=0; col<sheet.numCols(); ++col ) {
                tr.cols.add(new TD(sheet.getCell(0, col),colWidth[col]));
            }
            for( int row=1; row<sheet.numRows(); ++row ) {
                tr = new TR();
                rows.add(tr);
                for( int col=0; col<sheet.numCols(); ++col ) {
                    tr.cols.add(new TD(sheet.getCell(row, col)));
                }
            }
            // For each merged range, the top-left cell gets row and column spans plus a style
            // built from the top-left and bottom-right cells, and every other cell in the range is
            // disabled. E.g. rows 1 to 2 and cols 0 to 2 give rowspan 2 and colspan 3, then
            // disable cols 1 to 2 of row 1 and cols 0 to 2 of row 2. A range outside the grid
            // makes the list lookups throw.
            for( CellRangeAddress range : sheet.mergedRanges ) {
                int row,col;
                int firstRow = range.getFirstRow();
                int firstCol = range.getFirstColumn();
                TD td = rows.get(firstRow).cols.get(firstCol);
                // A corner cell that is absent or has no style adds no border.
                SSCell firstCell = sheet.getCell(firstRow, firstCol);
                SSStyle firstStyle = firstCell == null ? null : firstCell.getStyle();
                
                int lastRow = range.getLastRow();
                int lastCol = range.getLastColumn();
                SSCell lastCell = sheet.getCell(lastRow, lastCol);
                SSStyle lastStyle = lastCell == null ? null : lastCell.getStyle();

                // Whichever corner style exists is used; borders are merged only when both exist.
                SSStyle merged = firstStyle == null ? lastStyle
                    : lastStyle == null ? firstStyle : firstStyle.mergeBorder(lastStyle);
                
                td.setSpan(lastRow-firstRow+1, lastCol-firstCol+1);
                if( merged != null ) td.setStyle(merged);
                
                tr = rows.get(firstRow);
                for( col=firstCol+1; col<=lastCol; ++col ) {
                    tr.cols.get(col).disable();
                }
                for( row=firstRow+1; row<=lastRow; ++row ) {
                    tr = rows.get(row);
                    for( col=firstCol; col<=lastCol; ++col )
                        tr.cols.get(col).disable();
                }
            }
        }
        void write() {
            writeTag("table",attributes);
            buf.insert("\n");
            buf.insert("<caption>",caption == null ? null : escapeHtml(caption),"</caption>\n");
            for( TR tr : rows ) tr.write();
            buf.insert("</table>\n");
        }
    }
    private ArrayList<Table> tables = new ArrayList<>();

    @Override
    public void loadSheet(int i, SSSheet sheet) {
    }

    private String title;
    @Override
    public String getTitle() {
        return title;
    }
    @Override
    public void setTitle( String title ) {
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
    public SSSheet getSheet(int i) {
        throw new InternalError("Not yet implemented");
    }
    
    @Override
    public int getNumberOfSheets() {
        // Counts the tables built from the book's sheets; removeSheetAt drops one so that it is
        // not written.
        return tables.size();
    }

    @Override
    public void removeSheetAt(int idx) {
        tables.remove(idx);
    }

    @Override
    public int getSelectedSheetNum() {
        return 0;
    }

    SSBHtml() {}
    SSBHtml( String filename ) throws IOException {
        throw new InternalError("Not yet implemented");
    }
    /**
     * The default style becomes the universal rule; with a positive font size, td width and tr
     * height are both set to that size in points.
     */
    SSBHtml(SSBook book) {
        SSStyle defStyle = book.getDefaultStyle();
        cssMap.put("*", CSS.fromStyle(defStyle));
        if( defStyle.fontsize > 0 ) {
            CSS tdCSS = new CSS();
            String pt = String.format("%dpt",defStyle.fontsize);
            tdCSS.put("width", pt);
            cssMap.put("td", tdCSS);
            CSS trCSS = new CSS();
            trCSS.put("height", pt);
            cssMap.put("tr", trCSS);
        }
        tables = new ArrayList<>();
        for( SSSheet sheet : book.getSheets() )
            tables.add(new Table(sheet));
    }
    
    @Override
    public void write(String filename,String sheetName) throws IOException
    {
        // Rules go inside a commented-out block in the head; an empty map writes no style element.
        if( cssMap.size() > 0 ) {
            buf.searchForward("<head>\n");
            buf.insert("<style type=\"text/css\">\n<!--\n");
            for( Map.Entry<String,CSS> e : cssMap.entrySet() ) {
                buf.insert(e.getKey()," ");
                CSS css = e.getValue();
                css.print(buf);
            }
            buf.insert("-->\n</style>\n");
        }
        // Tables go into the body in sheet order, and then the whole page is saved.
        buf.searchForward("<body>\n");
        for(Table table : tables )
            table.write();
        buf.writeFile(new File(filename));
    }

    @Override
    public void close() {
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
