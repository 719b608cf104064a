import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a TextList, or a soft key item. type 0 is a selectable command or option row, 1 a
 * text row, 3 a soft key that opens the TextList held in data, 4 a soft key drawn as the Image in
 * data. A row shows data when it is a String or an Image, else the text of its option id.
 */
public final class MenuItem
{
	public byte type;
	public Object data;
	// text ids, in texts or else in GameScreen3.messages; an option row shows options[choice]
	public int[] options;
	public String[] texts;
	public short choice;
	// flags is the font id the row is drawn with; TextList sets it from normalFlags or focusFlags
	public byte flags = 1;
	public byte normalFlags = 1;
	public byte focusFlags = 2;
	// font id whose line height sizes the row, so the row keeps its height when focused
	public byte fontId = 1;
	public byte gap;
	public byte mark = -1;
	public int min;
	public int max;
	public byte commandId;
	// message id of a label shown before the value, -1 for none
	public byte labelId = -1;
	// horizontal anchor bits (Graphics.HCENTER is 1) replacing the panel's, 0 keeps the panel's
	public byte alignment;
	public byte padX;
	public short itemHeight;
	public short x;
	public short y;
	public short width;
	public short height;

	public MenuItem( final int type, final int textId )
	{
		this( type, new int[] { textId }, null );
	}

	public MenuItem( final int type, final String text )
	{
		this( type, null, text );
	}

	public MenuItem( final int type, final int textId, final Object data )
	{
		this( type, new int[] { textId }, data );
	}

	public MenuItem( final int type, final int[] options, final Object data )
	{
		this.type = (byte) type;
		this.options = options;
		this.data = data;
	}

	public final boolean isSelectable()
	{
		// Type 8 counts as selectable, like type 0.
		return this.type == 0 || this.type == 8;
	}

	public final String getText( final int id )
	{
		// A row's own texts replace the shared message table for its option ids.
		return ( this.texts != null ? this.texts : GameScreen3.messages )[ id ];
	}

	private String text()
	{
		String s;
		if( this.data instanceof String )
		{
			s = (String) this.data;
		}
		else
		{
			// A single-option row always shows options[0], whatever choice holds; only rows with
			// several options follow choice.
			s = getText( this.options[ this.options.length > 1 ? this.choice : 0 ] );
		}
		// Labels always come from GameScreen3.messages, even when texts is set; label "Sound" and
		// value "On" give "Sound: On".
		return this.labelId < 0 ? s : GameScreen3.messages[ this.labelId ] + ": " + s;
	}

	public final int measureWidth()
	{
		if( this.data instanceof Image )
		{
			return ( (Image) this.data ).getWidth();
		}
		// Width uses flags, the current font, while height uses fontId, so focusing a row may
		// change its width but not its height.
		return FontLoader.stringWidth( this.flags, text() );
	}

	public final int measureHeight()
	{
		int h;
		if( this.data instanceof Image )
		{
			h = ( (Image) this.data ).getHeight();
		}
		else
		{
			h = FontLoader.getLineHeight( this.fontId );
		}
		// itemHeight is a minimum; 0 keeps the measured image or line height.
		return Math.max( this.itemHeight, h );
	}

	/**
	 * Draws the row with its anchor point at (padX, gap) of the current translation, where
	 * TextList.paint has placed it.
	 */
	public final void paint( final Graphics g, final int anchor )
	{
		final int horizontal = Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER;
		// Only the horizontal bits are replaced; the vertical bits always come from anchor, e.g.
		// alignment HCENTER with TOP | LEFT gives TOP | HCENTER.
		final int a = ( this.alignment != 0 ? this.alignment : anchor & horizontal ) | ( anchor & ~horizontal );
		if( this.data instanceof Image )
		{
			g.drawImage( (Image) this.data, this.padX, this.gap, a );
		}
		else
		{
			FontLoader.drawString( this.flags, text(), this.padX, this.gap, a );
		}
	}

	public final int getValue()
	{
		return this.choice;
	}

	public final void setValue( final int value )
	{
		// Values outside the short range wrap when stored.
		this.choice = (short) value;
	}
}
