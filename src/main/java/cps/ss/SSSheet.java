/*
 * Holds one worksheet in memory as a sparse grid: a list of rows, each a list of cells, where a
 * null row or null cell means nothing is stored there. Alongside the grid it keeps merged ranges,
 * cell comments, text boxes, column widths and styles, row heights, print settings and an optional
 * freeze pane. A sheet built with a back end stays empty until assureLoaded runs, which the cell,
 * row, merge and delete methods call first; it hands the sheet to the back end once and then drops
 * it. Cells enter through putCell, or through getCell with create set, and both grow the grid and
 * raise nCols. Iterator walks the grid treating each merged range as a single cell, and static
 * helpers clean sheet names and convert column letters to indexes.
 */
package cps.ss;

import cps.util.Text;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;

public
class SSSheet implements Cloneable
{
	/**
	 * Six page margins in constructor order top, bottom, left, right, header, footer, with three
	 * shared presets.
	 */
	public static class SSMargin
	{
		public static SSMargin Wide = new SSMargin( 1.0,1.0, 1.0,1.0, 0.5,0.5 );
		public static SSMargin Standard = new SSMargin( 0.75,0.75, 0.7,0.7, 0.3,0.3 );
		public static SSMargin Narrow = new SSMargin( 0.75,0.75, 0.25,0.25, 0.3,0.3 );

		double top;
		double bottom;
		double left;
		double right;
		double header;
		double footer;

		SSMargin( double top, double bottom, double left, double right,
					double header, double footer  )
		{
			this.top = top; this.bottom = bottom;
			this.left = left; this.right = right;
			this.header = header; this.footer = footer;
		}
	};

	/**
	 * Walks the sheet row by row and column by column, stepping over a merged range in one move.
	 * nRows and nCols are taken once at construction and only feed isLastRow and isLastCol; the
	 * forward methods check the live sheet size instead.
	 */
	public static class Iterator
	{
		public SSSheet sheet;
		public int nRows;
		public int nCols;

		public int row;
		public int col;
		public CellRangeAddress range;

		public Iterator( SSSheet sheet )
		{
			this.sheet = sheet;
			this.nRows = sheet.numRows();
			this.nCols = sheet.numCols();

			// row and col start at 0, so the first position is the top-left cell and its merged
			// range, if any.
			range = sheet.getMergedRange(0,0);
		}

		public SSCell getCell()
		{
			return sheet.getCell(row,col);
		}

		public Text getValue()
		{
			return sheet.getValue(row,col);
		}

		public String getComment()
		{
			return sheet.getComment(row,col);
		}

		public boolean isLastCol() 
		{
			return ( col+1 >= nCols);
		}

		public boolean isLastRow() 
		{
			return ( row+1 >= nRows);
		}

		public void gotoCell( int row, int col )
		{
			this.row = row;
			this.col = col;

			range = sheet.getMergedRange(row,col);
		}

		public boolean forwardCol()
		{
			// The jump happens only at the range's first column: at col 2 in a range covering
			// columns 2-4, col becomes 5. A position inside a range but past its first column,
			// reached through gotoCell, just moves one column.
			if ( range != null && range.getFirstColumn() == col )
				col = range.getLastColumn() + 1;
			else
				col ++;

			// On false, col is left at numCols and range still describes the previous position, so
			// the iterator must be repositioned before further use.
			if ( col >= sheet.numCols() )
				return false;
			else
			{
				range = sheet.getMergedRange(row,col);
				return true;
			}
		}

		public boolean forwardRow()
		{
			return forwardRow( this.col );
		}

		/**
		 * Moves down and restarts at the given column, usually 0 for the next line of a scan. The
		 * merged range checked is the one at the old position, so from row 3 in a range covering
		 * rows 3-5 the next row is 6.
		 */
		public boolean forwardRow(int col)
		{
			if ( range != null && range.getFirstRow() == row )
				row = range.getLastRow() + 1;
			else
				row ++;

			if ( row >= sheet.numRows() )
				return false;
			else
			{
				this.col = col;
				range = sheet.getMergedRange(row,col);
				return true;
			}
		}

		public boolean hasCell() 
		{
			return ( sheet.getCell(row, col) != null );
		}
	};

	/**
	 * leftmostColumn and topRow hold -1 when the two-argument setFreezePane made the pane.
	 */
	public class FreezePane 
	{
		int colSplit;
		int rowSplit;
		int leftmostColumn;
		int topRow;
	}

	/**
	 * One more than the number of newline characters: "a\nb" gives 2 and "" gives 1. The loop
	 * increment moves idx past each newline found, so the next indexOf starts after it.
	 */
	private static int countLines( String str )
	{
		int count = 1;
		for ( int idx=0; ; idx++ )
		{
			if ( (idx = str.indexOf('\n',idx)) >= 0 )
				count ++ ;
			else
				break;
		}
		return count;
	}

