/*
 * Holds a vertical list of MenuItem rows in a Vector, showing a window of them that fits the panel
 * height and tracking one selected row. layout resets the window and picks the first selectable
 * visible row; scroll moves the selection and slides the window so the selection stays in view.
 * handleKey turns keys into scrolling, cycling a row's choice, or an action item passed to the
 * listener, while updateLabels derives the two soft-key labels that paint draws along with the
 * visible rows. wrapText and wrapLine break text into lines whose FontLoader width stays below a
 * limit. The static canvas is shared by all lists and must be set before keys are handled or
 * painting starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextList
{
    public GameScreen3 listener;
    public static GameScreen3 canvas;
    public MenuItem leftItem;
    public MenuItem rightItem;
    private String leftLabel;
    private String rightLabel;
    private Image leftImage;
    /**
     * 17 is Graphics.TOP | Graphics.HCENTER (16 + 1), so rows are centred on their x position and
     * hang down from the top of their slot.
     */
    public int anchor = 17;
    public int offsetX = 0;
    public int offsetY = 0;
    Vector items = new Vector();
    public Vector[] itemGroups;
    public int columnCount;
    public boolean hasLeft;
    public boolean hasRight;
    private boolean visible = true;
    public MenuItem selectedItem;
    public int selectedIndex = -1;
    private int firstVisible;
    /**
     * -1 until computeVisibleCount first runs; paint stops after this many rows.
     */
    private int visibleCount = -1;
    public int width;
    public int height;
    public int fixedHeight = -1;
    /**
     * Bit 0x2 draws every row with defaultFlags, 0x20 lets scrolling search the whole list instead
     * of one row past the window, and 0x4000 drops the selection-based left label and the
     * keyCodes[11] toggle.
     */
    public int style;
    private static int defaultFlags = 1;
    private static int fontId = 1;
    
    public TextList( final int width, final int height )
    {
	    this.width = width;
	    this.height = height;
    }
    
    public final void addItem( final MenuItem item )
    {
		// The item's choice is set to its position in the list, taken before it is added.
		item.choice = (short) this.items.size();
		this.items.addElement( item );
    }
    
    public final MenuItem appendItem( final int type, final Object data )
    {
		return appendItemWithFlags( type, data, defaultFlags );
    }
    
    private MenuItem appendItemWithFlags( final int type, final Object data, final int flags )
    {
    	// type 2 with data: text that is split at line breaks and wrapped into label items
    	if( type == 2 && data != null )
		{
			if( data instanceof String )
			{
				final String text = (String) data;
				if( text.length() == 0 )
				{
					final MenuItem item = new MenuItem( 1, null, " " );
					item.flags = (byte) flags;
					item.gap = 2;
					this.items.addElement( item );
					return null;
				}
				int start = 0;
				final int width = this.width;
				int end = text.indexOf( "\n" );
				if( end < 0 )
				{
					end = text.length();
				}
				// A trailing line break ends the loop because start then reaches the end of the
				// text, so no empty row follows it; a blank line between paragraphs is kept.
				while( start < text.length() )
				{
					final String str = text.substring( start, end );
					final String[] wraps = wrapText( str, width, flags );
					for( int i = 0; i < wraps.length; ++i )
					{
						final MenuItem item2 = new MenuItem( 1, null, wraps[ i ] );
						item2.flags = (byte) flags;
						item2.gap = 2;
						this.items.addElement( item2 );
					}
					start = end + 1;
					end = text.indexOf( "\n", start );
					if( end < 0 )
					{
						end = text.length();
					}
				}
			}
			else
			{
				// Any non-String data is taken to be a String[]; each element is appended as its
				// own text block.
				for( int j = 0, l = ( (String[]) data ).length; j < l; ++j )
				{
					appendItemWithFlags( 2, ( (String[]) data )[ j ], flags );
				}
			}
			return null;
		}
		// All other types, and type 2 with null data, become a single row that is returned.
		final MenuItem item2 = new MenuItem( type, null, data );
		item2.flags = (byte) flags;
		this.items.addElement( item2 );
		return item2;
    }
    
    public final void layout()
    {
		// The window is reset to the top and type 0 rows go back to their normal flags before the
		// selection is chosen.
		this.firstVisible = 0;
		this.selectedIndex = -1;
		for( int n = this.items.size(), i = 0; i < n; ++i )
		{
			final MenuItem item = (MenuItem) this.items.elementAt( i );
			if( item.type == 0 )
			{
				item.flags = item.normalFlags;
			}
		}
		this.computeVisibleCount();
		final int count = Math.min( this.visibleCount, this.items.size() );
		while( ++this.selectedIndex < count && !( (MenuItem) this.items.elementAt( this.selectedIndex ) ).isSelectable() )
		{
		}
		// With no selectable row among the visible ones the last visible row is selected: 3
		// visible rows end the search at 3, giving index 2; an empty list gives -1.
		if( this.selectedIndex == count )
		{
			this.selectedIndex = count - 1;
		}
		if( this.selectedIndex >= 0 )
		{
			this.selectedItem = (MenuItem) this.items.elementAt( this.selectedIndex );
		}
		this.updateLabels();
    }
    
    private void computeVisibleCount()
    {
		final int panelHeight = ( this.fixedHeight > 0 ) ? this.fixedHeight : this.height;
		int height = 0;
		final int totalItems = this.items.size();
		int idx = this.firstVisible;
		if( !this.items.isEmpty() )
		{
			// Each row's height is checked before its gap is added, and the row that overflows is
			// not counted. Example: panel 50, rows 20 high with gap 2: 20 fits, 42 fits, 64 does
			// not, so 2 rows are visible.
			while( idx < totalItems )
			{
				height += ((MenuItem) this.items.elementAt( idx )).measureHeight();
				if( height > panelHeight )
				{
					break;
				}
				height += ((MenuItem) this.items.elementAt( idx++ )).gap;
			}
		}
		this.visibleCount = idx - this.firstVisible;
    }
    
    private void scroll( boolean up )
    {
		if( this.items.isEmpty() )
		{
			return;
		}
		if( up )
		{
			// The search stops at its bound even on a row that is not selectable, so that row ends
			// up selected.
			int processIdx = Math.max( 0, this.firstVisible - 1 );
			if( ( this.style & 0x20 ) != 0x0 )
			{
				processIdx = 0;
			}
			while( this.selectedIndex > processIdx )
			{
				--this.selectedIndex;
				final MenuItem item = (MenuItem) this.items.elementAt( this.selectedIndex );
				if( item.isSelectable() )
				{
					break;
				}
			}
			// Moving above the window makes the selected row the new first visible row.
			if( this.selectedIndex < this.firstVisible )
			{
				this.firstVisible = this.selectedIndex;
				this.computeVisibleCount();
			}
		}
		else
		{
			int lastVisible = this.firstVisible + this.visibleCount - 1;
			int processIdx = Math.min( this.items.size() - 1, lastVisible + 1 );
			if( ( this.style & 0x20 ) != 0x0 )
			{
				processIdx = this.items.size() - 1;
			}
			while( this.selectedIndex < processIdx )
			{
				++this.selectedIndex;
				final MenuItem item = (MenuItem) this.items.elementAt( this.selectedIndex );
				if( item.isSelectable() )
				{
					break;
				}
			}
			// The window slides down one row at a time, recomputing its size each step, until the
			// selected row is its last or earlier.
			while( this.selectedIndex > lastVisible )
			{
				++this.firstVisible;
				this.computeVisibleCount();
				lastVisible = this.firstVisible + this.visibleCount - 1;
			}
		}
		this.selectedItem = (MenuItem) this.items.elementAt( this.selectedIndex );
		this.updateLabels();
    }
    
    public final void updateLabels()
    {
		this.leftLabel = null;
		this.rightLabel = null;
		// For the left label a type 4 left item wins with message 20 and an image, then a type 1
		// left item's text, then the selected row's type.
		if( this.selectedItem != null && ( this.style & 0x4000 ) == 0 )
		{
			if( this.leftItem != null && this.leftItem.type == 4 )
			{
				this.leftLabel = GameScreen3.messages[ 20 ];
				this.leftImage = (Image) this.leftItem.data;
			}
			else if( this.leftItem != null && this.leftItem.type == 1 )
			{
				this.leftLabel = (String) this.leftItem.data;
			}
			else if( this.selectedItem.type == 0 )
			{
				// && binds tighter than ||, so any mark other than -1 gives message 13, as does a
				// row without String or MenuItem data and without options.
				if( !( this.selectedItem.data instanceof String ) && !( this.selectedItem.data instanceof MenuItem ) && this.selectedItem.options == null || this.selectedItem.mark != -1 )
				{
					this.leftLabel = GameScreen3.messages[ 13 ];
				}
				else
				{
					this.leftLabel = GameScreen3.messages[ 12 ];
				}
			}
			else if( this.selectedItem.type == 8 )
			{
				this.leftLabel = GameScreen3.messages[ 12 ];
			}
		}
		// Labels still unset fall back to the soft-key item's own text; the right label always
		// comes from here.
		if( this.leftLabel == null )
		{
			this.leftLabel = labelText( this.leftItem );
		}
		if( this.rightLabel == null )
		{
			this.rightLabel = labelText( this.rightItem );
		}
    }
    
    private static String labelText( MenuItem item )
    {
		if( item != null )
		{
			// Types 0 and 3 read options[0], so such items need options unless a type 0 item holds
			// String data.
			if( item.type == 0 )
			{
				if( item.data instanceof String )
				{
					return (String) item.data;
				}
				return item.getText( item.options[ 0 ] );
			}
			if( item.type == 3 )
			{
				return item.getText( item.options[ 0 ] );
			}
		}
		return null;
    }
    
    public final void handleKey( final int key )
    {
		// keyCodes[8] or 8 scrolls down and keyCodes[7] or 2 scrolls up; neither goes on to the
		// soft-key checks below.
		final boolean scrollDown = key == GMIDlet.keyCodes[ 8 ] || key == Canvas.KEY_NUM8;
		final boolean scrollUp = key == GMIDlet.keyCodes[ 7 ] || key == Canvas.KEY_NUM2;
		MenuItem action = null;
		if( scrollDown )
		{
			this.scroll( false );
			TextList.canvas.repaint();
		}
		else if( scrollUp )
		{
			this.scroll( true );
			TextList.canvas.repaint();
		}
		else if( this.selectedItem != null && ( this.selectedItem.type == 0 || this.selectedItem.type == 8 ) )
		{
			// Fire, 5, or keyCodes[11] when style lacks 0x4000 act on a selected type 0 or 8 row.
			final boolean toggle = ( key == GMIDlet.keyCodes[ 3 ] ) | ( key == Canvas.KEY_NUM5 ) | ( key == GMIDlet.keyCodes[ 11 ] && ( this.style & 0x4000 ) == 0 );
			if( toggle )
			{
				action = this.selectedItem;
				final MenuItem item = this.selectedItem;
				if( item.data instanceof Object[] && item.type == 0 )
				{
					// A key equal to keyCodes[9] steps the choice back, any other steps it
					// forward, both wrapping: with 3 entries, choice 2 moves forward to 3 and
					// wraps to 0.
					if( key == GMIDlet.keyCodes[ 9 ] )
					{
						if( --item.choice < 0 )
						{
							item.choice = (short) ( ( (Object[]) item.data ).length - 1 );
						}
					}
					else if( ++item.choice == ( (Object[]) item.data ).length )
					{
						item.choice = 0;
					}
				}
				else if( item.options != null && item.options.length > 1 && item.type == 0 )
				{
					if( key == GMIDlet.keyCodes[ 9 ] )
					{
						if( --item.choice < 0 )
						{
							item.choice = (short) ( item.options.length - 1 );
						}
					}
					else if( ++item.choice >= item.options.length )
					{
						item.choice = 0;
					}
				}
				else if( key == GMIDlet.keyCodes[ 9 ] || key == GMIDlet.keyCodes[ 10 ] )
				{
					// A row with nothing to cycle is not acted on when the key also matches
					// keyCodes[9] or keyCodes[10].
					action = null;
				}
			}
			TextList.canvas.repaint();
		}
		if( action == null )
		{
			// Reached when no row action was chosen; these keys then trigger the left item.
			final boolean leftCmd = key == GMIDlet.keyCodes[ 11 ] || key == GMIDlet.keyCodes[ 3 ] || key == GMIDlet.keyCodes[ 4 ] || key == Canvas.KEY_NUM5;
			if( leftCmd && this.leftItem != null )
			{
				action = this.leftItem;
			}
		}
		if( action == null )
		{
			if( key == GMIDlet.keyCodes[ 12 ] && this.rightItem != null )
			{
				action = this.rightItem;
			}
		}
		// type 3 opens the list held in the item's data
		if( action != null && action.type == 3 )
		{
			if( this.listener != null )
			{
				this.listener.handleAction( action, this );
			}
			// A type 3 action is reported to the listener, then the canvas switches to the
			// TextList in its data; clearing action keeps the listener from being called a second
			// time.
			TextList.canvas.setPanel( (TextList) action.data );
			action = null;
		}
		if( action != null && this.listener != null )
		{
			this.listener.handleAction( action, this );
		}
    }
    
    public final void paint( final Graphics g )
    {
		if( this.visible && ( this.leftLabel != null || this.rightLabel != null ) )
		{
			// Subtracting the current translation puts the labels in screen coordinates, 1 pixel
			// in from each side.
			int lcol = -g.getTranslateX() + 1;
			int txtCol = Graphics.BOTTOM | Graphics.LEFT;
			int rcol = -g.getTranslateX() + GameScreen3.screenWidth - 1;
			int rtxtCol = Graphics.BOTTOM | Graphics.RIGHT;
			// mirror the soft key labels
			if( GMIDlet.keyCodes[ 11 ] == GMIDlet.keyCodes[ 1 ] )
			{
				final int tmp = lcol;
				lcol = rcol;
				rcol = tmp;
				txtCol = Graphics.BOTTOM | Graphics.RIGHT;
				rtxtCol = Graphics.BOTTOM | Graphics.LEFT;
			}
			if( this.leftImage != null )
			{
				// The image's bottom sits 2 pixels above the screen bottom.
				g.drawImage( this.leftImage, lcol, GameScreen3.screenHeight - 2 - this.leftImage.getHeight(), txtCol );
			}
			else if( this.leftLabel != null )
			{
				// The baseline lies 2 pixels below the screen height.
				FontLoader.drawString( TextList.fontId, this.leftLabel, lcol, GameScreen3.screenHeight + 2, txtCol );
			}
			if( this.rightLabel != null )
			{
				FontLoader.drawString( TextList.fontId, this.rightLabel, rcol, GameScreen3.screenHeight + 2, rtxtCol );
			}
		}
		// The down arrow shows while rows remain past the window, the up arrow while the window
		// does not start at row 0.
		final boolean showDown = this.firstVisible + this.visibleCount < this.items.size();
		GameScreen.drawArrows( showDown, this.firstVisible > 0, this.hasLeft, this.hasRight );
		g.translate( this.offsetX, this.offsetY );
		int count = this.visibleCount;
		
		for( int i = this.firstVisible; i < this.items.size(); ++i )
		{
			final MenuItem item = (MenuItem) this.items.elementAt( i );
			// Only types 0, 8 and 9 get their flags set here, by selection and style bit 2.
			if( item.type == 0 || item.type == 8 || item.type == 9 )
			{
				if( i == this.selectedIndex )
				{
					if( ( this.style & 2 ) != 0x0 )
					{
						item.flags = (byte) defaultFlags;
					}
					else
					{
						item.flags = item.focusFlags;
					}
				}
				else if( ( this.style & 2 ) != 0x0 )
				{
					item.flags = (byte) defaultFlags;
				}
				else
				{
					item.flags = item.normalFlags;
				}
			}
			// The clip is reset to the whole canvas in the current translated coordinates before
			// each row.
			g.setClip( -g.getTranslateX(), -g.getTranslateY(), TextList.canvas.getWidth(), TextList.canvas.getHeight() );
			final int w = item.measureWidth();
			final int h = item.measureHeight();
			// Each row records its absolute bounds, here with the anchor applied, for use outside
			// paint.
			item.x = (short) ( g.getTranslateX() + item.padX );
			item.y = (short) ( g.getTranslateY() + item.gap );
			item.width = (short) w;
			item.height = (short) h;
			final int horiz_alignment = this.anchor;
			// With the default anchor 17 the row is shifted left by half its width and not moved
			// vertically.
			switch( horiz_alignment & ( Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER ) )
			{
				case Graphics.HCENTER:
				{
					item.x -= item.width / 2;
					break;
				}
				case Graphics.RIGHT:
				{
					item.x -= item.width;
					break;
				}
				default:
					break;
			}
			final int vert_alignment = this.anchor;
			switch( vert_alignment & ( Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE ) )
			{
				case Graphics.BOTTOM:
				{
					item.y -= item.height;
					break;
				}
				default:
					break;
			}
			if( this.listener != null )
			{
				this.listener.paintItem( this, item, this.anchor );
			}
			else
			{
				item.paint( g, this.anchor );
			}
			// g is translated down by each row's gap and height and is left translated when paint
			// returns.
			g.translate( 0, item.gap + item.measureHeight() );
			if( --count == 0 )
			{
				break;
			}
		}
    }
    
    public static String[] wrapText( String s, final int wrapWidth, final int flags )
    {
		// A '|' also breaks lines; a trailing line break adds a final empty line.
		s = s.replace( '|', '\n' );
		final Vector vec = new Vector();
		int index = 0;
		int cur = 0;
		while( ( cur = s.indexOf( "\n", index ) ) != -1 )
		{
			final String string = s.substring( index, cur );
			wrapLine( vec, string, wrapWidth, flags );
			index = cur + 1;
		}
		final String lastline = s.substring( index );
		wrapLine( vec, lastline, wrapWidth, flags );
		final String[] array = new String[ vec.size() ];
		vec.copyInto( array );
		return array;
    }
    
    private static void wrapLine( final Vector res, final String line, final int width, final int flags )
    {
		// Widths are measured with FontLoader.stringWidth using flags; a line that fits is added
		// whole.
		final int tmpWidth = FontLoader.stringWidth( flags, line );
		if( tmpWidth > width )
		{
			int start_pos = 0;
			int cur_pos = 1;
			int end_pos = 1;
			// Example, if each character measured 1 and width were 10: "hello world foo" checks
			// "hello" (5), then "hello world" (11), steps back to the space at 5, adds "hello",
			// and then adds the remaining "world foo" (9).
			while( start_pos < cur_pos )
			{
				if( FontLoader.stringWidth( flags, line.substring( start_pos, cur_pos ) ) >= width )
				{
					// step back until the piece fits
					while( FontLoader.stringWidth( flags, line.substring( start_pos, end_pos ) ) >= width )
					{
						--end_pos;
					}
					// A space at the cut is dropped; otherwise the character at end_pos stays on
					// this line.
					if( line.charAt( end_pos ) == ' ' )
					{
						res.addElement( line.substring( start_pos, end_pos ) );
					}
					else
					{
						res.addElement( line.substring( start_pos, end_pos + 1 ) );
					}
					start_pos = end_pos + 1;
				}
				else if( cur_pos == line.length() )
				{
					res.addElement( line.substring( start_pos, cur_pos ) );
					return;
				}
				end_pos = cur_pos;
				if( ( cur_pos = line.indexOf( 32, cur_pos + 1 ) ) == -1 )
				{
					cur_pos = line.length();
				}
			}
			return;
		}
		res.addElement( line );
    }
}
