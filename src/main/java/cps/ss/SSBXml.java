/*
 * Converts spreadsheet data between an XML form and SSSheet objects. When reading, the root
 * element's child elements each become a SheetData: header metadata, column widths and names,
 * plain "r"/"c" rows, and "tree" elements parsed into TreeData nodes. getSheet then lays these out
 * into an SSSheet with toSheet. A header row comes first, then a column-name row, then each tree
 * depth-first through a shared SheetContext cursor. When writing, sheets taken from an SSBook are
 * emitted either as rows of cells or, in tree mode, as a tree inferred from cell fonts, alignment
 * and merged ranges by createTreeData. The static plain flag changes how every TreeData is parsed.
 */
package cps.ss;

import cps.util.Text;
import cps.util.XML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.util.CellRangeAddress;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Backend whose sheet list is filled either from XML (the Element and filename constructors) or
 * from an SSBook, and which serializes that list back to XML in write.
 */
public class SSBXml implements SSBackEnd{

    /**
     * Global switch read by every TreeData constructor, so it must be set before any parsing. When
     * true, XML trees fold id and title into the body and clear them. Cell values are kept whole
     * as body, with no id/label extraction.
     */
    public static boolean plain = false;

    // セルコンテキスト情報保持用
    private static class SheetContext {
        /** 処理中シート */
        private SSSheet sheet;
	/** 処理中行 */
        private int row;
	/** 処理中列 */
        private int col;
	/** 列数 */
        private int nCols;

        /** 処理中セルを返す */
        private SSCell getCell(){
            return sheet.getCell(row, col);
        }

        /** 処理中セル内容を返す */
        private Text getValue(){
            return sheet.getValue(row, col);
        }

        /** 処理中セルに値を入れる */
        private SSCell putCell(Text val){
            return sheet.putCell(val, row, col);
        }

        /** 処理中セルに値を入れる(スタイルも指定) */
        private SSCell putCell(Text val, String spec){
            return sheet.putCell(new SSCell(val, spec), row, col);
        }

        /**
         * 処理中セルの範囲を返す
         *
         * @return 処理中セルのマージ範囲．処理中セルを先頭とする範囲が存在
         * しなければnull
         */
        private CellRangeAddress getMergedRange(){
            return sheet.getMergedRange(row, col);
        }
        /**
         * 次の処理列へ移動する．移動後もシート範囲内にあるかどうかを
         * 返す．
         */
        private boolean nextCol(){
            // The column is incremented before the test, so after the last column col equals
            // numCols and eoc() becomes true; loops such as "while (ctx.nextCol())" rely on this
            // to stop.
            return ++col < sheet.numCols();
        }

        /**
         * 次の処理行の先頭へ移動する．移動後もシート範囲内にあるかどうかを
         * 返す．
         */
        private boolean nextRow(){
            // The column is reset even when the row runs past the end, so a later eor() check is
            // needed before reading a cell.
            col = 0;
            return ++row < sheet.numRows();
        }

        /** 前の処理行の先頭へ移動する */
        private void prevRow(){
            // No lower bound is checked; called at row 0 this leaves row at -1.
            col = 0;
            --row;
        }

        /** 前の処理列へ移動する */
        private void prevCol(){
            --col;
        }

        /** 処理列が範囲外かどうか */
        private boolean eoc(){
            return col >= sheet.numCols();
        }

        /** 処理行が範囲外かどうか */
        private boolean eor(){
            return row >= sheet.numRows();
        }

        /** 処理行・列を初期化する */
        private void init(){
            // Only the cursor is reset; the sheet reference must be assigned separately before
            // use.
            row = col = 0;
        }
    }

    private static class PictureData extends Text.SimpleProperty {
        /** 幅 */ private int width;
        /** 高さ */ private int height;
        /** alt */ private String alt;
        /** data */ private byte[] data;
        /** ext */ private String ext;
    }

    /** table */
    private static class TableData extends Text.SimpleProperty {
        /** table */ private Element table;
    }

    /** ツリー情報を保持するクラス */
    private static class TreeData {
        /**
         * Matches runs of space, tab, newline, no-break space and ideographic space, so
         * fixSpaceForID treats both full-width and half-width blanks as separators.
         */
        private static String whiteCharsPattern = "[ \t\n\u00a0\u3000]+";
        // Java言語では \s は全角空白にマッチしない
        private static String fixSpaceForID(String str){
            Text text = new Text(str);
            // Each whitespace run is deleted, and a single "-" is put in its place only when the
            // point is strictly inside the text. Example: "Rule  A " gives "Rule-A": the inner run
            // becomes "-", and the trailing run sits at pointMax, so it is simply dropped.
            while (text.reSearchForward(whiteCharsPattern)){
                // 直前・直後のキャラクタがラベルの場合(点が両端以外の場合)は -
                // で置換上書き, そうでないなら単に削除
                text.deleteRegion(text.matchBeginning(0), text.matchEnd(0));
                if (text.point() > 0 && text.point() < text.pointMax())
                    text.insert("-");
            }
            text.beginningOfBuffer();
            return text.toString();
        }

        /** 親 */ private TreeData parent;
        /** id */ private String id;
        /** label and value*/ private String label;
        /** title */ private Text title;
        /** body */ private Text body;
        /** ボディがnobreakか */ private boolean bodyNoBreak;
        /** 属性 */ private Map<String, String> attributes = new HashMap<>();
        /** 子 */ private List<TreeData> sublist = new ArrayList<>();
        /** スタイル */ private String styleSpec;
        /** カラムスパン(not implemented) */ private int colspan;
        /** 行スパン(not implemented) */ private int rowspan;
        /** サブパート名 */ private String subPartName;