	/**
	 * A box of text anchored at row and col, spanning rows by cols cells, with dx and dy as extra
	 * offsets.
	 */
	public static class SSTextBox implements Cloneable
	{
		String str;		// contents
		int row;
		int col;
		int rows;
		int cols;
		int dx;
		int dy;

		public SSTextBox( String str, int row, int col )
		{
			// Height defaults to the line count of the text, width to 10 columns, offsets to 5.
			this( str, row, col, SSSheet.countLines(str), 10, 5, 5 );
		}

		public SSTextBox( String str, int row, int col, int rows, int cols, 
								int dx, int dy )
		{
			this.str = str;
			this.row = row;
			this.col = col;
			this.rows = rows;
			this.cols = cols;
			this.dx = dx;
			this.dy = dy;
		}

		@Override
		public SSTextBox clone()
		{
			SSTextBox copy = null;

			try
			{
				// The copy shares the String, which is immutable, so the copy is independent for
				// all its fields.
				copy = (SSTextBox)super.clone();
			}
			catch ( CloneNotSupportedException ex ) 
			{ 
				ex.printStackTrace();
			}
			
			return copy;
		}
	};

	/**
	 * The row and col declared here hide those of SSTextBox: they hold the commented cell, while
	 * the box fields hold where the text is drawn. Code holding an SSComment reference, as
	 * putComment and getComment do, sees the cell position, and getTextBox, going through
	 * SSTextBox, sees the box position.
	 */
	public static class SSComment extends SSTextBox implements Cloneable
	{
		int row;
		int col;

		public SSComment( String str, int row, int col )
		{
			// The box is drawn one column to the right of the commented cell.
			super( str, row, col+1 );
			this.row = row;
			this.col = col;
		}

		public SSComment(int row, int col, String str, int x, int y, int w, int h, int dx, int dy)
		{
			// x and y become the box row and column, w and h its row and column spans.
			super( str, x, y, w, h, dx, dy );
			this.row = row;
			this.col = col;
		}

		@Override
		public SSComment clone()
		{
			return (SSComment)super.clone();
		}
	}

	short papersize = 9;
	boolean landscape = false;
	SSStyle defaultStyle;
	SSMargin margin = null;
	int defaultColWidth = 0;
	short defaultRowHeight = 0;
	/**
	 * Unset entries hold -1; setColWidth grows the array in steps of 8.
	 */
	int[] colWidth = null;
	SSStyle[] colStyle = null;
	boolean[] noWrap = null;
	/**
	 * Created on the first setRowHeight call; keys are row indexes.
	 */
	Map<Integer,Integer> rowHeight = null;
	List<CellRangeAddress> mergedRanges = new ArrayList<CellRangeAddress>();
	List<SSComment> comments = new ArrayList<SSComment>();
	List<SSTextBox> textBoxes = new ArrayList<SSTextBox>();
	private String autoFilter;

	private FreezePane freezePane;
	private boolean treeDataVerified;

	String mainPartName;

	// modal variables
	int nCols;	// max of number of columns among rows.
	/**
	 * Index is the row number. A null entry is a row with no cells, and a row list may be shorter
	 * than nCols, the rest being empty.
	 */
	ArrayList< ArrayList<SSCell> > rows =
			new ArrayList< ArrayList<SSCell> >();
	/**
	 * Non-null only while the sheet still waits to be loaded; assureLoaded clears it.
	 */
	private SSBackEnd backend;
	/**
	 * Set during loading so that calls the back end makes on this sheet, which reach assureLoaded
	 * again, do not start a second load.
	 */
	private boolean loading;

	private String name;
	/**
	 * Sheet position passed to the back end's loadSheet.
	 */
	int index;

	public Object userObject;

	public SSSheet( String name )
	{
		this.name = sanitizeSheetName(name);
	}

	/**
	 * Filling rows with nulls and setting nCols lets numRows and numCols, which never load, report
	 * the sheet size before the cells arrive.
	 */
	SSSheet( SSBackEnd backend, int index, String name, int nRows, int nCols )
	{
		this.backend = backend;
		this.index = index;
		this.name = sanitizeSheetName(name);

		for ( int row=0; row<nRows; row++ )
			rows.add(null);

		this.nCols = nCols;
	}

	public SSSheet( String name, short papersize, boolean landscape, SSMargin margin )
	{
		this.name = sanitizeSheetName(name);
		this.papersize = papersize;
		this.landscape = landscape;
		this.margin = margin;
	}

