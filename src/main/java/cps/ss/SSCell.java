/*
 * Holds one spreadsheet cell's content and presentation: a Text value, an SSStyle, a comment,
 * in-box text, a hyperlink, a cell type, an image, a chart, free key/value properties and a
 * zero-height flag. Cells are built either directly from strings, numbers or images, or from a POI
 * Cell read through SSBExcelOld. In that case the POI value becomes Text, a string value can be
 * decrypted through a Text.Decrypter, and the style is taken from the book's style table. The
 * border and background setters derive a new style from the current one, or look one up when the
 * cell has none.
 */
package cps.ss;

import cps.util.Text;

import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * SSCell - SpreadSheet Cell を扱う .
 */
public class SSCell implements Cloneable {
	/**
	 * セルの書式
	 **/
	public enum CellDateFormat {
		/**
		 * Each constant pairs an Excel built-in format index with the DateFormat that renders it,
		 * and NONE's id of -1 is what getFormt falls back to.
		 */
		NONE(-1, new SimpleDateFormat("yyyy/MM/dd")),
		FORMAT_14(14, new SimpleDateFormat("yyyy/M/d")),
		FORMAT_58(58, new SimpleDateFormat("GGGGyy年M月d日", Locale.JAPANESE)),
		;
		
		private int formatId;
		private DateFormat dateFormat;
		
		CellDateFormat(int format, DateFormat dateFormat) {
			this.formatId = format;
			this.dateFormat = dateFormat;
		}
		
		public DateFormat getDateFormat() {
			return dateFormat;
		}
		
		public int getFormatNo() {
			return formatId;
		}
		
		/** フォーマット番号で選択、該当が無ければNONE **/
		public static CellDateFormat getFormt(int formatId) {
			for (CellDateFormat elm : values()) {
				if (elm.getFormatNo() == formatId) {
					return elm;
				}
			}
			return NONE;
		}
	
		/** サポートしてるフォーマット **/
		public static boolean contains(int formatId) {
			for (CellDateFormat elm : values()) {
				if (elm.getFormatNo() == formatId) {
					return true;
				}
			}
			return false;
		}
	}
	
	protected static SimpleDateFormat dateFormat =
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared formatter used by the formula fallback to render a cached numeric value as the cell's
	 * format shows it.
	 */
	private static DataFormatter dataFormatter = new DataFormatter();
	private Text text;
	private SSStyle style;
	private Text comment;
	private Text inboxText;
	private String link;
	/**
	 * Defaults to STRING for cells built from text, and the numeric constructors switch it to
	 * NUMERIC.
	 */
	private CellType cellType = CellType.STRING;
	private BufferedImage image;
	
	/**
	 * Created lazily by put, so get returns null until the first put.
	 */
	private Properties props;

	private SSChart chart;

	// セルの高さをゼロにするかのフラグ
	private boolean zeroHeight;

	public SSCell() {
	}

	public SSCell(String value) {
		this(new Text(new String[]{value}), null);
	}

	public SSCell(Text text) {
		this(text, null);
	}

	public SSCell(String value, String spec) {
		this(new Text(new String[]{value}), spec);
	}

	/**
	 * A null spec leaves style null, and any other spec is resolved through SSStyle.find.
	 */
	public SSCell(Text text, String spec) {
		this.text = text;
		if(spec != null) {
			style = SSStyle.find(spec);
		}
	}

	/**
	 * The value is stored as text, so 1.5 becomes "1.5" and 2.0 becomes "2.0", and the type is
	 * then set to NUMERIC.
	 */
	public SSCell(double val, String spec) {
		this(String.valueOf(val), spec);
		this.setType(CellType.NUMERIC);
	}

	public SSCell(int val, String spec) {
		this(String.valueOf(val), spec);
		this.setType(CellType.NUMERIC);
	}

	/**
	 * The text stays null, so toString returns null for an image cell.
	 */
	public SSCell(BufferedImage image) {
		this.image = image;
		this.setType(CellType.BLANK);
	}