        // XML準拠の TreeData 構築
        private TreeData(Element elm, TreeData p){
            // Only "tree" elements are accepted. Child trees are built recursively through the
            // loop further down with this node as parent.
            if (!elm.getNodeName().equals("tree"))
                throw new IllegalArgumentException("not a tree node: " + elm);

            parent = p;

            // 属性処理
            NamedNodeMap nnm = elm.getAttributes();
            // id and label go to their own fields. Every other attribute is kept in the attributes
            // map, and toXML writes it back unchanged.
            for (int i = 0; i < nnm.getLength(); ++i) {
                Node n = nnm.item(i);
                String name = n.getNodeName();
                if ("id".equals(name)) id = n.getNodeValue();
                else if ("label".equals(name)) label = n.getNodeValue();
                else attributes.put(name, n.getNodeValue());
            }
            // At least one of id or label is required. With only a label, the id is the parent's
            // id plus the label with blanks fixed, e.g. parent "R1" and label "check a" give
            // "R1check-a". With only an id, the label copies it.
            if (id == null && label == null){
                throw new RuntimeException("no id, no label in " + elm);
            } else if (id == null) {
                id = p.id + fixSpaceForID(label);
            } else if (label == null) {
                label = id;
            }

            // XML node に対する処理
            Element first = null;
            // Only nodes before the first child element are scanned for a subpart="..." comment.
            // Once a name is found, later comments are ignored.
            for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    first = (Element)n;
                    break;
                }else if (subPartName == null && n instanceof Comment) {
                    // コメントの内容からサブパート情報を取得する
                    Text cmt = new Text(n.getNodeValue());
                    if (cmt.reSearchForward("subpart=\"([^\"]+)\"")){
                        subPartName = cmt.matchString(1);
                    }
                }
            }
            // Walks from that first element through its following elements with XML.next,
            // dispatching on element name. The order of title, body and comment elements affects
            // how the body text is built.
            for (elm = first; elm != null; elm = XML.next(elm)){
                switch(elm.getNodeName()){
                case "title":
                    title = new Text(elm);
                    // An empty title counts as no title, so toXML and writeCell both skip it.
                    if (title.isEmpty()) title = null;
                    break;
                case "body":
                    body = new Text(elm, true);
                    if (body.isEmpty()){
                        body = null;
                    } else {
                        // A body that begins with a newline is the normal broken form: that
                        // newline is removed and bodyNoBreak stays false unless the nobreak
                        // attribute says otherwise. A body starting with anything else is treated
                        // as nobreak. toXML re-adds the newline only for broken bodies, so the
                        // text round-trips.
                        bodyNoBreak = "true".equals(XML.getString(elm, "nobreak"));
                        if (body.followingChar() == 0x0a)
                            body.deleteChar(1);
                        else
                            bodyNoBreak = true;
                    }
                    break;
                // Comment elements are appended to the body, starting on a fresh line, together
                // with the "##end##\n" marker. If no body exists yet, an empty one is created
                // first.
                case "comment":
                    Text comment = new Text(elm);
                    if (body == null) {
                        body = new Text();
                    } else {
                        body.endOfBuffer();
                        if (!body.bolp()) body.insert("\n");
                    }
                    body.insert("##end##\n", comment.toString());
                    break;
                case "tree":
                    sublist.add(new TreeData(elm, this));
                    break;
                // Unknown child elements are only logged; the rest of the tree is still read.
                default:
                    System.err.println("unknown node " + elm);
                    break;
                }
            }