	@Override
	public SSSheet clone()
	{
		// The copy gets no backend, and absent rows stay absent. Lists, cells and the width and style
		// arrays are copied; the SSStyle objects, noWrap, rowHeight, defaultStyle and freezePane
		// stay shared with the original.
		assureLoaded();

		// Stays null and is returned as null only if Object.clone throws, which it does not for a
		// Cloneable class.
		SSSheet copy = null;

		try
		{
			copy = (SSSheet)super.clone();

			if ( colWidth != null )
				copy.colWidth = Arrays.copyOf( colWidth, colWidth.length );
			if ( colStyle != null )
				copy.colStyle = 
					Arrays.copyOf( colStyle, colStyle.length );

			copy.mergedRanges = new ArrayList<CellRangeAddress>(mergedRanges.size());
			for ( CellRangeAddress cra : mergedRanges )
				copy.mergedRanges.add( cra.copy() );

			copy.comments = new ArrayList<SSComment>(comments.size());
			for ( SSComment comment : comments )
				copy.comments.add( comment.clone() );

			copy.textBoxes = new ArrayList<SSTextBox>(textBoxes.size());
			for ( SSTextBox tbox : textBoxes )
				copy.textBoxes.add( tbox.clone() );

			// Absent rows are kept as nulls so every row keeps its index in the copy.
			copy.rows = new ArrayList<ArrayList<SSCell>>(rows.size());
			for ( ArrayList<SSCell> row : rows )
			{
				if ( row == null )
				{
					copy.rows.add( null );
					continue;
				}
				ArrayList<SSCell> newrow = new ArrayList<SSCell>( row.size() );

				for ( SSCell cell : row )
					newrow.add( cell != null? cell.clone() : null );
				copy.rows.add(newrow);
			}
		}
		catch ( CloneNotSupportedException ex ) 
		{ 
			ex.printStackTrace();
		}
		
		return copy;
	}

	/** text buffer に対する sheet name の文法検査と整形 */
	public static boolean sanitizeSheetName( Text text )
	{
		// Works on the text in place and returns whether anything changed; point ends at the start
		// of the buffer either way.
		boolean modified = false;

		text.beginningOfBuffer();

		// Sheet names are cut to their first 31 characters.
		if (text.length() > 31 )
		{
			text.deleteRegion( text.pointMin() + 31, text.pointMax() );
			modified = true;
		}

		// Each character in this class, such as ':', '/', '*', '?' or a quote, becomes '-'.
		while ( text.reSearchForward("[]\\[:：\\?/*']") )
		{
			text.deleteChar(-1);
			text.insert( "-" );
			modified = true;
		}

		text.beginningOfBuffer();

		return modified;
	}

	/** シート名に使えない文字を '-' で置換する */
	public static String sanitizeSheetName( String str )
	{
		// The string is returned unchanged unless the Text version reports a change, in which case
		// the new name is also printed to standard error.
		Text buf = new Text(str);
		boolean modified = sanitizeSheetName(buf);
		if ( modified )
		{
			str = buf.toString();
			System.err.println("sanitizeSheetName=" + str );
		}
		return str;
	}

	public void setBackEnd( SSBackEnd backend )
	{
		this.backend = backend;
	}

	public SSBackEnd getBackEnd()
	{
		return backend;
	}

