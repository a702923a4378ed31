/*
 * Turns a compact style string into spreadsheet cell formatting and back. The constructor matches
 * the string against StyleRegex and fills wrap, alignment, indent, rotation, font size, border,
 * background, font flag and number format fields, with -1 or null meaning unset. merge, setBorder,
 * setBG and diff rebuild spec strings from those fields in the same group order. find interns
 * styles in Pool by their exact spec, and find(CellStyle) first turns an Apache POI style into
 * such a spec, so pooled instances are shared.
 */
package cps.ss;

import cps.util.Text;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class SSStyle implements Cloneable {
  /**
   * Codes are the ordinals of the POI enums, so every real value is zero or more and -1 can mark
   * an attribute as unset throughout the class.
   */
  public static short VERTICAL_TOP =
    (short) VerticalAlignment.TOP.ordinal();
  public static short VERTICAL_CENTER =
    (short) VerticalAlignment.CENTER.ordinal();
  public static short VERTICAL_BOTTOM =
    (short) VerticalAlignment.BOTTOM.ordinal();
  public static short ALIGN_LEFT =
    (short) HorizontalAlignment.LEFT.ordinal();
  public static short ALIGN_CENTER =
    (short) HorizontalAlignment.CENTER.ordinal();
  public static short ALIGN_CENTER_SELECTION =
    (short) HorizontalAlignment.CENTER_SELECTION.ordinal();
  public static short ALIGN_RIGHT =
    (short) HorizontalAlignment.RIGHT.ordinal();
  public static short ALIGN_JUSTIFY =
    (short) HorizontalAlignment.JUSTIFY.ordinal();
  public static short BORDER_NONE =
    (short) BorderStyle.NONE.ordinal();
  public static short BORDER_THIN =
    (short) BorderStyle.THIN.ordinal();
  public static short BORDER_MEDIUM =
    (short) BorderStyle.MEDIUM.ordinal();
  public static short BORDER_THICK =
    (short) BorderStyle.THICK.ordinal();

  /**
   * Any value other than top or center, including unset, gives "b".
   */
  private static String ValignToMnemonic(short valign) {
    return valign == VERTICAL_TOP ? "t" :
      valign == VERTICAL_CENTER ? "m" : "b";
  }
  /**
   * Center-selection shares "c" with center, so it reads back as plain center; every other
   * alignment, such as general, falls to "j".
   */
  private static String HalignToMnemonic(short halign) {
    return halign == ALIGN_LEFT ? "l" :
      halign == ALIGN_CENTER ? "c" : 
      halign == ALIGN_CENTER_SELECTION ? "c" :
      halign == ALIGN_RIGHT ? "r" : "j";
  }
  /**
   * Negative means unset and prints "."; any style other than none, thin or medium, a dashed one
   * for instance, is written as thick "3".
   */
  private static String BorderToMnemonic(short border) {
    return border < 0 ? "." :
      border == BORDER_NONE ? "0" :
      border == BORDER_THIN ? "1" :
      border == BORDER_MEDIUM ? "2" : "3";
  }
  /**
   * spec is a whole border group such as "|12.0|", so its four codes start after the leading bar
   * and go top, left, bottom, right, the same order find(CellStyle) uses; lookups go through
   * MnemonicTable, which the constructor fills.
   */
  private static void ParseBorderSpec(String spec, short[] border) {
    for (int i=0; i<4; i++)
      border[i] = MnemonicTable[spec.charAt(1+i)];
  }

  private static Pattern StyleRegex = Pattern.compile(
    "\\A([wu])?([tmb])?([lcrj])?(i[0-9]+)?([/-])?(p[0-9]+)?(\\|[.0-3]{4}\\|)?(@?[A-Za-z][A-Za-z0-9_]*[A-Za-z]|#[0-9A-Fa-f]{6}(,[0-9A-Fa-f]{6})*)?(\\|[BIL]\\|)?(=[^=]+=)?$");
  /**
   * Parsed attributes; -1 or null means the spec did not set it, which merge and diff rely on to
   * tell set values from defaults.
   */
  byte  wrapped = -1;
  short valign = -1;
  short halign = -1;
  short rotated = -1;
  short fontsize = -1;
  int   indent = 0;
  short[] border = null;
  byte bg[] = null;
  int[] gradation = null;
  boolean horizontalGradation = true;
  String bgName = null;
  Text.Face.Weight fontWeight = Text.Face.Weight.NORMAL;
  Text.Face.Style fontStyle = Text.Face.Style.NORMAL;
  String dataFormat = null;
  /**
   * spec is the full string, baseSpec the text of groups 1 to 6, borderSpec and bgSpec the raw
   * border and background groups; the rebuilding methods join them back together.
   */
  private String spec, baseSpec, borderSpec, bgSpec;

  /**
   * Indexed by character; entries not assigned in the constructor stay -1.
   */
  private static short[] MnemonicTable = new short[127];

  public SSStyle(String spec) {
    // The static table is reset and refilled on each construction, before any lookup below uses
    // it.
    for (int i=MnemonicTable.length -1; i>=0; i--)
      MnemonicTable[i] = -1;
    MnemonicTable['t'] = VERTICAL_TOP;
    MnemonicTable['m'] = VERTICAL_CENTER;
    MnemonicTable['b'] = VERTICAL_BOTTOM;
    MnemonicTable['l'] = ALIGN_LEFT;
    MnemonicTable['c'] = ALIGN_CENTER;
    MnemonicTable['r'] = ALIGN_RIGHT;
    MnemonicTable['j'] = ALIGN_JUSTIFY;
    MnemonicTable['.'] = -1;
    MnemonicTable['0'] = BORDER_NONE;
    MnemonicTable['1'] = BORDER_THIN;
    MnemonicTable['2'] = BORDER_MEDIUM;
    MnemonicTable['3'] = BORDER_THICK;

    Matcher m = StyleRegex.matcher(spec);
    if (!m.find())
      throw new IllegalArgumentException("Invalid style spec: " + spec);
    this.spec = spec;
    String bSpec = "";
    // An unmatched group has start and end of -1, so this test means the group is present; bSpec
    // collects groups 1 to 6 in their original text, e.g. "wtc" from "wtc|1111|".
    if (m.start(1) < m.end(1)) {
      wrapped = (byte) (spec.charAt(m.start(1)) == 'w' ? 1 : 0);
      bSpec = m.group(1);
    } else {
      bSpec = "";
    }
    if (m.start(2) < m.end(2)) {
      valign = MnemonicTable[spec.charAt(m.start(2))];
      bSpec += m.group(2);
    }
    if (m.start(3) < m.end(3)) {
      halign = MnemonicTable[spec.charAt(m.start(3))];
      bSpec += m.group(3);
    }
    if (m.start(4) < m.end(4)) {
      // Skips the leading letter: "i3" gives indent 3.
      indent = Integer.parseInt(spec.substring(m.start(4)+1, m.end(4)));
      bSpec += m.group(4);
    }
    if (m.start(5) < m.end(5)) {
      // "/" means rotated 90 degrees and "-" means explicitly not rotated (0), unlike an absent
      // group, which leaves -1.
      rotated = (short) (spec.charAt(m.start(5)) == '/' ? 90 : 0);
      bSpec += m.group(5);
    }
    if (m.start(6) < m.end(6)) {
      fontsize = (short) Integer.parseInt(spec.substring(m.start(6)+1, m.end(6)));
      bSpec += m.group(6);
    }
    baseSpec = bSpec;
    if (m.start(7) < m.end(7)) {
      border = new short[4];
      borderSpec = m.group(7);
      ParseBorderSpec(borderSpec, border);
    } else {
      borderSpec = null;
    }  // for border
    if (m.start(8) < m.end(8)) {
      bgSpec = m.group(8);
      // Starts at -1; each hex branch overwrites it with a value from 0 to 0xFFFFFF, so only a
      // colour name for which colorNameToRGB returns a negative value ends up in bgName.
      int rgb = 0xFFFFFFFF;
      if (bgSpec.charAt(0) == '#') {
        if (bgSpec.indexOf(",") > 0) {
          // For "#FF0000,0000FF" the steps are {0xFF0000, 0x0000FF}; the first one also serves as
          // the flat colour.
          String[] split = bgSpec.substring(1).split(", *");
          if (split.length < 2)
            System.err.println("invalid gradation spec: " + bgSpec);
          gradation = new int[split.length];
          for (int i=0; i<split.length; i++) {
            gradation[i] = Integer.parseInt(split[i], 16);
          }
          rgb = gradation[0];
          horizontalGradation = true;
        } else if (bgSpec.indexOf(".") > 0) {
          String[] split = bgSpec.substring(1).split("\\. *");
          if (split.length < 2)
            System.err.println("invalid gradation spec: " + bgSpec);
          gradation = new int[split.length];
          for (int i=0; i<split.length; i++) {
            gradation[i] = Integer.parseInt(split[i], 16);
          }
          rgb = gradation[0];
          horizontalGradation = false;
        } else {
          rgb = Integer.parseInt(bgSpec.substring(1), 16);
        }
      } else {
        if (bgSpec.charAt(0) == '@')
          bgSpec = bgSpec.substring(1);
        rgb = Text.colorNameToRGB(bgSpec.toLowerCase());
      }
      // Splits 0xFF8000 into bytes 0xFF, 0x80, 0x00 (signed, so -1, -128, 0).
      if (rgb >= 0) {
        bg = new byte[3];
        bg[0] = (byte)(rgb >> 16);
        bg[1] = (byte)((rgb >> 8) & 0xff);
        bg[2] = (byte)(rgb & 0xff);
      } else {
        bgName = bgSpec;
      }
    } else {
      bgSpec = null;
    }
    if (m.start(10) < m.end(10)) {
      String styleSpec = m.group(10);
      if (styleSpec.charAt(1) == 'B') {
        fontWeight = Text.Face.Weight.BOLD;
      } else if (styleSpec.charAt(1) == 'I') {
        fontStyle = Text.Face.Style.ITALIC;
      } else if (styleSpec.charAt(1) == 'L') {
        fontWeight = Text.Face.Weight.BOLD;
        fontStyle = Text.Face.Style.ITALIC;
      }
    }
    if (m.start(11) < m.end(11)) {
      dataFormat = m.group(11);
      // Strips the surrounding = signs; "=General=" ends up the same as having no format group.
      dataFormat = dataFormat.substring(1, dataFormat.length()-1);
      if (dataFormat.equals("General"))
        dataFormat = null;
    }
  }  // end of SSStyle(String spec)

  /**
   * Field copy plus fresh border and bg arrays; the gradation array stays shared with the source.
   */
  @Override public SSStyle clone() {
    SSStyle copy = null;
    try {
      copy = (SSStyle) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
    if (border != null)
      copy.border = Arrays.copyOf(border, border.length);
    if (bg != null)
      copy.bg = Arrays.copyOf(bg, bg.length);
    return copy;
  }

  /**
   * Overlays every attribute that other sets onto this object in place and rebuilds spec from the
   * result. Because find hands out shared Pool instances, calling this on one of them changes it
   * for every holder.
   */
  public void merge(SSStyle other) {
    if (other.wrapped >= 0)
      wrapped = other.wrapped;
    if (other.valign >= 0)
      valign = other.valign;
    if (other.halign >= 0)
      halign = other.halign;
    if (other.rotated >= 0)
      rotated = other.rotated;
    if (other.fontsize >= 0)
      fontsize = other.fontsize;
    if (other.indent > 0)
      indent = other.indent;
    if (other.border != null) {
      if (border == null) {
        border = Arrays.copyOf(other.border, other.border.length);
        borderSpec = other.borderSpec;
      } else {
        // Sides merge one by one: other's negative entries keep ours, so "|1...|" over "|2222|"
        // gives "|1222|".
        for (int i=0; i < border.length; i++)
          if (other.border[i] >= 0)
            border[i] = other.border[i];
        borderSpec = getBorderSpec(border);
      }
    }
    if (other.bg != null) {
      bg = other.bg.clone();
      bgSpec = other.bgSpec;
    } else if (other.bgName != null) {
      bgName = other.bgName;
      bgSpec = other.bgSpec;
    }
    // Regenerated from the fields rather than kept, so the text can differ from the parse input,
    // e.g. "p09" becomes "p9".
    baseSpec = "";
    if (wrapped >=0) {
      baseSpec = wrapped == 0 ? "u" : "w";
    }
    if (valign >= 0)
      baseSpec += ValignToMnemonic(valign);
    if (halign >= 0)
      baseSpec += HalignToMnemonic(halign);
    if (indent > 0)
      baseSpec += String.format("i%d", indent);
    if (rotated >= 0)
      baseSpec += (rotated == 90 ? "/" : "-");
    if (fontsize > 0)
      baseSpec += String.format("p%d", fontsize);
    spec = baseSpec;
    if (borderSpec != null)
      spec += borderSpec;
    if (bgSpec != null)
      spec += bgSpec;
    if (other.fontWeight != Text.Face.Weight.NORMAL) {
      fontWeight = other.fontWeight;
    }
    if (other.fontStyle != Text.Face.Style.NORMAL) {
      fontStyle = other.fontStyle;
    }
    if (other.gradation != null) {
      gradation = other.gradation;
      horizontalGradation = other.horizontalGradation;
    }
    if (other.dataFormat != null)
      dataFormat = other.dataFormat;
    // Font and format go last so the spec keeps the regex group order.
    spec += getFontAndFormatSpec();
  } //merge()

  /** The font flag and the data format, as they end a spec: "|B|=0.00=", or "" with neither. */
  private String getFontAndFormatSpec() {
    String str = "";
    if (fontWeight != Text.Face.Weight.NORMAL ||
        fontStyle != Text.Face.Style.NORMAL)
      str += "|" +
        (fontWeight != Text.Face.Weight.NORMAL ?
         (fontStyle != Text.Face.Style.NORMAL ? "L" : "B") : "I") +
        "|";
    if (dataFormat != null)
      str += "=" + dataFormat + "=";
    return str;
  }

  public short[] getBorder() { return border; }

  /**
   * Thin top, unset left, no bottom and medium right give "|1.02|".
   */
  private static String getBorderSpec(short[] border) {
    String str = "|";
    for (int i=0; i<4; i++)
      str += BorderToMnemonic(border[i]);
    return str+"|";
  }

  SSStyle setBorder(String spec) {
    short[] border = new short[4];
    ParseBorderSpec(spec, border);
    return setBorder(border);
  }

  /**
   * Returns a pooled style instead of changing this one; negative entries keep the existing side,
   * or become "." when this style has no border yet.
   */
  SSStyle setBorder(short[] border) {
    String base = baseSpec == null ? "" : baseSpec; 
    String bgcolor = bgSpec == null ? "" : bgSpec;
    if (this.border == null)
      return SSStyle.find(base + getBorderSpec(border) + bgcolor + getFontAndFormatSpec());
    short[] b = new short[4];
    for (int i=0; i<4; i++) // negative entries keep the current border
      b[i] = border[i] < 0 ? this.border[i] : border[i];
    return SSStyle.find(base + getBorderSpec(b) + bgcolor + getFontAndFormatSpec());
  }

  /**
   * color must be background group text such as "#FFFF00" or a colour name; it replaces bgSpec,
   * and the new style comes from find.
   */
  SSStyle setBG(String color) {
    return SSStyle.find((baseSpec != null ? baseSpec : "") +
                        (borderSpec != null ? borderSpec : "") + color + getFontAndFormatSpec());
  }

  public String getBGspec() { return bgSpec; }

  /**
   * Writes in spec notation the checked attributes that other sets differently from this one, or
   * null when both specs are equal. A border group is emitted for all four sides, taking other's
   * side where it is set and different and ours otherwise; other's RGB background is always
   * appended.
   */
  String diff(SSStyle other) {
    if (spec.equals(other.spec))
      return null;
    String str = "";
    if (other.wrapped >= 0 && wrapped != other.wrapped) {
      str += other.wrapped == 0 ? "u" : "w";
    }
    if (other.valign >= 0 && valign != other.valign) {
      str += ValignToMnemonic(other.valign);
    }
    if (other.halign >= 0 && halign != other.halign) {
      str += HalignToMnemonic(other.halign);
    }
    if (other.rotated >= 0 && rotated != other.rotated) {
      str += (other.rotated == 0 ? "-" : "/");
    }
    if (other.fontsize >= 0 && fontsize != other.fontsize) {
      str += "p" + other.fontsize;
    }
    if (other.border != null) {
      str += "|";
      if (border == null) {
        for (int i=0; i<4; i++)
          str += BorderToMnemonic(other.border[i]);
      } else {
        for (int i=0; i<4; i++) {
          if (other.border[i] >= 0 && border[i] != other.border[i]) 
            str += BorderToMnemonic(other.border[i]);
          else
            str += BorderToMnemonic(border[i]);
        }
      }
      str += "|";
    }
    if (other.bg != null) {
      str += String.format("#%02X%02X%02X",
                           other.bg[0],
                           other.bg[1],
                           other.bg[2]);
    }
    if (other.dataFormat != null && !other.dataFormat.equals(dataFormat))
      str += "=" + other.dataFormat + "=";
    return str;
  }

  /**
   * Keyed by exact spec text, so "p9" and "p09" yield separate instances.
   */
  static Map<String,SSStyle> Pool = new HashMap<String,SSStyle>();

  /**
   * Resolved once by reflection, taking whichever of getRGB or getRgb XSSFColor has; if neither is
   * found it stays null, and the invoke in find(CellStyle) lands in its catch and leaves bg null.
   */
  private static Method getRGB;

  static {
    Class<XSSFColor> clazz;
    try {
      String fullName = "org.apache.poi.xssf.usermodel.XSSFColor";
      clazz = (Class<XSSFColor>) Class.forName(fullName);
      try {
        getRGB = clazz.getMethod("getRGB");
      } catch (Exception e) {
        getRGB = clazz.getMethod("getRgb");
      }
    } catch (Exception e) {}
  }

  /**
   * Creates and caches on first use; an invalid spec throws from the constructor and nothing is
   * cached.
   */
  static public SSStyle find(String spec) { //pool and find
    SSStyle style = Pool.get(spec);
    if (style == null) {
      style = new SSStyle(spec);
      Pool.put(spec, style);
    }
    return style;
  }

  /**
   * Border-only style with codes in top, left, bottom, right order.
   */
  static public SSStyle find(short[] border) {
    String spec = "|" +
      BorderToMnemonic(border[0]) +
      BorderToMnemonic(border[1]) +
      BorderToMnemonic(border[2]) +
      BorderToMnemonic(border[3]) + "|";
    return SSStyle.find(spec);
  }

  static SSStyle find(CellStyle pStyle) {
    return find(pStyle, null);
  }

  /**
   * book is only used for HSSF styles, whose font is looked up through the workbook. The spec
   * always carries wrap, both alignments, rotation and a border group; unwrapped, top, left, 11
   * point, thin borders, yellow fill and bold give "utl-p11|1111|#FFFF00|B|".
   */
  static SSStyle find(CellStyle pStyle, Workbook book) {
    String wrapped = (pStyle.getWrapText() ? "w" : "u");
    short valign = (short) pStyle.getVerticalAlignment().ordinal();
    short halign = (short) pStyle.getAlignment().ordinal();
    int indent = pStyle.getIndention();
    int rotation = pStyle.getRotation();
    short[] border = new short[] {
      (short) pStyle.getBorderTop().ordinal(),
      (short) pStyle.getBorderLeft().ordinal(),
      (short) pStyle.getBorderBottom().ordinal(),
      (short) pStyle.getBorderRight().ordinal()
    };
    HSSFCellStyle hssfStyle = null;
    short fontsize = -1;
    Text.Face.Weight weight = Text.Face.Weight.NORMAL;
    byte bg[] = null;
    String dataFormat = pStyle.getDataFormatString();
    if (pStyle instanceof XSSFCellStyle) {
      XSSFCellStyle xssfStyle = (XSSFCellStyle) pStyle;
      XSSFFont font = xssfStyle.getFont();
      fontsize = font.getFontHeightInPoints();
      if (font.getBold())
        weight = Text.Face.Weight.BOLD;
      XSSFColor color = xssfStyle.getFillForegroundColorColor();
      if (color != null) {
        try {
          bg = (byte[]) getRGB.invoke(color);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (pStyle instanceof HSSFCellStyle) {
      hssfStyle = (HSSFCellStyle) pStyle;
      HSSFFont font = hssfStyle.getFont(book);
      fontsize = font.getFontHeightInPoints();
      if (font.getBold())
        weight = Text.Face.Weight.BOLD;
      HSSFColor color = hssfStyle.getFillForegroundColorColor();
      // Without a fill the foreground colour is the automatic one, which is not a background.
      if (color != null && hssfStyle.getFillPattern() != FillPatternType.NO_FILL) {
        // Triplet values are cast to byte, so 255 becomes -1 and formats back as FF.
        short[] rgb = color.getTriplet();
        bg = new byte[3];
        for (int i=0; i<3; i++)
          bg[i] = (byte) rgb[i];
      }
    }    
    // %02d pads the size to two digits, so 9 points becomes "p09".
    String spec =
      wrapped +
      ValignToMnemonic(valign) +
      HalignToMnemonic(halign) +
      (indent > 0 ? String.format("i%d", indent) : "") +
      (rotation > 0 ? "/" : "-") +
      (fontsize > 0 ? String.format("p%02d", fontsize) : "") + "|" +
      BorderToMnemonic(border[0]) +
      BorderToMnemonic(border[1]) +
      BorderToMnemonic(border[2]) +
      BorderToMnemonic(border[3]) + 
      "|" +
      (bg == null ? "" :
       String.format("#%02X%02X%02X", bg[0], bg[1], bg[2])) +
      (weight == Text.Face.Weight.NORMAL ? "" : "|B|") +
      (dataFormat != null && dataFormat.length() > 0 ? "=" + dataFormat + "=" : "");
    return SSStyle.find(spec);
  }  // SSStyle find(CellStyle)

  /**
   * Takes the larger code per side by ordinal, so thick beats medium, medium beats thin, and unset
   * (-1) loses to any set side; returns this when style has no border.
   */
  public SSStyle mergeBorder(SSStyle style) {
    if (border != null) {
      if (style.border != null) {
        short[] b = border.clone();
        for (int i=0; i<4; i++)
          if (b[i] < style.border[i])
            b[i] = style.border[i];
        return setBorder(b);
      }
      return this;
    } else if (style.border != null) {
      return setBorder(style.border);
    } else {
      return this;
    }
  }

  @Override public String toString() { return spec; }

  public short getHalign() { return halign; }

  public Text.Face.Weight getWeight() { return fontWeight; }
  public Text.Face.Style getStyle() { return fontStyle; }

  public byte[] getBG() { return bg; }

  public short getFontsize() { return fontsize; }

  public int getIndent() { return indent; }
} //class SSStyle
