package cps.ss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Test helper: runs a program's main in a new JVM, as a user would, and handles scratch files.
 */
class Programs
{
	/** What a run printed and how it ended. */
	static class Result
	{
		int exit;
		String out;
		String err;
	}

	/** Runs main of cls with args in dir. */
	static Result run( File dir, Class<?> cls, String... args ) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add( System.getProperty("java.home") + "/bin/java" );
		cmd.add( "-Djava.awt.headless=true" );
		cmd.add( "-cp" );
		cmd.add( System.getProperty("java.class.path") );
		cmd.add( cls.getName() );
		for ( String arg : args ) cmd.add( arg );
		File out = new File( dir, "stdout.txt" ), err = new File( dir, "stderr.txt" );
		Process p = new ProcessBuilder( cmd ).directory( dir )
			.redirectOutput( out ).redirectError( err ).start();
		Result r = new Result();
		r.exit = p.waitFor();
		r.out = read( out );
		r.err = read( err );
		return r;
	}

	static String read( File file ) throws IOException
	{
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
	}

	static File write( File dir, String name, String content ) throws IOException
	{
		File file = new File( dir, name );
		Files.write( file.toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
		return file;
	}

	static File save( Workbook wb, File file ) throws IOException
	{
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			wb.write( out );
		}
		wb.close();
		return file;
	}

	static XSSFWorkbook open( File file ) throws Exception
	{
		try ( java.io.FileInputStream in = new java.io.FileInputStream( file ) )
		{
			return new XSSFWorkbook( in );
		}
	}

	/** Puts the shared default style back, as a new process starts with it. */
	static void resetDefaultStyle()
	{
		new SSBook().setDefaultStyle( "ubj-p11" );
	}
}
