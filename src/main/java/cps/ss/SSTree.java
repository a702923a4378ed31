/*
 * Models an abstract tree of labeled nodes and lays it out on a spreadsheet grid. Each node
 * carries an identifier, a label and layout fields, while subclasses supply its height, cell
 * values and background colour. Layouter first gives each node a width and a column from its
 * height and depth. A post-order pass, CellCreater or TableCreater, then writes cells, merges and
 * borders into an SSSheet, placing each branch from the rows its children already took.
 * createSheet and createTableSheet run these two steps in that order, and the static counter is
 * shared by every instance that needs an automatic ID.
 */
package cps.ss;

import cps.util.Text;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SSTree extends DefaultMutableTreeNode {
    /**
     * Next number used for automatic IDs of the form "#n"; it is shared by all trees and only
     * grows until resetCount is called.
     */
    public static int count = 0;

    public static void resetCount () {
        count = 0;
    }

    protected String ID;
    protected Text label;

    protected int row;
    protected int col;
    /**
     * Path of child positions from the top, filled in by addWithIndex; each entry is a byte.
     */
    public byte[] sectionIndex;
    /**
     * The Layouter keeps a negative width unless ignoreW is set, and its magnitude is the width
     * used, as getWidth shows.
     */
    public int width;
    /**
     * A negative default width stops setWidth from recomputing it.
     */
    protected int defaultWidth;
    public int w;
    public int h;
    public int x;
    public int y;

    public abstract double height ();
    public abstract Text[] values ();
    public abstract String bgColor ();

    public int getXOffset () { return col; }
    public int getYOffset () { return row; }
    public void setXOffset (int i) { col = i; }
    public void setYOffset (int i) { row = i; }
    public int getWidth () { return width >= 0 ? width : -width; }
    public boolean allowOverlappedLayout () { return false; }

    public SSTree () {
        ID = "#" + count++;
    }
    /**
     * A null ID takes the next automatic one. An explicit "#n" pushes the counter past n so later
     * automatic IDs cannot repeat it: with count 3 and ID "#7", count becomes 8.
     */
    public SSTree (String ID) {
        if (ID == null) {
            ID = "#" + count++;
        }
        else if (ID.matches("#[0-9]+")) {
            int n = Integer.valueOf(ID.substring(1));
            if (n >= count) {
                count = n + 1;
            }
        }
        this.ID = ID;
    }
    public SSTree (SSTree... trees) {
        this();
        for (SSTree tree : trees) {
            add(tree);
        }
    }
    public SSTree (String ID, SSTree... trees) {
        this(ID);
        for (SSTree tree : trees) {
            add(tree);
        }
    }

    // The child's section index is this node's index followed by the child's position.
    public void addWithIndex (SSTree tree) {
        // With no index on this node the child's index has a single entry. A parent indexed {2, 0}
        // that already has three children gives the new child {2, 0, 3}, because the position is
        // read before super.add.
        int indexSize = (sectionIndex == null ? 1 : sectionIndex.length + 1);
        tree.sectionIndex = new byte[indexSize];
        for (int i = 0; i < indexSize - 1; i++) {
            tree.sectionIndex[i] = this.sectionIndex[i];
        }
        tree.sectionIndex[indexSize - 1] = (byte)this.getChildCount();
        super.add(tree);
    }

    public String getID () { return ID; }
    public void setID (String ID) { this.ID = ID; }

    /**
     * Depth-first, checking this node before its children in order, and stops at the first match;
     * returns null when nothing matches, and targetID must not be null.
     */
    public SSTree findByID (String targetID) {
        if (targetID.equals(ID)) {
            return this;
        }
        SSTree found = null;
        for (int i = 0; i < this.getChildCount() && found == null; i++) {
            found = ((SSTree)this.getChildAt(i)).findByID(targetID);
        }
        return found;
    }

    public Text getLabel () { return label; }
    public void setLabel (Text label) { this.label = label; }

    /**
     * DefaultMutableTreeNode.clone gives a node with no parent or children, so only this node's
     * own fields carry over; the sectionIndex array is shared with the original, not copied.
     */
    public SSTree clone () {
        SSTree newTree = (SSTree)super.clone();
        newTree.label = label;
        newTree.row = this.row;
        newTree.col = this.col;
        newTree.width = this.width;
        newTree.w = this.w;
        newTree.h = this.h;
        newTree.x = this.x;
        newTree.y = this.y;
        newTree.sectionIndex = this.sectionIndex;
        return newTree;
    }

    /**
     * Hooks for traverse: preProc runs before a node's children and postProc after them, and the
     * defaults let every node through.
     */
    public static class TraverseContext <T extends SSTree> {
        protected boolean preProc (T tree) { return true; }
        protected boolean postProc (T tree) { return true; }
    }

    /**
     * If preProc returns false the children are skipped but postProc still runs for this node. A
     * false from any child stops the whole walk at once, so every ancestor's postProc is skipped
     * too. Children that are not SSTree nodes are passed over.
     */
    public boolean traverse (TraverseContext context) {
        if (context.preProc(this) && getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                Object obj = getChildAt(i);
                if (obj instanceof SSTree) {
                    if (!((SSTree)obj).traverse(context)) { return false; }
                }
            }
        }
        return context.postProc(this);
    }


    /**
     * Same walk as traverse with a context, but it also passes each node's depth below the
     * starting node, beginning at 0; children are cast to T without a check.
     */
    public static class Traverser <T extends SSTree> {
        protected boolean preProc (T tree, int level) { return true; }
        protected boolean postProc (T tree, int level) { return true; }
        public void go (T tree) { go(tree, 0); }
        private boolean go (T tree, int level) {
            if (preProc(tree, level) && tree.getChildCount() > 0) {
                for (int i = 0; i < tree.getChildCount(); i++) {
                    T child = (T)tree.getChildAt(i);
                    if (!go(child, level + 1)) { return false; }
                }
            }
            return postProc(tree, level);
        }
    }

    /**
     * Pre-order walk calling func on each node; the first false ends the walk and is returned up
     * through every caller.
     */
    public <T extends SSTree> boolean traverse (Function<T, Boolean> func) {
        if (!func.apply((T)this)) { return false; }
        for (int i = 0; i < this.getChildCount(); i++) {
            if (!((SSTree)this.getChildAt(i)).traverse(func)) { return false; }
        }
        return true;
    }

    /**
     * A null predicate accepts every node, and a node failing the predicate is pruned with its
     * whole subtree, getting neither pre nor post. Unlike the other walks, this one cannot be
     * stopped early.
     */
    public <T extends SSTree> void traverse (Predicate<T> predicate, Consumer<T> pre, Consumer<T> post) {
        if (predicate == null || predicate.test((T)this)) {
            if (pre != null) { pre.accept((T)this); }
            for (int i = 0; i < this.getChildCount(); i++) {
                ((SSTree)this.getChildAt(i)).traverse(predicate, pre, post);
            }
            if (post != null) { post.accept((T)this); }
        }
    }

    /**
     * nodeWidth gives the width for one node, no more than maxWidth; preferredWidth is the total
     * width the Layouter fits the tree into.
     */
    public static abstract class LayoutHelper {
        public int preferredWidth;
        public LayoutHelper (int width) {
            this.preferredWidth = width;
        }
        public abstract int nodeWidth (SSTree tree, int maxWidth);
        public String toString () {
            return "LayoutHelper preferredWidth=" + preferredWidth;
        }
    }
    private static class SheetLayoutHelper extends LayoutHelper {
        private SheetLayoutHelper () { super(192); }
        /**
         * Width is the character count of the label's longest line, not counting the newline,
         * capped at maxWidth; a null label gives 0. Each pass measures from pos, the start of the
         * current line, to the point after searching for the next newline.
         */
        public int nodeWidth (SSTree tree, int maxWidth) {
            Text text = tree.getLabel();
            if (text == null) { return 0; }
            text.beginningOfBuffer();
            int pos = 0;
            int width = 0;
            while (!text.eobp()) {
                boolean eolFound = text.searchForward("\n", true);
                int nchars = (text.point() - (eolFound ? 1 : 0)) - pos;
                if (width < nchars) { width = nchars; }
                pos = text.point();
            }
            return (width < maxWidth ? width : maxWidth);
        }
    }
    /**
     * Assigns width and col to every node. Its postProc runs after a node's children, so a branch
     * can be placed left of its leftmost child.
     */
    public static class Layouter extends TraverseContext<SSTree> {
        /**
         * Share of the preferred width given to a leaf; it is static, so a change affects every
         * Layouter built afterward.
         */
        public static double leafRatio = 0.5;

        private final LayoutHelper helper;
        private final int topCol;
        private final int hgap;

        private int leafNodeWidth;
        private int branchNodeWidth;

        private int leafCol;
        private double topHeight;
        private double heightFactor;

        private boolean ignoreW;

        public Layouter () {
            this(new SheetLayoutHelper());
        }

        /**
         * With the default helper's 192 and leafRatio 0.5, the leaf width is 96 and the branch
         * width (int)67.2 = 67. topCol is 2 because 67 is below 128, hgap is 2, and leafCol is 192
         * - 96 - 2 = 94, so leaves end topCol short of the right edge.
         */
        public Layouter (LayoutHelper helper) {
            this.helper = helper;

            this.leafNodeWidth = (int)(helper.preferredWidth * leafRatio);
            this.branchNodeWidth = (int)(leafNodeWidth * 0.7);
            this.topCol = (branchNodeWidth >= 128 ? branchNodeWidth / 64 : 2);
            this.hgap = topCol;
            this.leafCol = helper.preferredWidth - leafNodeWidth - topCol;

            System.err.printf("Layouter (branch=%d, leaf=%d, leafCol=%d\n",
                              branchNodeWidth, leafNodeWidth, leafCol);
        }

        /**
         * A zero-height leaf counts one level, since all of them share the last level. A leaf with
         * height counts two, because it keeps its own level while that last level is still
         * reserved. A top with two zero-height leaves gives 2, and a top with one leaf of nonzero
         * height gives 3.
         */
        private int getLevels (SSTree tree) {
            if (tree.isLeaf()) {
                return tree.height() == 0 ? 1 : 2;
            }
            int dmax = 0;
            for (int i = 0; i < tree.getChildCount(); i++) {
                int d = getLevels((SSTree)tree.getChildAt(i));
                if (dmax < d) { dmax = d; }
            }
            return dmax + 1;
        }

        /**
         * Recursively sets each node's default and current width and records the largest of each
         * per level in levelDefaultWidth and levelWidth. Zero-height leaves all count in the last
         * level whatever their depth, and go must have sized those arrays first.
         */
        private void setWidth (SSTree tree, int level) {
            if (tree.defaultWidth >= 0) {
                if (tree.isLeaf() && tree.height() == 0) {
                    tree.defaultWidth = this.leafNodeWidth;
                }
                else {
                    // The helper already receives branchNodeWidth as its cap; the check below also
                    // bounds helpers that exceed it.
                    tree.defaultWidth = this.helper.nodeWidth(tree, this.branchNodeWidth);
                    if (tree.defaultWidth > this.branchNodeWidth) {
                        tree.defaultWidth = this.branchNodeWidth;
                    }
                }
            }
            // With ignoreW set even a negative, fixed width is replaced by the default.
            if (ignoreW || tree.width >= 0) { tree.width = tree.defaultWidth; }
            int lvl = (tree.isLeaf() && tree.height() == 0 ? levelWidth.length - 1 : level);
            if (levelDefaultWidth[lvl] < tree.defaultWidth) {
                levelDefaultWidth[lvl] = tree.defaultWidth;
            }
            int width = (tree.width >= 0 ? tree.width : -tree.width);
            if (levelWidth[lvl] < width) {
                levelWidth[lvl] = width;
            }
            for (int i = 0; i < tree.getChildCount(); i++) {
                setWidth((SSTree)tree.getChildAt(i), level+1);
            }
        }

        /**
         * Runs after the children, so their cols are final. A zero-height leaf sits at leafCol.
         * Any other node starts height times heightFactor left of leafCol and is pushed further
         * left so that its right edge plus hgap stays left of leafCol, or of its leftmost child
         * for a branch. With leafCol 94, heightFactor 46, height 0.5 and width 30, col is 94 - 23
         * = 71, but 71 + 30 + 2 exceeds 94, so it becomes 62.
         */
        @Override
        protected boolean postProc (SSTree tree) {
            double h = tree.height();
            int width = (tree.width >= 0 ? tree.width : -tree.width);
            // leaf node
            if (tree.isLeaf()) {
                // zero-height leaf
                if (h == 0) {
                    tree.col = leafCol;
                }
                else {
                    tree.col = leafCol - (int)(h * heightFactor);
                    if (tree.col + width + hgap > leafCol) { tree.col = leafCol - hgap - width; }
                }
            }
            // branch node
            else {
                int minCol = leafCol;
                for (int i = 0; i < tree.getChildCount(); i++) {
                    SSTree child = (SSTree)tree.getChildAt(i);
                    if (child.col < minCol) { minCol = child.col; }
                }
                tree.col = leafCol - (int)(h * heightFactor);
                if (tree.col + width + hgap > minCol) { tree.col = minCol - hgap - width; }
            }
            return true;
        }

        private int[] levelWidth;
        private int[] levelDefaultWidth;

        /**
         * Sizes the per-level arrays before either layout, since both depend on them; the result
         * holds the leaf column and the leaf width.
         */
        public int[] go (SSTree tree) {
            System.err.printf("Layouter.go (%s height %s full %d leaf %d branch %d)\n",
                              tree.getID(), tree.height(), helper.preferredWidth, leafNodeWidth, branchNodeWidth);
            int nLevels = getLevels(tree);
            levelWidth = new int[nLevels];
            levelDefaultWidth = new int[nLevels];
            return (tree.allowOverlappedLayout() ? doOverlappingLayout(tree) : doNonOverlappingLayout(tree));
        }

        private int[] doOverlappingLayout (SSTree tree) {
            setWidth(tree, 0);
            topHeight = tree.height();
            // Scales heights so that a node as tall as the top lands at topCol before any push to
            // the left.
            heightFactor = (leafCol - topCol) / topHeight;

            tree.traverse(this);
            // If pushing left moved the top past topCol, leafCol moves right by the shortfall and
            // the factor is rescaled. The loop then lays out again, halving the gap to the first
            // factor each time. It stops once the top is at or right of topCol, or is at column 1
            // or beyond with a factor within 1 of the first.
            if (tree.col < topCol) {
                double prevHeightFactor = heightFactor;
                leafCol += (topCol - tree.col);
                heightFactor = (leafCol - topCol) / topHeight;
                while (tree.col < topCol && (tree.col < 1 || heightFactor - prevHeightFactor > 1.0)) {
                    tree.traverse(this);
                    System.out.printf("leafCol %d heightFactor %4.3f top %d\n",
                                      leafCol, heightFactor, tree.col);
                    heightFactor = (heightFactor + prevHeightFactor) / 2;
                }
            }
            System.out.printf("leafCol %d heightFactor %4.3f top %d\n",
                              leafCol, heightFactor, tree.col);
            System.out.printf("total width = %d\n", helper.preferredWidth);
            return new int[] {leafCol, leafNodeWidth};
        }

        private int[] doNonOverlappingLayout (SSTree tree) {
            int nLevels = levelWidth.length;
            int totalWidth = helper.preferredWidth;
            // One leaf level plus nLevels - 1 branch levels at 0.7 of its width fill the preferred
            // width, less two top margins and nLevels + 1 gaps. With 192, topCol 2, hgap 2 and 3
            // levels: (192 - 4 - 8) / 2.4 = 75, so the leaf width is 75 and the branch width
            // (int)52.5 = 52.
            double lw = (totalWidth - topCol * 2 - hgap * (nLevels + 1)) / (0.7 * nLevels + 0.3);
            leafNodeWidth = (int)lw;
            branchNodeWidth = (int)(lw * 0.7);

            setWidth(tree, 0);

            // The sum comes to 2 * topCol + (nLevels - 1) * hgap plus every level width.
            totalWidth = (topCol * 2) - hgap;
            for (int w : levelWidth) {
                totalWidth += hgap + w;
            }

            // Spare width is split evenly across levels, dropping the remainder. Nodes whose
            // default width exceeds their current one are then widened to their level's new width,
            // while negative widths stay fixed.
            if (totalWidth < helper.preferredWidth) {
                int inc = (helper.preferredWidth - totalWidth) / nLevels;
                for (int i = 0; i < nLevels; i++) {
                    levelWidth[i] += inc;
                }
                totalWidth += inc * nLevels;
                tree.traverse(tr->{
                        if (tr.width >= 0) {
                            int level = (tr.height() == 0 ? levelWidth.length-1 : tr.getLevel());
                            if (tr.defaultWidth > tr.width) {
                                tr.width = levelWidth[level];
                            }
                        }
                        return true;
                    });
            }

            // convert level widths into column offsets
            int offset = totalWidth - topCol + hgap;
            // Walking from the last level leftward makes each entry the column where its level
            // starts, and the first always ends at topCol. With topCol 2, hgap 2 and widths {50,
            // 75}, the total and starting offset are 131, level 1 gets 131 - 77 = 54 and level 0
            // gets 54 - 52 = 2.
            for (int i = levelWidth.length-1; i >= 0; i--) {
                offset -= levelWidth[i] + hgap;
                levelWidth[i] = offset;
            }

            // levelWidth now holds columns, not widths. Zero-height nodes share the last column,
            // and others use their depth from the root as the level.
            tree.traverse(tr->{
                    double height = tr.height();
                    if (height == 0) {
                        tr.col = levelWidth[nLevels-1];
                    }
                    else {
                        tr.col = levelWidth[tr.getLevel()];
                    }
                    return true;
                });

            return new int[] {levelWidth[nLevels-1], leafNodeWidth};
        }
    }

    /**
     * Writes each node as two stacked rows holding its first and second values at its col. Order
     * matters: leaves take fresh row pairs in visiting order, and a branch reads its first and
     * last child's rows to center itself between them.
     */
    private static class CellCreater extends TraverseContext<SSTree> {
        private static Text empty = new Text();
        SSSheet sheet;
        int      row = 0;
        CellCreater (SSSheet sheet) {
            this.sheet = sheet;
        }
        @Override
        protected boolean postProc (SSTree tree) {
            Text[] values = tree.values();
            int nValues = values.length;
            String bg = tree.bgColor();
            if (bg == null) { bg = ""; }
            SSCell cell1 = new SSCell((nValues < 1 ? empty : values[0]), "|1101|" + bg);
            SSCell cell2 = new SSCell((nValues < 2 ? empty : values[1]), "|0111|" + bg);
            // Column just right of the parent's start; it stays -1 for the top, which then draws
            // no connecting line.
            int parentCol = -1;
            if (tree.parent instanceof SSTree) {
                SSTree parent = (SSTree)tree.getParent();
                parentCol = parent.col + 1;
            }
            int thisRow = row;
            int col = tree.col;
            if (col < 0) { System.err.println("negative col: " + col); }
            int width = tree.width;
            if (tree.isLeaf()) {
                tree.row = row;
                sheet.putCell(cell1, row++, col);
                sheet.putCell(cell2, row++, col);
                // Fills any empty cells left of the leaf in both rows, so each row is populated
                // from column 0.
                for (int i = col-1; i >= 0; i--) {
                    if (sheet.getCell(row-2, i) == null) {
                        sheet.putCell(empty, row-2, i);
                    }
                    if (sheet.getCell(row-1, i) == null) {
                        sheet.putCell(empty, row-1, i);
                    }
                }
                // A zero-height leaf takes one column sized to the node width; any other leaf
                // spans width columns merged into one cell per row.
                if (tree.height() == 0) {
                    sheet.setColWidth(tree.col, width);
                }
                else {
                    for (int i = 1; i < width; i++) {
                        sheet.putCell(new SSCell(empty, "|1001|" + bg), thisRow, col+i);
                    }
                    sheet.mergeCells(thisRow, thisRow, col, col + width - 1);
                    for (int i = 1; i < tree.width; i++) {
                        sheet.putCell(new SSCell(empty, "|0011|" + bg), thisRow+1, col+i);
                    }
                    sheet.mergeCells(thisRow+1, thisRow+1, col, col + width - 1);
                }
            }
            else {
                int nChildren = tree.getChildCount();
                Object obj1 = tree.getChildAt(0);
                Object obj2 = tree.getChildAt(nChildren-1);
                if (obj1 instanceof SSTree && obj2 instanceof SSTree) {
                    int firstRow = ((SSTree)obj1).row;
                    int lastRow = ((SSTree)obj2).row;
                    // Children at rows 0 and 4 put this branch at row 2.
                    thisRow = (firstRow + lastRow) / 2;
                    tree.row = thisRow;
                    sheet.putCell(cell1, thisRow, col);
                    for (int i = 1; i < width; i++) {
                        sheet.putCell(new SSCell(empty, "|1001|" + bg), thisRow, col+i);
                    }
                    sheet.mergeCells(thisRow, thisRow, col, col + width - 1);
                    sheet.putCell(cell2, thisRow+1, col);
                    for (int i = 1; i < width; i++) {
                        sheet.putCell(new SSCell(empty, "|0011|" + bg), thisRow+1, col+i);
                    }
                    sheet.mergeCells(thisRow+1, thisRow+1, col, col + width - 1);
                    // Vertical line one column right of this branch, from just below its first
                    // child's top row down to its last child's top row, joining the children.
                    sheet.drawBorder(firstRow+1, lastRow, col+1, col+1, 1);
                }
            }
            // Horizontal line from just left of this node back to the column after the parent's
            // start, linking it to the parent.
            if (parentCol >= 0) {
                sheet.drawBorder(thisRow, thisRow, col-1, parentCol, 1);
            }
            return true;
        }
    }

    public SSSheet createSheet (String name) {
        Layouter layouter = new Layouter();
        // ignoreW makes every node take its computed default width, and with a default column
        // width of 1 the widths become spans of those columns.
        layouter.ignoreW = true;
        layouter.go(this);

        SSSheet sheet = new SSSheet(name);
        sheet.setDefaultColWidth(1);
        CellCreater creater = new CellCreater(sheet);
        this.traverse(creater);
        return sheet;
    }

    /**
     * Writes the tree as a bordered table with one cell per node: each leaf takes its own row, a
     * branch cell is merged down over the rows of its subtree, and the top itself is not written.
     * Zero-height leaves line up in maxCol, and other nodes sit at their depth less one.
     */
    public static class TableCreater extends TraverseContext<SSTree> {
        protected SSSheet sheet;
        protected int row = 0;
        protected int maxCol;
        public TableCreater (SSSheet sheet, SSTree top) {
            this.sheet = sheet;
            // A top of depth 3 gives maxCol 2, and that column is set to width 50.
            maxCol = top.getDepth() - 1;
            sheet.setColWidth(maxCol, 50);
        }
        public void setMaxCol (int maxCol) {
            this.maxCol = maxCol;
        }
        /**
         * Runs after the children, so a branch starts at its first child's row and spans h = row -
         * cellRow rows, the rows its leaves used.
         */
        @Override
        protected boolean postProc (SSTree tree) {
            Text label = tree.getLabel();
            String bg = tree.bgColor();
            String styleSpec = (bg == null ? "|1111|white" : "|1111|" + bg);
            SSCell cell = new SSCell(label, styleSpec);
            int w, h, cellCol, cellRow;
            if (tree.isLeaf()) {
                cellCol = (tree.height() == 0 ? maxCol : tree.getLevel() - 1);
                cellRow = row++;
                sheet.putCell(cell, cellRow, cellCol);
                w = tree.width;
                h = 1;
            }
            else {
                SSTree parent = (SSTree)tree.getParent();
                SSTree firstChild = (SSTree)tree.getFirstChild();
                cellCol = tree.getLevel() - 1;
                cellRow = firstChild.row;
                if (parent != null) { sheet.putCell(cell, cellRow, cellCol); }
                w = tree.width;
                h = row - cellRow;
                // A child more than one column to the right, such as a zero-height leaf in maxCol,
                // gets the cells between lined and, when there are two or more, merged, linking it
                // to this branch.
                for (int i = 0; i < tree.getChildCount(); i++) {
                    SSTree child = (SSTree)tree.getChildAt(i);
                    if (child.col > cellCol + 1) {
                        if (child.col > cellCol + 2) {
                            sheet.mergeCells(child.row, child.row, cellCol+1, child.col-1);
                        }
                        sheet.drawBorder(child.row, child.row, cellCol+1, child.col-1, 1);
                        sheet.drawBorder(child.row, child.row, child.col-1, cellCol+1, 1);
                    }
                }
                // The top draws the outer box over all rows and columns and returns before its own
                // row and col are stored.
                if (parent == null) {
                    sheet.drawBox(0, 0, row-1, maxCol, 1);
                    return true;
                }
                if (h > 1) { sheet.mergeCells(cellRow, cellRow+h-1, cellCol, cellCol); }
                sheet.drawBox(cellRow, cellCol, cellRow+h-1, cellCol, 1);
            }
            // Columns only grow, to the widest node placed in them.
            if (sheet.getColWidth(cellCol) < w) { sheet.setColWidth(cellCol, w); }
            tree.row = cellRow;
            tree.col = cellCol;
            return true;
        }
    }

    public SSSheet createTableSheet (String name) {
        return createTableSheet(name, 0);
    }

    public SSSheet createTableSheet (String name, int maxCol) {
        Layouter layouter = new Layouter();
        layouter.ignoreW = true;
        layouter.go(this);

        SSSheet sheet = new SSSheet(name);
        TableCreater creater = new TableCreater(sheet, this);
        // A maxCol of 0 or less keeps the depth-based default.
        if (maxCol > 0) { creater.setMaxCol(maxCol); }
        this.traverse(creater);
        return sheet;
    }
}
