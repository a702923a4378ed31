/*
 * Declares the operations each spreadsheet back end provides: title and default style access,
 * sheet counting, loading and removal, writing to a named file, closing, and password and property
 * queries.
 */
package cps.ss;

import java.io.IOException;
import java.util.Map;

public interface SSBackEnd
{
    String getTitle();
    void setTitle(String title);
    String getDefaultStyleSpec();
    void setDefaultStyleSpec( String spec );
    int getNumberOfSheets();
    SSSheet getSheet(int i);
    void loadSheet(int i,SSSheet sheet);
    void removeSheetAt(int i);
    int getSelectedSheetNum();
    void write(String filename,String sheetName) throws IOException;
    void close();

    boolean isEncrypted();
    boolean setPassword( String password, boolean forEncryption );
    boolean checkPassword( String password );
    Map<String,String> listProperties();
}