	SSCell(Cell pCell, SSBExcelOld book) {
		this(pCell, book, null);
	}

	/**
	 * The book must be non-null and its styleTable must cover the cell's style index. The
	 * decrypter may be null, which leaves strings as read.
	 */
	SSCell(Cell pCell, SSBExcelOld book, Text.Decrypter decrypter) {
		cellType = pCell.getCellType();
		switch (cellType) {
		case NUMERIC:
			// Only the integer part of the date serial is kept, so 45000.75 becomes "45000" and
			// the time of day is dropped.
			if (DateUtil.isCellDateFormatted(pCell)) {
				double v = pCell.getNumericCellValue();
				// 日付セルはシリアル値の整数部をそのまま保持する
				text = new Text(new String[]{String.valueOf((int)v)});
				break;
			}
			double v = pCell.getNumericCellValue();
			// Integral values print without a fraction, so 3.0 gives "3" while 2.5 gives "2.5".
			if (Math.floor(v) == v) {
				text = new Text(new String[]{String.valueOf((long)v)});
			} else {
				text = new Text(new String[]{String.valueOf(v)});
			}
			break;
		case FORMULA:
			// evaluateInCell replaces the formula in the POI cell with its result, and the
			// recursive constructor converts that plain cell; only its text is kept, and the style
			// comes from pCell below.
			try {
				Workbook bk = pCell.getSheet().getWorkbook();
				CreationHelper helper = bk.getCreationHelper();
				FormulaEvaluator evaluator = helper.createFormulaEvaluator();
				SSCell c = new SSCell(evaluator.evaluateInCell(pCell), book, decrypter);
				text = c.text;
			} catch (Exception excep) {
				// If evaluation throws, the cached value is tried as a number; getNumericCellValue
				// throws for a string result, which moves on to the string fallback.
				try {
					pCell.getNumericCellValue();
					text = new Text(new String[]{dataFormatter.formatCellValue(pCell)});
				} catch (Exception e) {
					// A cached string result is decrypted by the same ##end## rule as the STRING
					// case, and if that also fails a placeholder naming the type is stored.
					try {
						text = new Text(new String[]{pCell.getStringCellValue()});
						if(decrypter != null) {
							// ##end## 行があればその次の行以降だけを復号する
							if(text.lookingAt("##end##$")) {
								text.forwardLine(1);
								text.narrowToRegion(text.point(), text.pointMax());
								text = decrypter.decrypt(text);
								text.widen();
							} else {
								text = decrypter.decrypt(text);
							}
						}
					} catch (Exception ex) {
						text = new Text(new String[]{"!Unsupporetd CellType!: " + pCell.getCellType()});
					}
				}
			}
			// The evaluated value's type; a formula that could not be evaluated is kept as its text.
			cellType = pCell.getCellType() == CellType.FORMULA ? CellType.STRING : pCell.getCellType();
			break;
		case STRING:
			text = new Text(new String[]{pCell.getStringCellValue()});
			if(decrypter != null) {
				// ##end## 行があればその次の行以降だけを復号する
				if(text.lookingAt("##end##$")) {
					// forwardLine skips the marker line and narrowing makes decrypt see only the
					// rest. widen on the result brings the marker line back into view, and the
					// point is rewound to the start.
					text.forwardLine(1);
					text.narrowToRegion(text.point(), text.pointMax());
					text = decrypter.decrypt(text);
					text.widen();
					text.beginningOfBuffer();
				} else {
					text = decrypter.decrypt(text);
				}
			}
			// Applied after decryption, so decrypted CRLF line ends also become LF.
			sanitizeText(text);
			break;
		case BLANK:
			break;
		// Types not handled above, such as BOOLEAN or ERROR, become a placeholder string.
		default:
			text = new Text(new String[]{"!Unsupporetd CellType!: " + pCell.getCellType()});
		}
		CellStyle pStyle = pCell.getCellStyle();
		// The POI style index selects the book's SSStyle instance, so cells with the same style
		// share one object.
		style = book.styleTable[pStyle.getIndex()];
	}
	
