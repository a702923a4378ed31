package cps.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An editable text buffer in the manner of an Emacs buffer. Positions are absolute offsets into
 * the whole buffer; narrowing limits the accessible part to [pointMin, pointMax). Text properties
 * (faces, embedded XML elements) cover ranges and move with insertions and deletions.
 */
public class Text implements Cloneable
{
	public static class Region
	{
		public int from;
		public int to;

		public Region()
		{
		}

		public Region( int from, int to )
		{
			this.from = from;
			this.to = to;
		}
	}

	public static class FaceRegion extends Region
	{
		public Face face;
		public String name;

		public FaceRegion( int from, int to, Face face, String name )
		{
			super( from, to );
			this.face = face;
			this.name = name;
		}
	}

	/** Base of properties that only mark a range. */
	public static class SimpleProperty
	{
	}

	/** An XML element embedded in the text; the range holds a textual form of it. */
	public static class ElementProperty
	{
		public String nodeName;
		public Element elm;

		public ElementProperty( Element elm )
		{
			this.elm = elm;
			this.nodeName = elm.getNodeName();
		}

		/** Parses the XML held in [from, to) of text. */
		public ElementProperty( Text text, int from, int to )
		{
			this( XML.readElement( text, from, to ) );
		}
	}

	public static class Face implements Cloneable
	{
		public enum Attribute { FOREGROUND, SIZE }
		public enum Weight { NORMAL, BOLD, BOLDER }
		public enum Style { NORMAL, ITALIC, OBLIQUE }

		public static final Face bold = new Face();
		public static final Face italic = new Face();
		public static final Face boldItalic = new Face();
		public static final Face underlined = new Face();
		static
		{
			bold.weight = Weight.BOLD;
			italic.style = Style.ITALIC;
			boldItalic.weight = Weight.BOLD;
			boldItalic.style = Style.ITALIC;
			underlined.underline = true;
		}

		/** 0xRRGGBB, or -1 when unset. */
		public int foreground = -1;
		/** Points, or -1 when unset. */
		public double size = -1;
		/** null when unset. */
		public Weight weight;
		/** null when unset. */
		public Style style;
		public boolean underline;

		/**
		 * Attribute/value pairs: FOREGROUND takes an int RGB or a colour String ("#RRGGBB" or a
		 * name), SIZE a number.
		 */
		public Face( Object... attributes )
		{
			for ( int i=0; i+1<attributes.length; i+=2 )
			{
				Object value = attributes[i+1];
				switch ( (Attribute)attributes[i] )
				{
				case FOREGROUND:
					if ( value instanceof Number )
						foreground = ((Number)value).intValue();
					else if ( value != null )
					{
						String str = value.toString();
						foreground = str.startsWith("#")
							? Integer.parseInt( str.substring(1), 16 ) : colorNameToRGB( str );
					}
					break;
				case SIZE:
					size = ((Number)value).doubleValue();
					break;
				}
			}
		}

		/** Lays other over this: attributes set in other win. */
		private void merge( Face other )
		{
			if ( other.foreground >= 0 ) foreground = other.foreground;
			if ( other.size >= 0 ) size = other.size;
			if ( other.weight != null ) weight = other.weight;
			if ( other.style != null ) style = other.style;
			underline |= other.underline;
		}

		@Override
		public Face clone()
		{
			try
			{
				return (Face)super.clone();
			}
			catch ( CloneNotSupportedException ex )
			{
				throw new InternalError( ex );
			}
		}

		@Override
		public boolean equals( Object obj )
		{
			return obj instanceof Face && obj.toString().equals( toString() );
		}

		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		@Override
		public String toString()
		{
			return String.format( "Face(fg=%d,size=%s,weight=%s,style=%s,underline=%b)",
								foreground, size, weight, style, underline );
		}
	}

	/** One property over [from, to). */
	private static class Prop
	{
		int from;
		int to;
		Object value;

		Prop( int from, int to, Object value )
		{
			this.from = from;
			this.to = to;
			this.value = value;
		}
	}

	private StringBuilder buf = new StringBuilder();
	private int point;
	private int begv;
	private int zv;
	private int[] match = new int[0];
	private List<Prop> props = new ArrayList<Prop>();

	public Text()
	{
	}