	/**
	 * Loads at most once: backend is cleared in finally, so a load that throws only prints the
	 * stack trace, is not retried, and leaves whatever cells it had added.
	 */
	public void assureLoaded()
	{
		if ( backend != null && ! loading )
		{
			loading = true;
			try
			{
				backend.loadSheet( index, this );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			finally
			{
				loading = false;
				backend = null;
			}
		}
	}

	public void load()
	{
		assureLoaded();
	}

	public String name() 
	{ 
		return name; 
	}

	public String setName(String name) 
	{ 
		this.name = sanitizeSheetName(name); 
		return this.name;
	}

	/**
	 * Does not load, so before loading it gives the row count passed to the back-end constructor.
	 */
	public int numRows() 
	{ 
		return rows.size(); 
	}

	public int numCols() 
	{ 
		return nCols; 
	}

	/**
	 * Returns null for an absent row and throws for a row past the end.
	 */
	public List<SSCell> getRow(int row) 
	{ 
		assureLoaded();

		return rows.get(row);
	}

	public SSCell putCell(String sval, int row, int col)
	{
		return putCell( new SSCell(sval), row, col );
	}

	public SSCell putCell(String sval, String type, int row, int col)
	{
		return putCell( new SSCell(sval, type), row, col );
	}

	public SSCell putCell(Text sval, int row, int col)
	{
		return putCell( new SSCell(sval), row, col );
	}

	/**
	 * Grows the grid as needed: an empty row receiving col 3 becomes [null, null, null, cell]. An
	 * existing cell at that spot is replaced, and nCols rises to col + 1 when the cell lands past
	 * it. The same cell object is returned.
	 */
	public SSCell putCell(SSCell cell, int row, int col)
	{
		assureLoaded();

		int size = rows.size();
		while ( row >= size )
		{
			rows.add(null);
			size += 1;
		}
		ArrayList<SSCell> cols = rows.get(row);
		if ( cols == null )
		{
			cols = new ArrayList<SSCell>();
			rows.set(row, cols );
		}

		size = cols.size();
		if ( col >= size )
		{
			while ( col > size )
			{
				cols.add(null);
				size += 1;
			}
			cols.add(cell);
		}
		else
			cols.set(col,cell);

		if ( nCols <= col )
			nCols = col + 1;

		return cell;
	}

	public void putTextBox(String str, int row, int col)
	{
		textBoxes.add( new SSTextBox(str,row,col) );	
	}

	public void putTextBox(Text str, int row, int col)
	{
		putTextBox(str.toString(),row,col);
	}

	/**
	 * Returns the text of the first box, in insertion order, whose area covers the cell: a box at
	 * row 2, column 1 with 3 rows and 10 columns covers rows 2-4 and columns 1-10. Null when none
	 * does.
	 */
	public String getTextBox(int row, int col)
	{
		for ( SSTextBox tbox : textBoxes )
		{
			if ( tbox.col <= col && tbox.col + tbox.cols - 1 >= col &&
					tbox.row <= row && tbox.row + tbox.rows - 1 >= row )
			{
				return tbox.str;
			}
		}
		return null;
	}

	/**
	 * Keeps one comment per cell: a second comment on the same cell only replaces the text.
	 */
	public void putComment(String str, int row, int col)
	{
		for ( SSComment cmt : comments )
		{
			if ( cmt.col == col && cmt.row == row )
			{
				cmt.str = str;
				return;
			}
		}

		comments.add( new SSComment(str,row,col) );
	}

	public String getComment(int row, int col)
	{
		for ( SSComment cmt : comments )
		{
			if ( cmt.col == col && cmt.row == row )
				return cmt.str;
		}
		return null;
	}


	public SSCell getCell(int row, int col)
	{
		return getCell(row,col,false);
	}

	/**
	 * Without create, anything outside the stored grid is null. With create, a missing cell is
	 * made through putCell, which may add rows and raise nCols.
	 */
	public SSCell getCell(int row, int col, boolean create)
	{
		assureLoaded();

		int size = rows.size();
		if ( row >= size)
			return create? putCell( new SSCell(), row, col) : null;
		ArrayList<SSCell> cols = rows.get(row);
		if ( cols == null )
			return create? putCell( new SSCell(), row, col) : null;
		size = cols.size();
		SSCell cell = null; 
		if ( col < size)
			cell = cols.get(col);
		
		return cell == null && create? putCell( new SSCell(), row, col): cell;
	}

	/**
	 * An empty value is reported as null, the same as a missing cell.
	 */
	public Text getValue(int row, int col)
	{
		SSCell cell = getCell(row,col);

		if ( cell == null )
			return null;

		Text val = cell.getValue();
		return val != null && ! val.isEmpty()? val : null;
	}

	/**
	 * Removing the last cell of a row shortens it; any other cell is nulled so the cells after it
	 * keep their columns. nCols is not changed.
	 */
	public void delCell(int row, int col)
	{
		assureLoaded();

		int size = rows.size();
		if ( row >= size)
			return;

		ArrayList<SSCell> cols = rows.get(row);
		if ( cols == null || col >= cols.size() )
			return;

		if ( col == cols.size() - 1 )
			cols.remove(col);
		else
			cols.set(col, null );
	}

	public void delRow(int row)
	{
		delRows( row, row );
	}

	/**
	 * toRow is clamped to the last row; rows below the deleted block move up by the number of rows
	 * deleted.
	 */
	public void delRows(int fromRow, int toRow)
	{
		assureLoaded();

		if ( fromRow >= rows.size() )
			return;
		if ( toRow >= rows.size() )
			toRow = rows.size() - 1;

		int deletingRows = toRow - fromRow + 1;

		// Walks the list backwards so removing a range by index does not skip the next one. A
		// range wholly below the deleted rows moves up, e.g. rows 10-12 after deleting 3-4 become
		// 8-10; one that overlaps them loses the deleted rows; one reduced to a single cell, or
		// wholly deleted, is dropped.
		for ( int i=mergedRanges.size()-1; i>=0; i-- )
		{
			CellRangeAddress cra = mergedRanges.get(i);
			int first = cra.getFirstRow();
			int last  = cra.getLastRow();

			if ( last >= fromRow )
			{
				if ( first > toRow )
				{
					first -= deletingRows;
					last -= deletingRows;
				}
				else if ( last > toRow )
				{
					first = Math.min( first, fromRow );
					last -= deletingRows;
				}
				else if ( first < fromRow )
					last = fromRow - 1;
				else
					last = first - 1;

				if ( last < first || first == last && cra.getFirstColumn() == cra.getLastColumn() )
					mergedRanges.remove(i);
				else
				{
					cra.setFirstRow(first);
					cra.setLastRow(last);
				}
			}
		}

		// Removed from the bottom up so each index still names the row meant.
		for ( int r=toRow; r>=fromRow; r-- )
			rows.remove(r);
	}

	/**
	 * Shifts every later cell one column left in each stored row, lowers nCols, and shifts the
	 * width and style arrays to match. Merged ranges, comments and text boxes are not moved.
	 */
	public void delCol(int col)
	{
		assureLoaded();

		if ( col >= nCols )
			return;

		// Rows that are absent or end before col have nothing to remove.
		for ( ArrayList<SSCell> cols : rows )
			if ( cols != null && col < cols.size() )
				cols.remove(col);

		nCols --;

		if ( colWidth != null )
		{
			// Widths past the end of the array are unset (-1), as getColWidth gives them.
			int[] newColWidth = Arrays.copyOfRange(colWidth, 0, nCols);
			for ( int i=Math.min(col, colWidth.length); i<nCols; i++ )
					newColWidth[i] = i+1 < colWidth.length? colWidth[i+1] : -1;
			colWidth = newColWidth;
		}

		if ( colStyle != null )
		{
			SSStyle[] newColStyle = Arrays.copyOfRange(colStyle, 0, nCols);
			for ( int i=col; i<nCols; i++ )
					newColStyle[i] = i+1 < colStyle.length? colStyle[i+1] : null;
			colStyle = newColStyle;
		}
	}

	public void delCols(int fromCol, int toCol)
	{
		// From the right, so the columns still to be deleted keep their indices.
		while ( fromCol <= toCol )
		{
			delCol( toCol-- );
		}
	}

	/** 
	 *  直線的にボーダーを設定する
	 *  width は 0..3 のいずれか。
	 */
	public void drawBorder(int fromRow, int toRow, int fromCol, int toCol, int width)
	{
		// The six-character spec has one of its four middle positions set to the width digit,
		// chosen by direction: left-to-right sets position 1, right-to-left 3, downward 2 and
		// upward 4, so width 2 drawn left to right gives "|2...|". A one-cell range counts as
		// upward. drawBox draws opposite edges in opposite directions to reach different
		// positions.
		if ( fromRow != toRow && fromCol != toCol )
			throw new IllegalArgumentException( 
					"The range must be horizontal or vertical: (" +
					fromCol + "," + fromRow + ")-(" +
					toCol + "," + toRow + ")" );

		if ( width < 0 || width > 3 )
			throw new IllegalArgumentException( "Not a valid width (0..3): " + width );

		char[] border = { '|', '.', '.', '.', '.', '|' };
		char borderMnemonic = width == 0? '0' : 
								width == 1? '1' :
								width == 2? '2' : '3';

		int colstep, rowstep;

		if ( fromCol != toCol )
		{
			colstep = fromCol < toCol? 1 : -1;
			rowstep = 0;

			border[1 - colstep + 1] = borderMnemonic;
		}
		else
		{
			colstep = 0;
			rowstep = fromRow < toRow? 1 : -1;

			border[2 - rowstep + 1] = borderMnemonic;
		}

		String borderSpec = new String(border);

		if ( rowstep == 0 )
		{
			// The bound toCol+colstep makes the loop include both ends in either direction.
			for ( int col=fromCol; col!=toCol+colstep; col+=colstep )
			{
				SSCell cell = this.getCell(fromRow,col,true);
				cell.setBorder(borderSpec);
			}
		}
		else
		{
			for ( int row=fromRow; row!=toRow+rowstep; row+=rowstep )
			{
				SSCell cell = this.getCell(row,fromCol,true);
				cell.setBorder(borderSpec);
			}
		}
	}

	/**
	 *  ボックスを描く。
	 *  (fromRow,fromCol)-(toRow,toCol) を対角点とする矩形に対して、
	 *  直線的な境界をつける。傾きつきの斜線は引かない。
	 *  width に関しては drawBorder(..) を参照のこと。
	 */
	public void drawBox(int fromRow, int fromCol, int toRow, int toCol, int width)
	{
		// With more than one row, the edges at fromCol and toCol are drawn as vertical lines; with
		// a single row the two positions are set directly on the corner cells.
		if ( fromRow < toRow )
		{
			drawBorder( fromRow, toRow, fromCol, fromCol, width );
			drawBorder( toRow, fromRow, toCol, toCol, width );
		}
		else
		{
			this.getCell(fromRow,fromCol,true).setBorder( String.format("|.%d..|", width) );
			this.getCell(toRow,  toCol,  true).setBorder( String.format("|...%d|", width) );
		}
		// The same choice for the edges at fromRow and toRow, using horizontal lines when the
		// columns differ.
		if ( fromCol < toCol )
		{
			drawBorder( fromRow, fromRow, fromCol, toCol, width );
			drawBorder( toRow, toRow, toCol, fromCol, width );
		}
		else
		{
			this.getCell(fromRow,fromCol,true).setBorder( String.format("|%d...|", width) );
			this.getCell(toRow,  toCol,  true).setBorder( String.format("|..%d.|", width) );
		}
	}

	/**
	 * The array size is the next multiple of 8 above col: col 7 gives 8, col 8 gives 16, col 10
	 * gives 16. Slots the call adds hold -1 until set.
	 */
	public void setColWidth(int col, int width)
	{
		if ( colWidth == null )
		{
			int size = (col + 8) / 8 * 8;
			colWidth = new int[size];

			for ( int i=0; i<size; i++ )
				colWidth[i] = -1;
		}
		else if ( colWidth.length <= col )
		{
			int size = (col + 8) / 8 * 8;
			int[] newvec = new int[size];
			
			System.arraycopy( colWidth, 0, newvec, 0, colWidth.length );
			for ( int i=colWidth.length; i<size; i++ )
				newvec[i] = -1;

			colWidth = newvec;
		}

		colWidth[col] = width;
	}

	/**
	 * Grows the same way as setColWidth; slots the call adds are null.
	 */
	public void setColStyle(int col, SSStyle style)
	{
		if ( colStyle == null )
		{
			int size = (col + 8) / 8 * 8;
			colStyle = new SSStyle[size];

			for ( int i=0; i<size; i++ )
				colStyle[i] = null;
		}
		else if ( colStyle.length <= col )
		{
			int size = (col + 8) / 8 * 8;
			SSStyle[] newvec = new SSStyle[size];
			
			System.arraycopy( colStyle, 0, newvec, 0, colStyle.length );
			colStyle = newvec;
		}

		colStyle[col] = style;
	}

	/**
	 * Assigns widths from column 0 upward.
	 */
	public void setColsWidth(int... width)
	{
		for ( int i=0; i<width.length; i++ )
			setColWidth(i, width[i]);
	}

	public void setRowHeight( int row, int height )
	{
		if ( rowHeight == null )
			rowHeight = new HashMap<Integer,Integer>();
		rowHeight.put(row,height);
	}

	public void setDefaultColWidth( int width )
	{
		defaultColWidth = width;
	}

	public void setDefaultRowHeight( short height )
	{
		defaultRowHeight = height;
	}

	public void setDefaultStyle( SSStyle style )
	{
		defaultStyle = style;
	}

	/**
	 * -1 for a column with no width set, including one past the array.
	 */
	public int getColWidth( int col )
	{
		return colWidth == null || colWidth.length <= col? -1 : colWidth[col];
	}

	/**
	 * Single-cell or inverted ranges are refused with a message on standard error. If any cell of
	 * the range already lies in a merged range, nothing is added: silently when that range is
	 * identical, with a message otherwise. Cells visited before that point have already been
	 * created.
	 */
	public void mergeCells( int firstRow, int lastRow, int firstCol, int lastCol )
	{
		assureLoaded();

		if ( firstRow == lastRow && firstCol == lastCol )
		{
			System.err.printf("SSSheet:invalid range in %s:\n  (%d,%d)-(%d,%d)\n", 
				name(), firstRow, firstCol, lastRow, lastCol );
			return;
		}

		if ( firstRow > lastRow || firstCol > lastCol )
		{
			System.err.printf("SSSheet:invalid range in %s:\n  (%d,%d)-(%d,%d)\n", 
				name(), firstRow, firstCol, lastRow, lastCol );
			return;
		}

		// give up on overlap with an existing merged range; create missing cells.
		for ( int row=firstRow; row<=lastRow; row++ ) 
		{
			for ( int col=firstCol; col<=lastCol; col++ )
			{
				CellRangeAddress range = getMergedRange(row,col);
				if ( range != null )
				{
					if ( range.getFirstRow() != firstRow || range.getLastRow() != lastRow || 
						 range.getFirstColumn() != firstCol || range.getLastColumn() != lastCol )
						System.err.println( String.format( "overlapped range: %d %d %d %d", 
									firstRow, lastRow, firstCol, lastCol) );
					return;
				}
				// Creates any missing cell so every position of the merged range holds a cell.
				getCell(row,col,true);
			}
		}

		if ( firstRow == lastRow && firstCol == lastCol )
		{
			System.err.printf("SSSheet:invalid mergin in %s:\n  (%d,%d)-(%d,%d)\n", 
				name(), firstRow, firstCol, lastRow, lastCol );
		}
		else if ( firstRow > lastRow || firstCol > lastCol )
		{
			System.err.printf("SSSheet:invalid mergin in %s:\n  (%d,%d)-(%d,%d)\n", 
				name(), firstRow, firstCol, lastRow, lastCol );
		}
		else
			mergedRanges.add(
				new CellRangeAddress( firstRow, lastRow, firstCol, lastCol ));
	}

	/**
	 * Adds the range as given, with no checks; the same object is kept, so delRows later edits it
	 * in place.
	 */
	public void mergeCells( CellRangeAddress range )
	{
		assureLoaded();
		mergedRanges.add(range);
	}

	/**
	 * Linear scan; when ranges overlap, the first one added wins.
	 */
	public CellRangeAddress getMergedRange(int row, int col)
	{
		assureLoaded();

		for ( CellRangeAddress range : mergedRanges )
		{
			if ( range.containsRow(row) && range.containsColumn(col) )
				return range;
		}
		return null;
	}

	public void setAutoFilter(String range)
	{
		autoFilter = range;
	}

	public String getAutoFilter()
	{
		return autoFilter;
	}

	public void clearFreezePane()
	{
		freezePane = null;
	}

	public void setFreezePane( int colSplit, int rowSplit )
	{
		freezePane = new FreezePane();
		freezePane.colSplit = colSplit;
		freezePane.rowSplit = rowSplit;
		freezePane.leftmostColumn = -1;
		freezePane.topRow = -1;
	}

	public void setFreezePane( 
			int colSplit, int rowSplit, int leftmostColumn, int topRow )
	{
		freezePane = new FreezePane();
		freezePane.colSplit = colSplit;
		freezePane.rowSplit = rowSplit;
		freezePane.leftmostColumn = leftmostColumn;
		freezePane.topRow = topRow;
	}

	public FreezePane getFreezePane()
	{
		return freezePane;
	}

    /**
     * A negative lastRow or lastCol means up to the last row or column. Results come row by row;
     * with ignoreEmpty false, empty cells add null, so the text for (row, col) sits at
     * (row-firstRow)*(lastCol-firstCol+1) + (col-firstCol).
     */
    public List<Text> extractTexts( int firstRow, int lastRow, 
									int firstCol, int lastCol,
									boolean ignoreEmpty )
    {
        if ( lastRow < 0 ) lastRow = rows.size() -1;
        if ( lastCol < 0 ) lastCol = nCols - 1;

        List<Text> list = new ArrayList<Text>((lastRow-firstRow+1)*(lastCol-firstCol+1));

        for ( int row=firstRow; row<=lastRow; row++ )
        {
            for ( int col=firstCol; col<=lastCol; col++ )
            {
                SSCell cell = getCell(row,col);
                Text text = cell != null ? cell.getValue() : null;

                if ( text != null && text.pointMax() == 0 )
                    text = null;
                if ( text != null || ! ignoreEmpty )
                    list.add(text);
			}
		}
		return list;
	}

	/**
	 * 「subpart="..."」類のコメントのある行をすべて削除して、
	 * 本体部分だけを残す。
	 */
	public boolean shrink(boolean shrinkSubPart)
	{
		// Returns true when subpart rows were deleted or trailing columns removed; cutting
		// trailing rows alone leaves the result false.
		assureLoaded();

		boolean shrinked = false;

		if ( shrinkSubPart )
		{
			// A cell comment holding subpart="..." deletes its row, or the rows down to the end of
			// the merged range at that cell; r is stepped back so the row that moved up into r is
			// checked, and break leaves the column loop.
			for ( int r=0; r<numRows(); r++ )
			{
				for ( int c=0; c<numCols(); c++ )
				{
					SSCell cell = getCell(r,c);
					if ( cell != null )
					{
						Text comment = cell.getComment();
						if ( comment != null && comment.reSearchForward("subpart=\"([^\"]+)\"") )
						{
							CellRangeAddress merged = getMergedRange(r,c);
							int rEnd = merged == null? r : merged.getLastRow();
							delRows( r, rEnd );
							r --;
							shrinked = true;
							break;
						}
					}
				}
			}
		}

		int row, col;
		// Scans up from the bottom for the last row holding a non-vacant value; row 0 is never
		// removed.
		for ( row=numRows()-1; row>0; row-- )
		{
			for ( col=0; col<nCols; col++ )
			{
				Text val = this.getValue(row,col);
				if ( val != null && ! val.isVacant() )
					break;
			}
			if ( col < nCols )
				break;
		}
		if ( row+1 < numRows() )
		{
			delRows( row + 1, numRows() - 1 );
		}

		// Drops trailing columns with no value at all; column 0 stays. A row holding only vacant
		// text is trimmed above, but a column holding it is kept here. Unlike delCol, widths,
		// styles and merged ranges are not adjusted.
		for ( col=nCols-1; col>0; col-- )
		{
			for ( row=numRows()-1; row>=0; row-- )
			{
				Text val = this.getValue(row,col);
				if ( val != null )
					break;
			}
			if ( row >= 0 )
				break;
			for ( row=numRows()-1; row>=0; row-- )
			{
				List<SSCell> cols = rows.get(row);
				// Absent rows and rows shorter than col have nothing to remove.
				if ( cols != null && cols.size() > col )
					cols.remove(col);
			}
			nCols --;
			shrinked = true;
		}

		if ( shrinked )
		{
			System.err.printf("SSSheet:shrinked to %dx%d\n", numRows(), numCols() );
		}

		return shrinked;
	}

	/**
	 * Scans column 0 and returns the index of the first row that has a value, is not centered, and
	 * does not start with a space or ideographic space. With title row 0 centered, row 1 " sub"
	 * and row 2 "data", the result is 2. With no such row it falls back to the first non-empty
	 * row, then to 0.
	 */
	public int detectHeaderLines()
	{
		int firstNonEmptyRow = -1;

		int row;
        for ( row=0; row<numRows(); row++ )
        {
            SSCell cell = getCell(row,0);
			if ( cell == null )
				continue;

            Text val = cell.getValue();
			if ( val == null || val.isEmpty() )
				continue;

			if ( firstNonEmptyRow < 0 )
				firstNonEmptyRow = row;

			val.beginningOfBuffer();
			SSStyle style = cell.getStyle();

			if ( style != null && ( style.getHalign() == SSStyle.ALIGN_CENTER ||
					style.getHalign() == SSStyle.ALIGN_CENTER_SELECTION ) )
				continue;

			if ( val.charAfter(0) == ' ' || val.charAfter(0) == 0x3000 )
				continue;

			break;
		}

		return row < numRows()? row : firstNonEmptyRow >= 0? firstNonEmptyRow : 0;
	}

	/**
	 * Bijective base 26 read into a 0-origin index: "A" is 0, "Z" is 25, and "AB" gives 1*26+2 =
	 * 28, minus 1 = 27. Anything other than uppercase letters, including an empty string, gives
	 * -1.
	 */
	public static int decodeColName(String name)
	{
		if ( ! name.matches("[A-Z][A-Z]*") )
			return -1;

		int col=0;
		for ( int i=0; i<name.length(); i++ )
		{
			int c = name.charAt(i) - 'A' + 1;
			col = col * 26 + c;
		}
		return col - 1;		// note that this is 0-origin column index
	}

	public static String encodeColName(int col)
    {
        if ( col < 0 )
            return null;

        // Counts letters from the same 1-origin rule used below: 27 needs 2 letters, 702 needs 3.
        int nDigits = 1;
        for ( int i=col/26; i>0; i=(i-1)/26 )
            nDigits ++;

		char[] chars = new char[nDigits];

        // Worked example, 27: the last letter is 'A'+27%26 = 'B', col becomes 1, and the loop sets
        // 'A', giving "AB"; 701 gives "ZZ".
        chars[nDigits-1] = (char)('A' + col % 26);
        col /= 26;

        // higher digits are 1-origin (A=1 .. Z=26)
        for ( int i=nDigits-2; col>0; col=(col-1)/26 )
        {
            chars[i--] = (char)('A' + (col-1) % 26);
        }

		return new String(chars);
    }

	public void setTreeDataVerified(boolean flag)
	{
		this.treeDataVerified = flag;
	}

	public boolean isTreeDataVerified()
	{
		return this.treeDataVerified;
	}

	public void dump( int row )
	{
		dump(row,System.err);
	}

	/**
	 * Prints the row number, then all nCols positions separated by commas, leaving empty cells
	 * blank.
	 */
	public void dump( int row, PrintStream pstream )
	{
		pstream.printf("%2d:", row );
		boolean first = true;
		for ( int col=0; col<nCols; col++ )
		{
			if ( first )
				first = false;
			else
				pstream.print(",");
			SSCell cell = getCell(row,col);
			if ( cell != null )
			{
				String str = cell.toString();
				if ( str != null )
					pstream.print(str);
			}
		}
		pstream.println();
	}

	/**
	 * Appends a header giving the name with columns before rows, then each row's non-empty values
	 * one per line.
	 */
	public void dump( Text text )
	{
		text.printf( "# name: %s (%d x %d)\n", name(), numCols(), numRows() );
		for ( int row=0; row<numRows(); row++ )
		{
			text.printf( "## row %02d\n", row );
			for ( int col=0; col<numCols(); col++ )
			{
				Text val = getValue(row,col);
				if ( val != null )
					text.insert( val ).insert( "\n" );
			}
		}
	}
};
