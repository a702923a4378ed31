/*
 * Shows a workbook sheet's grid size in a Swing table. The constructor only sizes the table from
 * the sheet's row and column counts; no cell values are copied into it.
 */
package cps.ss;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SSTable extends JTable {
  public SSTable(SSSheet sheet) {
    super(sheet.numRows(), sheet.numCols());
  }
  /**
   * Opens the workbook named by the first argument and shows its first sheet's grid in a window;
   * the report button only prints "ok".
   */
  public static void main(String[] args) throws IOException {
    SSBook book = new SSBook(args[0]);
    SSTable table = new SSTable(book.getSheet(0));
    table.setCellSelectionEnabled(true);
    JFrame frame = new JFrame("SSTable");
    frame.setSize(new Dimension(600,400));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    JScrollPane scroll = new JScrollPane(table);
    panel.add(scroll);
    JButton button = new JButton("report");
    button.addActionListener(new ActionListener(){
	@Override
	public void actionPerformed(ActionEvent event){
	  System.out.println("ok");
	}
      });
    panel.add(button);
    frame.add(panel);
    frame.setVisible(true);
  }
}