	/** The strings concatenated; null elements are skipped. */
	public Text( String... strs )
	{
		insert( strs );
		point = 0;
	}

	/** The file's contents, read as UTF-8. */
	public Text( File file ) throws IOException
	{
		this( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
	}

	public Text( Element elm )
	{
		this( elm, false );
	}

	/**
	 * The element's content as written, each child element kept as an ElementProperty over the
	 * textual form "&lt;name&gt;content&lt;/name&gt;". Without keepLeadingNewline, a newline
	 * right after the start tag is layout and is dropped.
	 */
	public Text( Element elm, boolean keepLeadingNewline )
	{
		for ( Node n = elm.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if ( n instanceof Element )
			{
				Element child = (Element)n;
				int from = point;
				insert( "<", child.getNodeName(), ">", child.getTextContent(),
						"</", child.getNodeName(), ">" );
				putTextProperty( from, point, new ElementProperty( child ) );
			}
			else if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
				insert( n.getNodeValue() );
		}
		if ( ! keepLeadingNewline && buf.length() > 0 && buf.charAt(0) == '\n' )
			deleteRegion( 0, 1 );
		point = 0;
	}

	// ------------------------------------------------------------ motion

	public int point() { return point; }
	public int pointMin() { return begv; }
	public int pointMax() { return zv; }

	private int clamp( int pos )
	{
		return pos < begv ? begv : pos > zv ? zv : pos;
	}

	public void gotoChar( int pos ) { point = clamp( pos ); }
	public void forwardChar( int n ) { point = clamp( point + n ); }
	public void beginningOfBuffer() { point = begv; }
	public void endOfBuffer() { point = zv; }
	public boolean bolp() { return point == begv || buf.charAt( point - 1 ) == '\n'; }
	public boolean eolp() { return point == zv || buf.charAt( point ) == '\n'; }
	public boolean eobp() { return point >= zv; }

	public char charAfter( int pos )
	{
		return pos >= begv && pos < zv ? buf.charAt( pos ) : 0;
	}

	public char followingChar() { return charAfter( point ); }

	public int lineEndPosition()
	{
		int idx = buf.indexOf( "\n", point );
		return idx < 0 || idx >= zv ? zv : idx;
	}

	/**
	 * n > 0 moves to the start of the n-th next line, or to the end; n <= 0 moves to the start of
	 * the |n|-th previous line. Returns how many lines could not be moved.
	 */
	public int forwardLine( int n )
	{
		if ( n > 0 )
		{
			for ( ; n > 0; n-- )
			{
				int eol = lineEndPosition();
				if ( eol >= zv )
				{
					point = zv;
					return n;
				}
				point = eol + 1;
			}
			return 0;
		}
		for ( ; ; n++ )
		{
			while ( ! bolp() ) point--;
			if ( n == 0 || point == begv )
				return -n;
			point--;
		}
	}

	// ------------------------------------------------------------ edits

	private void insertAt( String str, boolean inherit )
	{
		int n = str.length();
		if ( n == 0 ) return;
		int pos = point;
		buf.insert( pos, str );
		for ( Prop p : props )
		{
			if ( p.from >= pos ) p.from += n;
			if ( p.to > pos || ( inherit && p.to == pos && p.from < pos ) ) p.to += n;
		}
		zv += n;
		point += n;
	}

	/** Inserts at point and moves point past; null elements are skipped. */
	public Text insert( String... strs )
	{
		for ( String str : strs )
			if ( str != null ) insertAt( str, false );
		return this;
	}

	/** Inserts the accessible part of each text, with its properties. */
	public Text insert( Text... texts )
	{
		for ( Text text : texts )
		{
			if ( text == null ) continue;
			int pos = point;
			insertAt( text.toString(), false );
			for ( Prop p : text.props )
			{
				int from = Math.max( p.from, text.begv );
				int to = Math.min( p.to, text.zv );
				if ( from < to )
					props.add( new Prop( from - text.begv + pos, to - text.begv + pos, p.value ) );
			}
		}
		return this;
	}

	public Text insert( char[] chars )
	{
		insertAt( new String( chars ), false );
		return this;
	}

	/** Inserts str, which gets exactly that face. */
	public Text insert( Face face, String str )
	{
		int from = point;
		insertAt( str, false );
		putTextProperty( from, point, face );
		return this;
	}

	/** Inserts so that the text joins the property ranges that end or run at point. */
	public Text insertAndInherit( String... strs )
	{
		for ( String str : strs )
			if ( str != null ) insertAt( str, true );
		return this;
	}

	public Text printf( String format, Object... args )
	{
		return insert( String.format( format, args ) );
	}

	public void deleteRegion( int from, int to )
	{
		from = clamp( from );
		to = clamp( to );
		if ( from > to ) { int t = from; from = to; to = t; }
		int n = to - from;
		if ( n == 0 ) return;
		buf.delete( from, to );
		for ( int i=props.size()-1; i>=0; i-- )
		{
			Prop p = props.get(i);
			p.from = shiftForDeletion( p.from, from, to );
			p.to = shiftForDeletion( p.to, from, to );
			if ( p.from >= p.to ) props.remove(i);
		}
		point = shiftForDeletion( point, from, to );
		zv -= n;
	}

	private static int shiftForDeletion( int pos, int from, int to )
	{
		return pos <= from ? pos : pos >= to ? pos - ( to - from ) : from;
	}

	/** Deletes n characters after point, or -n before it. */
	public void deleteChar( int n )
	{
		deleteRegion( point, point + n );
	}

	/** Replaces every occurrence of from after point with to. */
	public void replaceString( String from, String to )
	{
		while ( searchForward( from ) )
		{
			deleteRegion( matchBeginning(0), matchEnd(0) );
			insert( to );
		}
	}

	// ------------------------------------------------------------ search

	private void setMatch( Matcher m )
	{
		match = new int[ ( m.groupCount() + 1 ) * 2 ];
		for ( int i=0; i<=m.groupCount(); i++ )
		{
			match[i*2] = m.start(i);
			match[i*2+1] = m.end(i);
		}
	}

	private Matcher matcher( String regex )
	{
		Matcher m = Pattern.compile( regex, Pattern.MULTILINE | Pattern.UNIX_LINES ).matcher( buf );
		m.region( point, zv );
		m.useTransparentBounds( true );
		m.useAnchoringBounds( false );
		return m;
	}

	/** Literal search; on failure point stays. */
	public boolean searchForward( String str )
	{
		return searchForward( str, false );
	}

	/** Literal search; on failure point stays, or goes to the end when toEndOnFailure. */
	public boolean searchForward( String str, boolean toEndOnFailure )
	{
		int idx = buf.indexOf( str, point );
		if ( idx < 0 || idx + str.length() > zv )
		{
			if ( toEndOnFailure ) point = zv;
			return false;
		}
		match = new int[] { idx, idx + str.length() };
		point = idx + str.length();
		return true;
	}

	public boolean reSearchForward( String regex )
	{
		Matcher m = matcher( regex );
		if ( ! m.find() ) return false;
		setMatch( m );
		point = m.end();
		return true;
	}

	/** Whether the regex matches at point; point does not move. */
	public boolean lookingAt( String regex )
	{
		Matcher m = matcher( regex );
		if ( ! m.lookingAt() ) return false;
		setMatch( m );
		return true;
	}

	public boolean lookingAtString( String str )
	{
		return point + str.length() <= zv && buf.substring( point, point + str.length() ).equals( str );
	}

	public int matchBeginning( int n ) { return n*2 < match.length ? match[n*2] : -1; }
	public int matchEnd( int n ) { return n*2+1 < match.length ? match[n*2+1] : -1; }

	public String matchString( int n )
	{
		int from = matchBeginning(n);
		return from < 0 ? null : buf.substring( from, matchEnd(n) );
	}

	// ------------------------------------------------------------ reading

	public String substring( int from, int to ) { return buf.substring( from, to ); }
	public String bufferSubstring( int from, int to ) { return buf.substring( from, to ); }
	public String bufferString() { return buf.substring( begv, zv ); }

	@Override
	public String toString() { return bufferString(); }

	public Text subText( int from )
	{
		return subText( from, zv );
	}

	/** A new text of [from, to), with its properties. */
	public Text subText( int from, int to )
	{
		Text text = new Text( buf.substring( from, to ) );
		for ( Prop p : props )
		{
			int f = Math.max( p.from, from );
			int t = Math.min( p.to, to );
			if ( f < t )
				text.props.add( new Prop( f - from, t - from, p.value ) );
		}
		return text;
	}

	public int length() { return zv - begv; }
	public int bufferSize() { return buf.length(); }
	public boolean isEmpty() { return zv == begv; }

	/** Whether the accessible part is white space only. */
	public boolean isVacant()
	{
		for ( int i=begv; i<zv; i++ )
			if ( ! Character.isWhitespace( buf.charAt(i) ) && buf.charAt(i) != '\u00a0' )
				return false;
		return true;
	}

	@Override
	public Text clone()
	{
		try
		{
			Text copy = (Text)super.clone();
			copy.buf = new StringBuilder( buf );
			copy.match = match.clone();
			copy.props = new ArrayList<Prop>();
			for ( Prop p : props )
				copy.props.add( new Prop( p.from, p.to,
						p.value instanceof Face ? ((Face)p.value).clone() : p.value ) );
			return copy;
		}
		catch ( CloneNotSupportedException ex )
		{
			throw new InternalError( ex );
		}
	}

	public void narrowToRegion( int from, int to )
	{
		begv = Math.max( 0, Math.min( from, to ) );
		zv = Math.min( buf.length(), Math.max( from, to ) );
		point = clamp( point );
	}

	public void narrowToRegion( Region r )
	{
		narrowToRegion( r.from, r.to );
	}

	public void widen()
	{
		begv = 0;
		zv = buf.length();
	}

	public void dump()
	{
		System.err.printf( "Text[point=%d, min=%d, max=%d, size=%d] \"%s\"\n",
						   point, begv, zv, buf.length(), buf );
		for ( Prop p : props )
			System.err.printf( "  %d-%d %s\n", p.from, p.to, p.value );
	}

	/**
	 * The field from point up to the next separator outside quotes, with the quotes removed and
	 * doubled quotes made single. Point is left on the separator; null at the end of the buffer.
	 */
	public String readString( int[] separators, char quote )
	{
		if ( eobp() ) return null;
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for ( ; point < zv; point++ )
		{
			char c = buf.charAt( point );
			if ( c == quote )
			{
				if ( quoted && point + 1 < zv && buf.charAt( point + 1 ) == quote )
				{
					field.append( quote );
					point++;
				}
				else
					quoted = ! quoted;
			}
			else if ( ! quoted && isSeparator( c, separators ) )
				break;
			else
				field.append( c );
		}
		return field.toString();
	}

	private static boolean isSeparator( char c, int[] separators )
	{
		for ( int sep : separators )
			if ( c == sep ) return true;
		return false;
	}

	public void writeFile( File file ) throws IOException
	{
		Files.write( file.toPath(), toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	public void writeFileNoError( File file )
	{
		try
		{
			writeFile( file );
		}
		catch ( IOException ex )
		{
			System.err.println( "cannot write " + file + ": " + ex.getMessage() );
		}
	}

	// ------------------------------------------------------------ colours

	private static final Map<String,Integer> COLORS = new HashMap<String,Integer>();
	static
	{
		Object[] table = {
			"black", 0x000000, "silver", 0xC0C0C0, "gray", 0x808080, "grey", 0x808080,
			"white", 0xFFFFFF, "maroon", 0x800000, "red", 0xFF0000, "purple", 0x800080,
			"fuchsia", 0xFF00FF, "magenta", 0xFF00FF, "green", 0x008000, "lime", 0x00FF00,
			"olive", 0x808000, "yellow", 0xFFFF00, "navy", 0x000080, "blue", 0x0000FF,
			"teal", 0x008080, "aqua", 0x00FFFF, "cyan", 0x00FFFF, "orange", 0xFFA500,
			"pink", 0xFFC0CB, "brown", 0xA52A2A, "lightgray", 0xD3D3D3, "lightgrey", 0xD3D3D3,
			"darkgray", 0xA9A9A9, "darkgrey", 0xA9A9A9, "lightblue", 0xADD8E6,
			"lightgreen", 0x90EE90, "lightyellow", 0xFFFFE0,
		};
		for ( int i=0; i<table.length; i+=2 )
			COLORS.put( (String)table[i], (Integer)table[i+1] );
	}

	/** 0xRRGGBB for a colour name, or -1 for an unknown name. */
	public static int colorNameToRGB( String name )
	{
		Integer rgb = name == null ? null : COLORS.get( name.toLowerCase() );
		return rgb == null ? -1 : rgb;
	}

	// ------------------------------------------------------------ properties

	/** Sets p over [from, to) in place of other properties of its class there. */
	public void putTextProperty( int from, int to, Object p )
	{
		removeProperties( from, to, p.getClass() );
		if ( from < to )
			props.add( new Prop( from, to, p ) );
	}

	/** Adds face over [from, to) on top of the faces there. */
	public void pushTextProperty( int from, int to, Face face )
	{
		if ( from < to )
			props.add( new Prop( from, to, face ) );
	}

	private void removeProperties( int from, int to, Class<?> clazz )
	{
		List<Prop> added = new ArrayList<Prop>();
		for ( int i=props.size()-1; i>=0; i-- )
		{
			Prop p = props.get(i);
			if ( p.value.getClass() != clazz || p.to <= from || p.from >= to )
				continue;
			props.remove(i);
			if ( p.from < from ) added.add( new Prop( p.from, from, p.value ) );
			if ( p.to > to ) added.add( new Prop( to, p.to, p.value ) );
		}
		props.addAll( added );
	}

	/** The property of that class at pos; for faces, all faces there combined in order. */
	private Object propertyAt( int pos, Class<?> clazz )
	{
		Object found = null;
		for ( Prop p : props )
		{
			if ( p.from > pos || p.to <= pos || ! clazz.isInstance( p.value ) )
				continue;
			if ( found instanceof Face )
			{
				Face face = ((Face)found).clone();
				face.merge( (Face)p.value );
				found = face;
			}
			else
				found = p.value;
		}
		return found;
	}

	public Object getTextProperty( int pos, Class<?> clazz )
	{
		return propertyAt( pos, clazz );
	}

	/**
	 * The property of that class at pos; r is set to the run around pos over which that answer
	 * stays the same, also where it is null.
	 */
	public Object getTextProperty( int pos, Class<?> clazz, Region r )
	{
		Object value = propertyAt( pos, clazz );
		TreeSet<Integer> bounds = boundaries( clazz );
		r.from = begv;
		for ( Integer b = bounds.floor( pos ); b != null && b > begv; b = bounds.lower( b ) )
		{
			if ( ! same( propertyAt( b - 1, clazz ), value ) ) { r.from = b; break; }
		}
		r.to = zv;
		for ( Integer b = bounds.higher( pos ); b != null && b < zv; b = bounds.higher( b ) )
		{
			if ( ! same( propertyAt( b, clazz ), value ) ) { r.to = b; break; }
		}
		return value;
	}

	private TreeSet<Integer> boundaries( Class<?> clazz )
	{
		TreeSet<Integer> bounds = new TreeSet<Integer>();
		for ( Prop p : props )
		{
			if ( clazz.isInstance( p.value ) )
			{
				bounds.add( p.from );
				bounds.add( p.to );
			}
		}
		return bounds;
	}

	private static boolean same( Object a, Object b )
	{
		return a == null ? b == null : a.equals( b );
	}

	/** The runs of combined faces, in order. */
	public List<FaceRegion> getAllFaces()
	{
		List<FaceRegion> list = new ArrayList<FaceRegion>();
		Region r = new Region();
		for ( int pos=0; pos<buf.length(); pos=r.to )
		{
			int savedBegv = begv, savedZv = zv;
			begv = 0;
			zv = buf.length();
			Face face = (Face)getTextProperty( pos, Face.class, r );
			begv = savedBegv;
			zv = savedZv;
			if ( face != null )
				list.add( new FaceRegion( r.from, r.to, face, null ) );
		}
		return list;
	}

	// ------------------------------------------------------------ XML

	/** An element name made from the text, with each ElementProperty range written as its element. */
	public Element toXML( Document doc, String name )
	{
		Element elm = doc.createElement( name );
		Region r = new Region( begv, begv );
		for ( int pos=begv; pos<zv; pos=r.to )
		{
			ElementProperty ep = (ElementProperty)getTextProperty( pos, ElementProperty.class, r );
			if ( ep != null )
				elm.appendChild( doc.importNode( ep.elm, true ) );
			else
				elm.appendChild( doc.createTextNode( buf.substring( r.from, r.to ) ) );
		}
		return elm;
	}

	private static final Pattern ElementForm = Pattern.compile(
		"<([A-Za-z_][-\\w.:]*?)[0-9,]*>.*?</\\1>", Pattern.DOTALL );

	/**
	 * Finds the next textual form of an element at or after r.to in text that has no
	 * ElementProperty on it. Returns the node name, sets r to its extent and leaves point just
	 * after the name; null when there is none.
	 */
	public String findElement( Region r )
	{
		Matcher m = ElementForm.matcher( buf );
		m.region( Math.max( r.to, begv ), zv );
		if ( ! m.find() ) return null;
		r.from = m.start();
		r.to = m.end();
		point = m.end(1);
		return m.group(1);
	}

	// ------------------------------------------------------------ encryption

	private static final int ITERATIONS = 65536;
	private static final int IV_LENGTH = 12;
	private static final byte[] SALT = "cps.util.Text cell encryption".getBytes( StandardCharsets.UTF_8 );

	/** AES-GCM keyed by PBKDF2 of a password; the text form is Base64 of IV and cipher text. */
	private static class Cipherer
	{
		protected final SecretKeySpec key;
		private final String digest;

		Cipherer( String password )
		{
			try
			{
				SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" );
				byte[] bytes = factory.generateSecret(
					new PBEKeySpec( password.toCharArray(), SALT, ITERATIONS, 256 ) ).getEncoded();
				key = new SecretKeySpec( bytes, "AES" );
				MessageDigest sha = MessageDigest.getInstance( "SHA-256" );
				sha.update( "digest:".getBytes( StandardCharsets.UTF_8 ) );
				digest = Base64.getEncoder().encodeToString( sha.digest( bytes ) );
			}
			catch ( GeneralSecurityException ex )
			{
				throw new IllegalStateException( ex );
			}
		}

		/** The same for the same password, and reveals nothing of it. */
		public String getDigest()
		{
			return digest;
		}

		/** A copy of text whose accessible part is replaced by str, narrowed to it. */
		static Text replaced( Text text, String str )
		{
			Text copy = text.clone();
			copy.widen();
			copy.deleteRegion( text.begv, text.zv );
			copy.gotoChar( text.begv );
			copy.insert( str );
			copy.narrowToRegion( text.begv, copy.point() );
			copy.gotoChar( text.begv );
			return copy;
		}
	}

	public static class Encrypter extends Cipherer
	{
		private final SecureRandom random = new SecureRandom();

		public Encrypter( String password )
		{
			super( password );
		}

		public Text encrypt( Text text )
		{
			try
			{
				byte[] iv = new byte[IV_LENGTH];
				random.nextBytes( iv );
				Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
				cipher.init( Cipher.ENCRYPT_MODE, key, new GCMParameterSpec( 128, iv ) );
				byte[] sealed = cipher.doFinal( text.toString().getBytes( StandardCharsets.UTF_8 ) );
				byte[] out = Arrays.copyOf( iv, IV_LENGTH + sealed.length );
				System.arraycopy( sealed, 0, out, IV_LENGTH, sealed.length );
				return replaced( text, Base64.getEncoder().encodeToString( out ) );
			}
			catch ( GeneralSecurityException ex )
			{
				throw new IllegalStateException( ex );
			}
		}
	}

	public static class Decrypter extends Cipherer
	{
		public Decrypter( String password )
		{
			super( password );
		}

		/** Throws IllegalArgumentException for text that this password did not encrypt. */
		public Text decrypt( Text text )
		{
			try
			{
				byte[] in = Base64.getDecoder().decode( text.toString().trim() );
				Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
				cipher.init( Cipher.DECRYPT_MODE, key, new GCMParameterSpec( 128, in, 0, IV_LENGTH ) );
				byte[] plain = cipher.doFinal( in, IV_LENGTH, in.length - IV_LENGTH );
				return replaced( text, new String( plain, StandardCharsets.UTF_8 ) );
			}
			catch ( GeneralSecurityException | IllegalArgumentException ex )
			{
				throw new IllegalArgumentException( "cannot decrypt: " + ex.getMessage(), ex );
			}
		}
	}
}
