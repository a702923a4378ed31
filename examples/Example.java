import cps.ss.SSBook;
import cps.ss.SSCell;
import cps.ss.SSChart;
import cps.ss.SSSheet;
import cps.ss.SSTree;
import cps.util.Text;

/**
 * A caller of the cps.ss library: lays a small tree out as a table and as a diagram, adds a
 * sheet with a bar chart, and writes example.xlsx. Run: java -cp JAR examples/Example.java
 */
public class Example {
    /** The caller's node: a label, a height (0 for a leaf in the leaf column) and a colour. */
    static class Node extends SSTree {
        private final double height;
        Node(String label, double height, Node... children) {
            super(children);
            this.height = height;
            setLabel(new Text(label));
        }
        @Override public double height() { return height; }
        @Override public Text[] values() { return new Text[] { getLabel(), new Text(getID()) }; }
        @Override public String bgColor() { return isLeaf() ? "#FFFFCC" : null; }
    }

    public static void main(String[] args) throws Exception {
        SSBook book = new SSBook();
        Node tree = new Node("Fruit", 2,
                             new Node("Apple", 1, new Node("Fuji", 0), new Node("Gala", 0)),
                             new Node("Pear", 0));
        book.addSheet(tree.createTableSheet("Table"));
        book.addSheet(tree.createSheet("Diagram"));

        SSSheet sales = new SSSheet("Sales");
        String[] months = { "Jan", "Feb", "Mar" };
        for (int i = 0; i < months.length; i++) {
            sales.putCell(months[i], i, 0);
            sales.putCell(new SSCell(10 * (i + 1), null), i, 1);
        }
        SSChart chart = new SSChart("BAR", "Sales", months.length, 0, 1);
        chart.setCellRange(0, 15, 3, 8); // rows 0-14, columns D-K
        sales.getCell(0, 0).setChart(chart);
        book.addSheet(sales);

        book.write("example.xlsx");
    }
}
