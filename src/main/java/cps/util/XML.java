package cps.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for DOM documents: reading, writing with indentation, and element walking.
 */
public class XML
{
	private static DocumentBuilder builder()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch ( ParserConfigurationException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	public static Document newDocument()
	{
		return builder().newDocument();
	}

	/** The parsed file, or null when it cannot be read or is not well-formed XML. */
	public static Document readDocument( File file )
	{
		try
		{
			DocumentBuilder db = builder();
			db.setErrorHandler( null );
			return db.parse( file );
		}
		catch ( IOException | SAXException ex )
		{
			System.err.println( file + ": " + ex.getMessage() );
			return null;
		}
	}

	/** Parses the XML held in [from, to) of text and returns its root element. */
	public static Element readElement( Text text, int from, int to )
	{
		return parse( text.bufferSubstring( from, to ) );
	}

	private static Element parse( String str )
	{
		try
		{
			DocumentBuilder db = builder();
			db.setErrorHandler( null );
			return db.parse( new InputSource( new StringReader( str ) ) ).getDocumentElement();
		}
		catch ( IOException | SAXException ex )
		{
			throw new IllegalArgumentException( "not well-formed XML: " + ex.getMessage(), ex );
		}
	}

	public static void writeDocument( Document doc, File file, boolean indent ) throws IOException
	{
		write( doc, file, indent, new String[0] );
	}

	/** Writes with indentation, except inside the elements named, whose content stays as it is. */
	public static void writeDocument( Document doc, File file, String[] namesNotIndented )
		throws IOException
	{
		write( doc, file, true, namesNotIndented );
	}

	private static void write( Document doc, File file, boolean indent, String[] namesNotIndented )
		throws IOException
	{
		StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
		List<String> excluded = Arrays.asList( namesNotIndented );
		for ( Node n = doc.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			serialize( n, sb, indent ? 0 : -1, excluded );
			sb.append( '\n' );
		}
		Files.write( file.toPath(), sb.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	public static String toString( Element elm, boolean indent )
	{
		StringBuilder sb = new StringBuilder();
		serialize( elm, sb, indent ? 0 : -1, Arrays.asList() );
		return sb.toString();
	}

	/**
	 * Writes node at indentation level (-1: no white space added). Only an element whose
	 * children are all elements (ignoring white space) gets its children on lines of their own.
	 */
	private static void serialize( Node node, StringBuilder sb, int level, List<String> excluded )
	{
		switch ( node.getNodeType() )
		{
		case Node.ELEMENT_NODE:
			break;
		case Node.TEXT_NODE:
			escape( node.getNodeValue(), sb, false );
			return;
		case Node.CDATA_SECTION_NODE:
			sb.append( "<![CDATA[" ).append( node.getNodeValue() ).append( "]]>" );
			return;
		case Node.COMMENT_NODE:
			sb.append( "<!--" ).append( node.getNodeValue() ).append( "-->" );
			return;
		default:
			return;
		}
		String name = node.getNodeName();
		sb.append( '<' ).append( name );
		NamedNodeMap attrs = node.getAttributes();
		for ( int i=0; i<attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item(i);
			sb.append( ' ' ).append( attr.getName() ).append( "=\"" );
			escape( attr.getValue(), sb, true );
			sb.append( '"' );
		}
		if ( node.getFirstChild() == null )
		{
			sb.append( "/>" );
			return;
		}
		sb.append( '>' );
		boolean block = level >= 0 && ! excluded.contains( name ) && first( (Element)node ) != null;
		for ( Node n = node.getFirstChild(); n != null && block; n = n.getNextSibling() )
		{
			if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
				block = n.getNodeValue().trim().isEmpty();
		}
		for ( Node n = node.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if ( ! block )
				serialize( n, sb, -1, excluded );
			else if ( n.getNodeType() != Node.TEXT_NODE )
			{
				sb.append( '\n' ).append( "  ".repeat( level + 1 ) );
				serialize( n, sb, level + 1, excluded );
			}
		}
		if ( block )
			sb.append( '\n' ).append( "  ".repeat( level ) );
		sb.append( "</" ).append( name ).append( '>' );
	}

	private static void escape( String str, StringBuilder sb, boolean attribute )
	{
		for ( int i=0; i<str.length(); i++ )
		{
			char c = str.charAt(i);
			switch ( c )
			{
			case '&': sb.append( "&amp;" ); break;
			case '<': sb.append( "&lt;" ); break;
			case '>': sb.append( "&gt;" ); break;
			case '\r': sb.append( "&#13;" ); break;
			case '"': sb.append( attribute ? "&quot;" : "\"" ); break;
			case '\n': sb.append( attribute ? "&#10;" : "\n" ); break;
			case '\t': sb.append( attribute ? "&#9;" : "\t" ); break;
			default: sb.append( c );
			}
		}
	}

	/** The element's XML in Base64, gzipped first when compress. */
	public static String encodeBase64( Element elm, boolean compress )
	{
		byte[] bytes = toString( elm, false ).getBytes( StandardCharsets.UTF_8 );
		if ( compress )
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try ( GZIPOutputStream gz = new GZIPOutputStream( out ) )
			{
				gz.write( bytes );
			}
			catch ( IOException ex )
			{
				throw new IllegalStateException( ex );
			}
			bytes = out.toByteArray();
		}
		return Base64.getEncoder().encodeToString( bytes );
	}

	/** The inverse of encodeBase64 with the same compress flag. */
	public static Element decodeBase64( String str, boolean compressed )
	{
		byte[] bytes = Base64.getDecoder().decode( str.trim() );
		if ( compressed )
		{
			try ( GZIPInputStream gz = new GZIPInputStream( new ByteArrayInputStream( bytes ) ) )
			{
				bytes = gz.readAllBytes();
			}
			catch ( IOException ex )
			{
				throw new IllegalArgumentException( ex );
			}
		}
		return parse( new String( bytes, StandardCharsets.UTF_8 ) );
	}

	/** The attribute's value, or null when it is absent. */
	public static String getString( Element elm, String attr )
	{
		return elm.hasAttribute( attr ) ? elm.getAttribute( attr ) : null;
	}

	/** The attribute's value as an int, or 0 when it is absent. */
	public static int getInt( Element elm, String attr )
	{
		String str = getString( elm, attr );
		return str == null ? 0 : Integer.parseInt( str.trim() );
	}

	/** The first child element, or null. */
	public static Element first( Element elm )
	{
		return element( elm.getFirstChild() );
	}

	/** The next sibling element, or null. */
	public static Element next( Element elm )
	{
		return element( elm.getNextSibling() );
	}

	private static Element element( Node n )
	{
		while ( n != null && ! ( n instanceof Element ) )
			n = n.getNextSibling();
		return (Element)n;
	}

	/** Appends a child name made from text by Text.toXML and returns it. */
	public static Element addTextNode( Element parent, String name, Text text )
	{
		Element elm = text.toXML( parent.getOwnerDocument(), name );
		parent.appendChild( elm );
		return elm;
	}
}