            // head 削除オプションの処理
            if (plain){
                if (body == null) body = new Text();
                if (title != null) {
                    body.gotoChar(0);
                    body.insert(title);
                    body.insert("\n");
                }
                if (id != null) {
                    body.gotoChar(0);
                    body.insert(id);
                    if (title != null)
                        body.insert(" ");
                    else
                        body.insert("\n");
                }
                id = null;
                title = null;
            }
        }

        // SpreadSheet(セルベース)準拠の TreeData 構築
        private TreeData(SSCell cell){
            // Parses the cell's rich text first, then records the cell's style as a spec string
            // and any "Tact:subpart" name from the cell comment. writeCell sets that same comment
            // form.
            this(cell.getValue());
            SSStyle style = cell.getStyle();
            if (style != null) styleSpec = style.toString();
            Text comment = cell.getComment();
            if (comment != null && comment.reSearchForward("Tact:subpart=\"([^\"]+)\"")){
                subPartName = comment.matchString(1);
            }
        }

        // 各セルの値(リッチテキスト)からツリー情報を構築するもの
        private static Text.Region[] workRegions = new Text.Region[3];
        static{
            for (int i = 0; i < workRegions.length; ++i)
                workRegions[i] = new Text.Region();
        };

        /**
         * Recovers id, label, title and body from one cell's rich text. It mirrors writeCell:
         * fonts mark the id and label, italic marks the title, and a space or newline starts the
         * body.
         */
        private TreeData(Text val){
            if (val == null) throw new IllegalArgumentException("no contents");

            // Parsing reads from the point, so it is moved to the start. The caller's Text is
            // consumed and may later be kept as the body.
            val.beginningOfBuffer();

            // In plain mode the whole value becomes the body with id and label left null, so
            // writeCell writes it back unchanged.
            if (plain) {
                // テーブル中に現れるツリー記号をカットしない場合はフェーズ1
                body = val;
                return;
            }

            // id/labelを抜き出す
            // フォントの指定パターンによって id/label を特定する
            //   GRN
            //   P|INF
            //     L
            //     C
            //    NG
            // Gobal Rule No. は bold(B) / record No. は italic(I) で表示されているので
            // |-----+---+-----+---+---+----+----+-----+----+-----|
            // | B/I | B | B/I | B | B | const | I   | n/a | n/a |
            // |-----+---+-----+---+---+----+----+-----+----+-----|
            // | B/I | I | NG  | P | I | L  | C  | INF | NG |     |
            // |-----+---+-----+---+---+----+----+-----+----+-----|
            // |-----+---+-----+---+---+----+----+-----+----+-----|
            Text.Region r = new Text.Region(); // 作業用Region
            // Up to three leading font runs are read. Each is coded bold = 1, italic = 2,
            // bold-italic = 3 and shifted in two bits at a time. Reading stops at a run with no
            // font or a plain font. pos1 and pos2 remember the ends of the first and second runs.
            int patternBits = 0;
            int pos1 = -1, pos2 = -1;
            for (int i = 0; i < 3 && !val.eobp(); ++i){
                // The face is looked up at r.to, with r as the region argument. The point then
                // moves to r.to, so each pass continues after the run just read.
                Text.Face face = (Text.Face)val.getTextProperty(r.to, Text.Face.class, r);
                if (face == null) break;
                val.gotoChar(r.to);
                int bits = ((face.weight == Text.Face.Weight.BOLD? 1: 0) |
                            (face.style  == Text.Face.Style.ITALIC? 2: 0));
                if (bits == 0) break;
                patternBits = ((patternBits << 2) | bits);
                if (pos1 < 0)
                    pos1 = r.to;
                else if (pos2 < 0)
                    pos2 = r.to;
            }

            // Worked codes: one bold-italic run gives 3; bold then bold-italic gives (1 << 2) | 3
            // = 7; bold, italic, bold-italic gives (((1 << 2) | 2) << 2) | 3 = 27. In the last
            // case the italic middle run is left out of the id.
            if (patternBits == 3){       // B+ I
                label = val.substring(0, val.point());
                id = fixSpaceForID(label);
            } else if (patternBits == 7){  // B B+ I
                label = val.substring(pos1, val.point());
                id = val.substring(0, pos1) + fixSpaceForID(label);
            } else if (patternBits == 27){  // B I B+ I (NG の場合)
                label = val.substring(pos2, val.point());
                id = val.substring(0, pos1) + fixSpaceForID(label);
            } else if (patternBits != 0){
                label = val.substring(0, val.point()); // とりあえずよし
                id = fixSpaceForID(label);
            }

            // After a styled id, a space that is not followed by a newline may start an italic
            // title. The body then follows either a space (kept on the same line, nobreak) or a
            // newline.
            if (patternBits != 0){
                // もし SP + ITALIC で続いているならTitle(とりあえずのスペック)
                if (val.followingChar() == 0x20 &&
                    val.charAfter(val.point() + 1) != 0x0a){
                    // A space at the very end of the value is only reported; the italic lookup
                    // below is still attempted.
                    if (val.point() + 1 >= val.pointMax()){
                        // 矛盾 (patternBits != 0)なのでダメ
                        // ID に空白が入ると空振りする
                        System.err.println("invalid header \"" + val + "\"");
                    }
                    Text.Face face = (Text.Face)val.getTextProperty(val.point() + 1,
                                                                    Text.Face.class,
                                                                    r);
                    if (face != null && face.style == Text.Face.Style.ITALIC){
                        // 引用符で囲うなどしないとダメかも
                        title = new Text(val.substring(r.from, r.to));
                        val.gotoChar(r.to);
                    }
                }

                // label の直後に SPC があってIDと同じフォーマットで続いている場合
                // （SPCのあとが改行でない場合）
                if (val.followingChar() == 0x20){
                    body = val.subText(val.point() + 1);
                    bodyNoBreak = true;
                } else if (val.followingChar() == 0x0a){
                    body = val.subText(val.point() + 1);
                }
            } else {
                // ID/Label の抽出を正規表現で行う (行の始めから連続数字)
                val.beginningOfBuffer();
                if (val.lookingAt("([^ \n]+) *(.*)")){
                    id = val.matchString(1);
                    String str = val.matchString(2);
                    if (str.length() > 0) {
                        title = new Text(str);
                    }
                }
                // 次の行からbody
                val.forwardLine(1);
                if (!val.eobp()) body = val.subText(val.point(), val.pointMax());
                label = id;     // 外見上の value
            }
        }

        /**
         * Builds the "tree" element that the XML constructor reads back. The subpart comment is
         * placed before all child elements, which is where the constructor looks for it. Child
         * trees follow title and body in list order.
         */
        Element toXML(Document doc) {
            Element elm = doc.createElement("tree");
            // 順番的に最初のノードと考えること
            elm.setAttribute("id", id);
            elm.setAttribute("label", label);
            for (Map.Entry<String, String> entry: attributes.entrySet())
                elm.setAttribute(entry.getKey(), entry.getValue());

            if (subPartName != null){
                elm.appendChild(doc.createComment(String.format("subpart=\"%s\"", subPartName)));
            }

            if (title != null) elm.appendChild(title.toXML(doc, "title"));
            if (body != null) {
                Text xmlBody = body;
                // This mirrors the parse in the XML constructor, which removed one leading newline
                // from bodies written in the broken form. The newline goes into a copy, so the
                // stored body stays as it was.
                if (!bodyNoBreak) {
                    xmlBody = body.clone();
                    xmlBody.beginningOfBuffer();
                    xmlBody.insert("\n");
                }
                Element e = xmlBody.toXML(doc, "body");
                elm.appendChild(e);
            }
            for (TreeData sub: sublist){
                elm.appendChild(sub.toXML(doc));
            }

            return elm;
        }

        /**
         * Counts levels including this node: a leaf gives 1, a node whose deepest child is a leaf
         * gives 2. toSheet uses it to size the header merge.
         */
        private int getDepth(){
            int depth = 0;
            for (TreeData tree: sublist){
                int d = tree.getDepth();
                if (depth < d) depth = d;
            }
            return depth + 1;
        }

        /** セルを満たすルーチン */
        private void writeCell(SheetContext ctx){
            Text val = new Text();
            if (id == null){
                // id/label の区別がない場合 (plain では label が残っても id は畳み込み済み)
                val.insert(body);
            } else {
                // Compares the id with the blank-fixed label to decide which part of the id is
                // printed as the bold-italic label.
                String s = fixSpaceForID(label);
                if (id.equals(s)){
                    // id の全体が label と同じなら全部ボールド/イタリック
                    val.insert(Text.Face.boldItalic, label);
                } else if (id.endsWith(s)){
                    // id の末尾が label と同じ場合
                    //
                    int lOffset = id.length() - s.length();
                    // id.endsWith(s) without equality means lOffset is at least 1, so c1 is the id
                    // character just before the label part.
                    char c1 = id.charAt(lOffset - 1);
                    char c2 = s.charAt(0);
                    //                              1.3  -2
                    if ((Character.isLetter(c1) || Character.isDigit(c1)) &&
                        (Character.isLetter(c2) || Character.isDigit(c2))){
                        // case 1)              id と label の境界
                        //                      が英字を含む
                        val.insert(Text.Face.bold, id.substring(0, lOffset))
                            .insert(Text.Face.italic, "-")
                            .insert(Text.Face.boldItalic, label);
                    } else {
                        // case 2) id と label の境界が数字と非英字
                        val.insert(Text.Face.bold, id.substring(0, id.length() - s.length()))
                            .insert(Text.Face.boldItalic, label);
                    }
                } else {
                    // id の最後が label と異なる場合はすべての id を bold
                    val.insert(Text.Face.bold, id);
                }
                // The title is preceded by a space and made italic, which is the pattern
                // TreeData(Text) looks for after the id.
                if (title != null){
                    val.insert(" ");
                    int pos = val.point();
                    val.insert(title);
                    val.putTextProperty(pos, val.point(), Text.Face.italic);
                }
                // The separator follows bodyNoBreak: a space keeps the body on the id line, a
                // newline puts it below, and both parse back to the same flag.
                if (body != null){
                    if (bodyNoBreak)
                        val.insert(" ").insert(body);
                    else
                        val.insert("\n").insert(body);
                }
            }
            val.beginningOfBuffer();
            SSCell cell = ctx.putCell(val, styleSpec);
            if (subPartName != null){
                cell.setComment(new Text("Tact:subpart=\"" + subPartName + "\""));
            }
            // 自分の子供の処理(再帰) + 行終了処理/colspan ,rowspan 処理
            int startRow = ctx.row;
            int startCol = ctx.col;

            ctx.nextCol();      // 処理セルを子供側に移す
            if (sublist.size() == 0){
                ctx.nextRow();
            } else {
                for (TreeData sub: sublist){
                    sub.writeCell(ctx);
                }
            }

            // nextRow reset col to 0, so the start column is restored. The next sibling, written
            // by the parent's loop, then starts in this same column on the new row.
            ctx.col = startCol;

            // colspan
            int endCol = startCol;
            if (this.colspan > 0) {
                endCol = startCol + this.colspan - 1;
            }

            // rowspan 処理
            if (ctx.row - startRow > 1){
                // 子供の行から延長されるもの
                ctx.sheet.mergeCells(startRow, ctx.row - 1, startCol, endCol);
            } else if (this.rowspan > 1) {
                ctx.sheet.mergeCells(startRow, startRow + this.rowspan - 1, startCol, endCol);
            } else if (endCol > startCol) {
                ctx.sheet.mergeCells(startRow, startRow, startCol, endCol);
            }

        }
    }

    /**
     * Describes one column header: a name, one width per spanned column (the span is the list
     * size), and an optional column style spec.
     */
    private static class HeaderSpec {
        private List<Integer> widths = new ArrayList<>();
        private String name;
        private String columnStyleSpec;
        private HeaderSpec(){};
        /**
         * A width of zero or less is replaced by 70.
         */
        private HeaderSpec(int w, String n){
            if (w > 0)
                widths.add(w);
            else
                widths.add(70);
            name = n;
        }
        /**
         * Parses "name:w1:w2…". Example: "Item:80:40" gives name "Item" and widths [80, 40], a
         * span of 2. ":80" gives no name and [80]. "Item" gives a name with no widths, a span of
         * 0. toString produces this same format.
         */
        private HeaderSpec(String spec){
            int idx = spec.indexOf(":");
            if (idx < 0){
                name = spec;
            } else {
                Text buf = new Text(spec);
                if (idx > 0) {
                    name = spec.substring(0, idx);
                    buf.gotoChar(idx);
                }
                while (buf.reSearchForward(":([0-9]+)")){
                    widths.add(Integer.valueOf(buf.matchString(1)));
                }
            }
        }
        public void setWidth(int... ws){
            widths = new ArrayList<>();
            for (int w: ws) widths.add(w);
        }
        public void setName(String n){
            name = n;
        }
        public int getSpan(){
            return widths.size();
        }
        @Override
        public String toString(){
            Text buf = new Text();
            if (name != null) buf.insert(name);
            for (Integer w: widths){
                buf.printf(":%d", w);
            }
            return buf.toString();
        }
    }

    /**
     * Non-static because the sheet's backend is set to the enclosing SSBXml instance. Holds one
     * sheet plus the header metadata, column headers and tree contents used to move between the
     * tree and cell layouts.
     */
    private class SheetData {
        private SSSheet sheet;
        private Text header;
        private String domain;
        private String docName;
        private String year;
        private String ymd; // 2020-11-24 など
        private String verInfo;
        private List<HeaderSpec> columnHeaders;
        private List<TreeData> contents;
        private List<PictureData> pictures;
        private SheetData(){}
        /**
         * Reads a "sheet" element in a fixed order: an optional header, optional columnHeaders,
         * "r" rows, then "tree" elements. Each earlier part must come before the later ones to be
         * recognized.
         */
        private SheetData(Element elm){
            if (!elm.getNodeName().equals("sheet"))
                throw new IllegalArgumentException("not a sheet node: " + elm);

            // 用紙サイズ(default = A4) // TactXXX check
            String name = XML.getString(elm, "name");
            String val = XML.getString(elm, "size");
            // A4 is the default; an unknown size is logged and A4 is kept.
            short papersize = PrintSetup.A4_PAPERSIZE;
            if (val != null){
                switch (val){
                case "a4": case "A4": papersize = PrintSetup.A4_PAPERSIZE; break;
                case "A3": case "a3": papersize = PrintSetup.A3_PAPERSIZE; break;
                case "A5": case "a5": papersize = PrintSetup.A5_PAPERSIZE; break;
                case "B5": case "b5": papersize = PrintSetup.B5_PAPERSIZE; break;
                case "B4": case "b4": papersize = PrintSetup.B4_PAPERSIZE; break;
                default: System.err.println("SSBXml: unknown papersize: " + val);
                }
            }

            // 印刷方向
            boolean landscape = false;
            val = XML.getString(elm, "landscape");
            if ("true".equals(val)) landscape = true;

            // 印刷マージン (default = Standard)
            val = XML.getString(elm, "margin");
            // margin stays null when the attribute is absent or unknown, and is passed to SSSheet
            // as null.
            SSSheet.SSMargin margin = null;
            if (val != null){
                switch (val){
                case "s": case "standard": margin = SSSheet.SSMargin.Standard; break;
                case "w": case "wide": margin = SSSheet.SSMargin.Wide; break;
                case "n": case "narrow": margin = SSSheet.SSMargin.Narrow; break;
                default: System.err.println("SSBXml: unknown print margin: " + val);
                }
            }

            Element tree = XML.first(elm);
            // Counts rows used above the "r" rows: one for a header and one for columnHeaders.
            // These match the header row and column-name row that toSheet writes.
            int row = 0;

            if (tree != null && "header".equals(tree.getNodeName())){
                header = new Text(tree.getTextContent());
                domain = XML.getString(tree, "domain");
                docName = XML.getString(tree, "doc-name");
                year = XML.getString(tree, "year");
                ymd = XML.getString(tree, "ymd");
                verInfo = XML.getString(tree, "ver-info");
                // Without a sheet name, one is built as docName, "_", then year, or ymd when year
                // is absent. Example: doc-name "guide" and ymd "V" give "guide_V".
                if (name == null){
                    name = String.format("%s_%s", docName,
                                         year != null? year: ymd);
                }
                // The comma-separated HeaderSpec strings here are the same format toXML writes
                // into the header's columns attribute.
                String columns = XML.getString(tree, "columns");
                if (columns != null){
                    columnHeaders = new ArrayList<>();
                    for (String s: columns.split(","))
                        columnHeaders.add(new HeaderSpec(s));
                }
                tree = XML.next(tree);
                ++row;
            }

            sheet = new SSSheet(name, papersize, landscape, margin);

            // テーブルバックエンド設定(XML, plain, wtp)
            sheet.setBackEnd(SSBXml.this);

            // A columnHeaders element replaces any columns attribute. Each child gives a name from
            // its text, comma-separated widths and a style. An empty list is turned back to null
            // so toSheet writes no column row.
            if (tree != null && "columnHeaders".equals(tree.getNodeName())){
                // fixed width columns & column spann has not been supported.
                columnHeaders = new ArrayList<>();
                for (Element e = XML.first(tree); e != null; e = XML.next(e)){
                    HeaderSpec spec = new HeaderSpec();
                    spec.name = e.getTextContent();
                    String str = XML.getString(e, "width");
                    if (str != null){
                        String[] split = str.split(",");
                        for (String w: split)
                            spec.widths.add(Integer.valueOf(w));
                    }
                    columnHeaders.add(spec);
                    spec.columnStyleSpec = XML.getString(e, "style");
                }
                if (columnHeaders.size() == 0) columnHeaders = null;
                tree = XML.next(tree);
                ++row;
            }

            for (; tree != null && "r".equals(tree.getNodeName()); tree = XML.next(tree)){
                // skip gives the first column of the row and is clamped to 0 if negative.
                int col = XML.getInt(tree, "skip");
                if (col < 0) col = 0;
                for (Element e = XML.first(tree); e != null; e = XML.next(e)){
                    if ("c".equals(e.getNodeName())){
                        Text text = new Text(e);
                        // Empty "c" elements still advance the column, so gaps written by toXML
                        // put later cells back in their original columns.
                        if (!text.isEmpty()) sheet.putCell(text, row, col);
                        ++col;
                    }
                }
                ++row;
            }

            // Any elements before the first "tree" are passed over. With no tree, contents stays
            // null and toSheet writes only header rows and the cells already placed.
            for (; tree != null && !"tree".equals(tree.getNodeName()); tree = XML.next(tree))
                ;
            if (tree == null) return;

            // Tree XML
            sheet.setTreeDataVerified(true);
            contents = new ArrayList<>();
            // Every remaining sibling is parsed as a tree; the TreeData constructor throws on any
            // element that is not "tree".
            for (; tree != null; tree = XML.next(tree)){
                contents.add(new TreeData(tree, null));
            }
        }

        /**
         * Wraps an existing sheet only. Header, column headers and contents are inferred later by
         * createTreeData when tree XML is requested.
         */
        private SheetData(SheetContext ctx){
            sheet = ctx.sheet;
        }

        /**
         * Infers a header row, a column-name row and a tree from cell layout, walking the sheet
         * once with the cursor. It fills contents, which toXML and toSheet then use.
         */
        private void createTreeData(SheetContext ctx){
            if (ctx.sheet.numCols() == 0) return;
            // とりあえず columnHeaders を構築
            columnHeaders = new ArrayList<>();
            // Default headers carry only each column's width. They are replaced if a column-name
            // row is found further down.
            for (int i = 0; i < ctx.sheet.numCols(); ++i){
                HeaderSpec spec = new HeaderSpec();
                spec.widths.add(ctx.sheet.getColWidth(i));
                columnHeaders.add(spec);
            }

            ctx.init();

            if (ctx.eor() || ctx.eoc()) return;
            SSCell cell = ctx.getCell();
            if (cell == null) throw new IllegalArgumentException(String.format("no cell at (%d, 0)", ctx.row));
            SSStyle style = cell.getStyle();
            Text val = cell.getValue();
            if (val != null) val.beginningOfBuffer(); // こいつがないと「行頭空白」がTact文書ヘッダだと
                // 誤判定する。ので下の charAfter は値がnullでないときのみ実行する
            if ((style != null &&
                 (style.getHalign() == SSStyle.ALIGN_CENTER ||
                  style.getHalign() == SSStyle.ALIGN_RIGHT)) ||
                (val != null &&
                 val.charAfter(0) == ' ')){
                // TactXXX Check Tactデータになりえない向きの確定パターンがない．
                // まず header でないことを確認する．
                // TactXXX ヘッダ判定をより厳格化する project マージしてどうか
                CellRangeAddress range = ctx.getMergedRange();
                if (ctx.sheet.numCols() == 1 ||
                    (range != null && range.containsColumn(1))){
                    header = val.lookingAt(" +")
                        ? val.subText(val.matchEnd(0)) : val;
                    // A trailing bracket of key="value" pairs is split off as metadata. Example:
                    // Guide [domain="d" doc-name="g" year="y"] gives header "Guide", domain "d",
                    // docName "g" and year "y". headerEnd is the start of group 1, so the spaces
                    // before "[" are dropped too.
                    if (header.lookingAt(".*?( +\\[domain=\"([^\"\n]+)\"( +[^=\n]+=\"[^\"\n]+\")*\\])$")){
                        // 各種キーワード処理
                        int headerEnd = header.matchBeginning(1);
                        domain = header.matchString(2);
                        // Starts just after the closing quote of the domain value; each pass reads
                        // one key="value" pair and moves past it, ending at "]". Unknown keys are
                        // skipped.
                        for (header.gotoChar(header.matchEnd(2) + 1);
                             header.lookingAt(" +([^=\n]+)=\"([^\"\n]+)\"");
                             header.gotoChar(header.matchEnd(0))){
                            String k = header.matchString(1);
                            String v = header.matchString(2);
                            switch (k){
                            case "doc-name":
                                docName = v; break;
                            case "year":
                                year = v; break;
                            case "ymd":
                                ymd = v; break;
                            case "ver-info":
                                verInfo = v; break;
                            default:
                                // 未知のキーは無視する
                            }
                        }
                        header = header.subText(0, headerEnd);
                    }
                    ctx.nextRow();
                }
            }
            // Without a header cell, the sheet name becomes the header text.
            if (header == null) header = new Text(ctx.sheet.name());
            // ヘッダが最後の行にある場合のワークアラウンド
            if (ctx.eor() || ctx.eoc()) return;

            // Tact マークの位置を推定する(中央・右揃えが原則?(項目名が左),
            // 左バランスの場合なら先頭のスペースで判断)
            // 列を超えないことを確認する
            // TactStyle 導入時にセルにスタイルが設定されていることで
            // 「中央・右」でないとマズい
            // とりあえずは現在値だけ利用する．あとで必要がわかれば明示列を追加する．
            cell = ctx.getCell(); style = cell.getStyle(); val = ctx.getValue(); // val can be null
            // A second row passing the same alignment or leading-space test is taken as column
            // names. Each merged range becomes one HeaderSpec with a width for every column it
            // covers. Example: "A" merged over columns 0–1 and "B" in column 2 give specs A:w0:w1
            // and B:w2.
            if ((style != null &&
                 (style.getHalign() == SSStyle.ALIGN_CENTER ||
                  style.getHalign() == SSStyle.ALIGN_RIGHT)) ||
                (val != null &&
                 val.charAfter(0) == 0x20)){
                // Tact 属性を含む columnHeaders となります．
                columnHeaders = new ArrayList<>();
                HeaderSpec spec = new HeaderSpec();
                if (val != null) spec.name = val.toString();

                int span = 1;
                CellRangeAddress range = ctx.getMergedRange();
                if (range != null)
                        span = range.getLastColumn() - range.getFirstColumn() + 1;
                while (span-- > 0){
                    spec.widths.add(ctx.sheet.getColWidth(ctx.col));
                    ctx.nextCol();
                }
                columnHeaders.add(spec);

                while(!ctx.eoc()){
                    // 次のヘッダ情報を続ける．
                    spec = new HeaderSpec();
                    val = ctx.getValue();
                    if (val != null) spec.name = val.toString();
                    span = 1;
                    range = ctx.getMergedRange();
                    if (range != null)
                            span = range.getLastColumn() - range.getFirstColumn() + 1;
                    while (span-- > 0){
                        spec.widths.add(ctx.sheet.getColWidth(ctx.col));
                        ctx.nextCol();
                    }
                    columnHeaders.add(spec);
                }

                ctx.nextRow();
            }

            // data[c] holds the latest node seen in column c on the current path. A value in
            // column c becomes a child of data[c-1], and every deeper column is cleared.
            TreeData[] data = new TreeData[ctx.sheet.numCols()];

            // 最終コラムというか最終無効セルに行き当たることでの
            // シート終わりの判定ルーチンがない
            if (ctx.eor()) return;
            contents = new ArrayList<>();
            while(!ctx.eor()){
                cell = ctx.getCell(); val = ctx.getValue();
                if (val != null){
                    // A value in column 0 starts a new top-level tree and resets the whole path.
                    data[0] = new TreeData(cell);
                    contents.add(data[0]);
                    for (int i = 1; i < data.length; ++i) data[i] = null;
                }
                // 列方向に進む．処理が終わったら次の行に移る．
                while (ctx.nextCol()){
                    cell = ctx.getCell(); val = ctx.getValue();
                    if (val != null){
                        data[ctx.col] = new TreeData(cell);
                        for (int i = ctx.col + 1; i < data.length; ++i) data[i] = null;
                        // When the parent column is empty, empty-text placeholders are made from
                        // the first empty column up to col-1 and chained. Example: if only data[0]
                        // is set and a value appears in column 2, a placeholder in column 1 is
                        // added under data[0] and the value goes under it.
                        if (data[ctx.col-1] == null){
                            // 階層 skip への対応
                            for (int c = 0; ; ++c){
                                if (data[c] == null){
                                    for (; c < ctx.col; ++c){
                                        data[c] = new TreeData(new Text(""));
                                        if (c == 0){
                                            contents.add(data[c]);
                                        } else {
                                            data[c-1].sublist.add(data[c]);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        data[ctx.col-1].sublist.add(data[ctx.col]);
                    }
                }
                ctx.nextRow();
            }
        }

        /**
         * Emits either tree form or table form. Tree form builds tree data lazily if it has not
         * been built and writes header metadata as attributes. Table form gives one "r" per row
         * and one "c" per cell.
         */
        public Element toXML(Document doc, boolean asTree){
            Element elm = doc.createElement("sheet");
            elm.setAttribute("name", sheet.name());
            if (asTree) {
                // 表構造デモ
                if (contents == null) {
                    SheetContext ctx = new SheetContext();
                    ctx.sheet = this.sheet;
                    createTreeData(ctx);
                }
                if (header != null) {
                    Element h = XML.addTextNode(elm, "header", header);
                    if (domain != null) h.setAttribute("domain", domain);
                    if (docName != null) h.setAttribute("doc-name", docName);
                    if (year != null) h.setAttribute("year", year);
                    if (ymd != null) h.setAttribute("ymd", ymd);
                    if (verInfo != null) h.setAttribute("ver-info", verInfo);
                    // Column headers are written as "name:w…" strings joined by commas, which the
                    // XML constructor splits back into HeaderSpec objects.
                    if (columnHeaders != null)
                        h.setAttribute("columns", columnHeaders.stream()
                                       .map(spec -> spec.toString())
                                       .collect(Collectors.joining(",")));
                }
                if (contents != null) {
                    for (TreeData data: contents)
                        elm.appendChild(data.toXML(doc));
                }
            } else {
                // 一般表構造(表形式)
                for (int r = 0; r < sheet.numRows(); ++r){
                    Element row = doc.createElement("r");
                    int firstCol = -1, lastCol = -1;
                    for (int c = 0; c < sheet.numCols(); ++c){
                        SSCell cell = sheet.getCell(r, c);
                        Text val = sheet.getValue(r, c);
                        // Empty "c" elements fill gaps between values. Example: values only in
                        // columns 2 and 5 give skip="2", a "c" for column 2, two empty "c" for
                        // columns 3 and 4, then a "c" for column 5. A row with no values still
                        // gives an empty "r", so row positions are kept.
                        if (val != null){
                            if (firstCol < 0)
                                firstCol = c;
                            else
                                while(++lastCol < c){ // マージされるセルに因る
                                        row.appendChild(doc.createElement("c"));
                                }
                            Element e = XML.addTextNode(row, "c", val);
                            SSStyle style = cell.getStyle();
                            if (style != null && style.getBGspec() != null)
                                e.setAttribute("bg", style.getBGspec());
                            lastCol = c;
                        }
                    }
                    if (firstCol > 0)
                        row.setAttribute("skip", String.valueOf(firstCol));
                    elm.appendChild(row);
                }
            }
            return elm;
        }

        /**
         * Writes the metadata row, the column-name row and then the trees into the SSSheet held
         * here, starting at row 0 and column 0. It returns that same sheet.
         */
        SSSheet toSheet(){
            // まだ略式であるので同じBackEndのまま
            SSBackEnd backend = sheet.getBackEnd();
            if (backend != SSBXml.this){
                // 元のSpreadSheetのデータが生きていること
                // goLiteralを行なっているので元ファイルをcloseすると
                // 崩壊する
                sheet.assureLoaded();
            }
            SheetContext ctx = new SheetContext();
            ctx.sheet = this.sheet;
            // A header row is written when any metadata is present, or when docName differs from
            // the sheet name.
            if (header != null || (docName != null && !docName.equals(sheet.name()))
                || domain != null || year != null || ymd != null || verInfo != null){
                // めんどくさいのでcolumn span とかも含め自動でスパンを延長
                // あまり広く取りすぎるとあとで文字入力・編集が困るかも
                int depth = this.sheet.numCols();
                if (contents != null)
                    for (TreeData tree: contents){
                        int d = tree.getDepth();
                        if (depth < d) depth = d;
                    }
                // ヘッダに周辺情報を付記する(デモ中)
                Text headerCopy = new Text();
                if (header != null){
                    // The header text, followed by a space, is copied only when it does not begin
                    // with a space.
                    if (header.charAfter(0) != 0x20)
                        headerCopy.insert(header).insert(" "); // 行頭空白も入れとくか
                }
                // Metadata is appended only when docName is set, in the bracket form that
                // createTreeData parses, e.g. Guide  [domain="d" doc-name="g" year="y"].
                if (docName != null) {
                    headerCopy.gotoChar(headerCopy.pointMax());
                    headerCopy.insert(" [");
                    if (domain != null)
                        headerCopy.printf("domain=\"%s\" ", domain);
                    else
                        headerCopy.insert(" ");
                    headerCopy.printf("doc-name=\"%s\"", docName);
                    if (year != null) headerCopy.printf(" year=\"%s\"", year);
                    if (ymd != null) headerCopy.printf(" ymd=\"%s\"", ymd);
                    if (verInfo != null) headerCopy.printf(" ver-info=\"%s\"", verInfo);
                    headerCopy.insert("]");
                }

                // インデントマージ
                ctx.putCell(headerCopy, "c"); // style name "compact" として準備
                if (depth > 1){
                    ctx.sheet.mergeCells(0,  0,  0,  depth - 1);
                }
                ctx.nextRow();
            }
            // header は終わり

            // column headers の出力
            boolean hasHeaderTitle = false;
            if (columnHeaders != null){
                // 幅が key に含まれる場合は set
                int col = ctx.col;
                for (int i = 0; i < columnHeaders.size(); ++i){
                    HeaderSpec spec = columnHeaders.get(i);
                    for (Integer w: spec.widths){
                        if (w >= 0) ctx.sheet.setColWidth(col++, w);
                    }
                    if (spec.name != null) hasHeaderTitle = true;
                }

                // The name row is written only when at least one spec has a name. Each name cell
                // is merged across its span, and the cursor then moves past the whole span.
                if (hasHeaderTitle) {
                    for (HeaderSpec spec: columnHeaders){
                        ctx.putCell(new Text(spec.name), "c"); // style name = "TableHeader" として準備
                        int span = spec.widths.size();
                        if (span > 1){
                            ctx.sheet.mergeCells(ctx.row, ctx.row, ctx.col, ctx.col + span - 1);
                        }

                        if (spec.columnStyleSpec != null){
                            ctx.sheet.setColStyle(ctx.col, new SSStyle(spec.columnStyleSpec));
                        }
                        while (span-- > 0) ctx.nextCol();
                    }
                    ctx.nextRow();
                }
            }

            // Without tree contents the sheet is returned as built so far.
            if (contents == null) return sheet;
            // Trees are written from the current cursor row at column 0, so they follow the header
            // rows.
            for (TreeData data: contents){
                data.writeCell(ctx);
            }

            return ctx.sheet;

        }
    }

    private String title;
    @Override
    public String getTitle(){ return title; }
    @Override
    public void setTitle(String title){ this.title = title; }

    /**
     * Sheets in file or book order; the index in getSheet and removeSheetAt refers to this list.
     */
    private ArrayList<SheetData> sheets = new ArrayList<>();

    /**
     * Filled only from an SSBook. write reads the "asTree" and "xml.indent.excluded" keys from it.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * A document that cannot be read is turned into a RuntimeException naming the file.
     */
    private static Element getFirstElement(String filename)
    {
        Document doc = XML.readDocument(new File(filename));
        if (doc == null) throw new RuntimeException(String.format("invalid XML file: %s", filename));
        return (Element)doc.getFirstChild();
    }

    SSBXml(){}

    public SSBXml(String filename)
        throws IOException
    {
        this(getFirstElement(filename));
    }

    /**
     * The root's title attribute becomes the book title, and each child element becomes a
     * SheetData, which throws if it is not a "sheet".
     */
    public SSBXml(Element elm){
        title = XML.getString(elm, "title");
        for (elm = XML.first(elm); elm != null; elm = XML.next(elm)){
            sheets.add(new SheetData(elm));
        }
    }

    /**
     * One context is reused for all sheets. Each SheetData keeps only the sheet reference, so the
     * shared cursor state does not carry over.
     */
    public SSBXml(SSBook book){
        properties.putAll(book.properties);
        sheets = new ArrayList<>();
        SheetContext ctx = new SheetContext();
        for (SSSheet sheet: book.getSheets()){
            ctx.sheet = sheet;
            ctx.init();
            sheets.add(new SheetData(ctx));
        }
    }

    @Override
    public void loadSheet(int i, SSSheet sheet){};

    private static String defaultStyleSpec = "wtp9|1111|";
    @Override
    public String getDefaultStyleSpec(){ return defaultStyleSpec; }
    @Override
    public void setDefaultStyleSpec(String spec){};

    /**
     * Each call runs toSheet, which writes header, column and tree cells again into the stored
     * sheet.
     */
    @Override
    public SSSheet getSheet(int i){
        return sheets.get(i).toSheet();
    }

    @Override
    public int getNumberOfSheets(){ return sheets.size(); }

    @Override
    public void removeSheetAt(int idx){
        sheets.remove(idx);
    }

    @Override
    public int getSelectedSheetNum(){ return 0; }

    @Override
    public void close(){}

    /**
     * asTree depends only on whether the key is present, not on its value. The excluded-indent
     * setting is a comma-separated list passed to the XML writer.
     */
    @Override
    public void write(String fname, String sheetName)
        throws IOException
    {
        boolean asTree = properties.containsKey("asTree");
        String indentExcluded = properties.get("xml.indent.excluded");
        Document doc = XML.newDocument();
        doc.appendChild(toXML(doc, asTree));
        if (indentExcluded != null)
            XML.writeDocument(doc, new File(fname), indentExcluded.split(","));
        else
            XML.writeDocument(doc, new File(fname), true);
    }

    /**
     * The root name records the form: "XMLtable" for tree form, "SpreadSheet" for table form.
     * Sheets whose SSSheet has a mainPartName are gathered per part name in a local map rather
     * than appended here.
     */
    public Element toXML(Document doc, boolean asTree){
        Element elm = doc.createElement(asTree? "XMLtable": "SpreadSheet");
        if (title != null){
            elm.setAttribute("title", title);
        }
        Map<String, List<Element>> parts = new HashMap<>();
        for (SheetData sheetData: sheets){
            Element e = sheetData.toXML(doc, asTree);
            if (sheetData.sheet.mainPartName == null){
                elm.appendChild(e);
                continue;
            }
            List<Element> subparts = parts.get(sheetData.sheet.mainPartName);
            if (subparts == null){
                subparts = new ArrayList<>();
                parts.put(sheetData.sheet.mainPartName, subparts);
            }
            subparts.add(elm);
        }
        return elm;
    }

    @Override
    public boolean isEncrypted() { return false; }
    /**
     * No encryption is supported: setting or checking a password always returns true.
     */
    @Override
    public boolean setPassword(String password, boolean forEncryption) { return true; }
    @Override
    public boolean checkPassword(String password) { return true; }

    /**
     * A new empty map is returned; the properties copied from an SSBook are not exposed here.
     */
    @Override
    public Map<String, String> listProperties(){
        return new HashMap<>();
    }


}
