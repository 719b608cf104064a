import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws texts by font id with the device fonts: 0 is the title font, 1 the plain text font and 2
 * the bold one for focused rows. Texts are drawn in white on graphics, which paint sets each frame.
 */
final class FontLoader
{
	public static Graphics graphics;
	// the font file: a count, then the face, style and size of each font id in turn
	public static String fontPath = "/font";
	// used until the font file is read
	private static final Font[] fonts = {
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ),
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ),
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) };

	public static boolean isEnabled()
	{
		return fontPath != null;
	}

	public static void load( final DataInputStream stream ) throws IOException
	{
		// The file overwrites fonts from id 0 upward, so it may describe at most three fonts, the
		// array's length; ids it leaves out keep the defaults.
		for( int i = 0, count = stream.readByte(); i < count; i++ )
		{
			fonts[ i ] = Font.getFont( stream.readByte(), stream.readByte(), stream.readByte() );
		}
	}

	private static Font font( final int id )
	{
		// Negative or unknown ids fall back to id 1, the plain text font.
		return fonts[ id >= 0 && id < fonts.length ? id : 1 ];
	}

	public static void drawString( final int id, final String s, final int x, final int y, final int anchor )
	{
		// Valid only while paint has set graphics for the current frame.
		final Graphics g = FontLoader.graphics;
		g.setFont( font( id ) );
		g.setColor( 0xFFFFFF );
		g.drawString( s, x, y, anchor );
	}

	public static int stringWidth( final int id, final String s )
	{
		return font( id ).stringWidth( s );
	}

	public static int getLineHeight( final int id )
	{
		return font( id ).getHeight();
	}
}
