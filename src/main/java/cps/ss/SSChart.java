/*
 * Describes a chart and draws it onto an XSSF sheet in plot. Labels and values come either from
 * arrays given to setData or from columns of a cell block whose top-left is the row and column
 * passed to plot, and the chart's anchor is placed relative to that same origin. plot builds a
 * bottom category axis and a left value axis, applies the optional range, log base and number
 * format, and then adds one series per data column with optional per-point colours. The chart data
 * is cast to XDDFBarChartData, so other chart types fail there.
 */
package cps.ss;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickMark;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;

/**
 * シートに描画するグラフ。
 */
public class SSChart {
	private ChartTypes type; // Excel上のチャート図
	String title; // グラフのタイトル
	private int rows, labelCol;
	private int[] dataCols;
	private double logbase;
	private String numberFormat;

	private int rowOffset; // graph表示の位置
	private int colOffset; // graph表示の位置

	private int height; // graph表示のサイズ
	private int width; // graph表示のサイズ

	private String[] labels; // 直接labelの配列指定
	private Double[] data; // 直接dataの配列指定
	private byte[][] colors; // データ点の色を指定
	private double[] valueRange = new double[2]; // 値軸の最小・最大

	/**
	 * セルを参照しない場合
	 */
	public SSChart(String typeName, String title) {
		// typeName must be an exact ChartTypes name such as "BAR", or valueOf throws. dataCols {0}
		// makes plot add exactly one series from the arrays.
		this.type = ChartTypes.valueOf(typeName);
		this.title = title;
		this.dataCols = new int[] {0};
	}

	/**
	 * セル範囲を参照する場合
	 */
	public SSChart(String typeName, String title, int rows, int labelCol, int... dataCols) {
		// By default the chart starts two columns right of the last data column and is rows cells
		// tall and wide, so rows=10 with dataCols {1,2} gives colOffset 4 and a 10x10 area.
		this.type = ChartTypes.valueOf(typeName);
		this.title = title;
		this.rows = rows;
		this.labelCol = labelCol;
		this.dataCols = dataCols;
		this.rowOffset = 0;
		this.height = rows;
		this.colOffset = dataCols[dataCols.length-1]+2;
		this.width = rows;
	}

	/**
	 * Overrides the default placement, with offsets relative to plot's origin and sizes counted in
	 * cells.
	 */
	public void setCellRange(int rowOff, int height, int colOff, int width) {
		this.rowOffset = rowOff;
		this.height = height;
		this.colOffset = colOff;
		this.width = width;
	}

	public void setData(String[] labels, Double[] data, byte[][] colors) {
		this.labels = labels;
		this.data = data;
		this.colors = colors;
	}
	
	/**
	 * Applied only when min < max, and since both start at 0 the axis stays automatic until this
	 * is called.
	 */
	public void setValueRange(double min, double max) {
		valueRange[0] = min;
		valueRange[1] = max;
	}
	
	/**
	 *  対数表示設定用
	 */
	public void setLogBase(double logBase) {
		this.logbase = logBase;
	}
	
	/**
	 * 数字フォーマット（mm-ddなど）
	 */
	public void setNumberFormat(String format) {
		this.numberFormat = format;
	}
	
	public void plot(XSSFSheet sheet, int row, int col) {
		XSSFDrawing drawing = sheet.createDrawingPatriarch();
		// Zero offsets inside cells make the chart span whole cells from the offset origin across
		// width columns and height rows.
		XSSFClientAnchor anchor = drawing.createAnchor(
			0,
			0,
			0,
			0,
			col + colOffset,
			row + rowOffset,
			col + colOffset + width,
			row + rowOffset + height);
		XSSFChart chart = drawing.createChart(anchor);
		chart.setTitleText(title);
		chart.setTitleOverlay(false);

		XDDFCategoryAxis bottomAxis =
			chart.createCategoryAxis(AxisPosition.BOTTOM);
		bottomAxis.setMajorTickMark(AxisTickMark.OUT);

		XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
		if(valueRange[0] < valueRange[1]) {
			leftAxis.setMinimum(valueRange[0]);
			leftAxis.setMaximum(valueRange[1]);
		}
		if(logbase >= 2.0) {
			leftAxis.setLogBase(logbase);
		}
		if(this.numberFormat != null) {
			leftAxis.setNumberFormat(numberFormat);
		}

		XDDFCategoryDataSource source;
		if(labels != null) { // 直接labelを指定している時
			source = XDDFDataSourcesFactory.fromArray(labels);
		} else {
			// The labels are rows cells down column col+labelCol from row, so row 3, rows 5 and
			// col+labelCol 0 give A4:A8.
			source = XDDFDataSourcesFactory.fromStringCellRange(
				sheet,
				new CellRangeAddress(row, row + rows - 1, col + labelCol, col + labelCol)
			);
		}
		XDDFChartData chartData =
			chart.createData(type, bottomAxis, leftAxis);

		XDDFBarChartData bar = (XDDFBarChartData) chartData;
		bar.setBarDirection(BarDirection.COL);
		// The gap between bars is 50 percent of a bar's width.
		bar.setGapWidth(50);


		// When a data array is set, every pass adds that same array as a series.
		for (int i = 0; i < dataCols.length; i++) {
			XDDFNumericalDataSource<Double> vals;
			if(data != null) {
				vals = XDDFDataSourcesFactory.fromArray(data);
			} else {
				vals =
					XDDFDataSourcesFactory.fromNumericCellRange(
						sheet,
						new CellRangeAddress(row, row + rows - 1, col + dataCols[i], col + dataCols[i])
					);
			}

			XDDFChartData.Series s = chartData.addSeries(source, vals);
			s.setTitle("", null);
			// 色の変更を行う時
			if(colors != null && i == 0) {
				// Colours are written to the first bar series, once. Entry j colours data point j,
				// and a null entry keeps the default fill.
				CTBarSer ser = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0);
				for (int j = 0; j < colors.length; j++) {
					// A point entry is added for each index even when its colour is null.
					// getDPtArray(j) then finds the entry just added, because entries are appended
					// in order of j.
					ser.addNewDPt().addNewIdx().setVal(j);
					if(colors[j] != null) {
						ser.getDPtArray(j).addNewSpPr().addNewSolidFill().addNewSrgbClr().setVal(colors[j]);
					}
				}
			}
		}

		// Writes the series built above into the chart XML, so it must come after the loop.
		chart.plot(chartData);
	}
}