	/**
	 * text, style, inboxText and props are copied. comment, image, chart and link are shared with
	 * the original, and the catch path returns null.
	 */
	public SSCell clone() {
		SSCell copy = null;
		try {
			copy = (SSCell)super.clone();
			if (text != null) {
				copy.text = text.clone();
			}
			if(style != null) {
				copy.style = style.clone();
			}
			if (inboxText != null) {
				copy.inboxText = inboxText.clone();
			}
			if(props != null) {
				copy.props = (Properties)props.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return copy;
	}
	
	/**
	 * Each CR found is deleted only when LF follows, so "a\r\nb" becomes "a\nb" while a lone CR
	 * stays; the point is left at the start.
	 */
	public static void sanitizeText(Text text) {
		text.beginningOfBuffer();
		while(text.searchForward("\r")) {
			if(text.followingChar() =='\n') {
				text.deleteChar(-1);
			}
		}
		text.beginningOfBuffer();
	}
	
	public Text getValue() {
		return text;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public String toString() {
		return (text != null) ? text.toString() : null;
	}
	
	public SSStyle getStyle() {
		return style;
	}
	
	/**
	 * Only the value is replaced, and the cell type is left as it was.
	 */
	public void setValue(String value) {
		text = new Text(new String[]{value});
	}
	
	public void setValue(Text text) {
		this.text = text;
	}
	
	/**
	 * A null spec clears the style instead of keeping the old one.
	 */
	public void setStyle(String spec) {
		if(spec != null) {
			style = SSStyle.find(spec);
		} else {
			style = null;
		}
	}
	
	public void setStyle(SSStyle style) {
		this.style = style;
	}
	
	public void setComment(Text comment) {
		this.comment = comment;
	}

	public void setComment(String comment) {
		this.comment = new Text(new String[]{comment});
	}

	/**
	 * Rewinds the shared comment's point before returning it, so callers read it from the start.
	 */
	public Text getComment() {
		if (comment != null) {
			comment.beginningOfBuffer();
		}
		return this.comment;
	}

	/**
	 * Without a style the spec is looked up directly; otherwise the style returned by setBorder
	 * replaces the current one.
	 */
	public void setBorder(String spec) {
		if(style == null) {
			style = SSStyle.find(spec);
		} else {
			style = style.setBorder(spec);
		}
	}

	public void setBorder(short[] border) {
		if(style == null) {
			style = SSStyle.find(border);
		} else {
			style = style.setBorder(border);
		}
	}
	
	public void setBG(String spec) {
		if(style == null) {
			style = SSStyle.find(spec);
		} else {
			style = style.setBG(spec);
		}
	}

	public void setInboxText(Text text) {
		this.inboxText = text;
	}

	public Text getInboxText() {
		return this.inboxText;
	}
	
	public void setHyperLink(String link) {
		this.link = link;
	}
	
	public String getHyperLink() {
		return this.link;
	}
	
	public void setType(CellType type) {
		this.cellType = type;
	}
	
	public CellType getType() {
		return this.cellType;
	}
	
	/**
	 * マルチフォーマット対応のコンテンツの取得.
	 * @param key	任意のキー
	 * @return		キーに対応する値を返す
	 */
	public String get(String key) {
		// Returns null both when nothing was ever put and when the key is missing.
		return (props != null) ? props.getProperty(key) : null;
	}
	
	/**
	 * マルチフォーマット対応のコンテンツの格納
	 * @param key	任意のキー
	 * @param val	キーを持つ任意の値
	 */
	public void put(String key, String val) {
		if(props == null) {
			props = new Properties();
		}
		props.setProperty(key, val);
	}

	/**
	 * セルの高さをゼロに指定する
	 */
	public void setZeroHeight(boolean flag) {
		zeroHeight = flag;
	}

	/**
	 * セルの高さをゼロにする => true
	 */
	public boolean isZeroHeight() {
		return zeroHeight;
	}

	public void setChart(SSChart chart) {
		this.chart = chart;
	}
	
	public SSChart getChart() {
		return this.chart;
	}
}
