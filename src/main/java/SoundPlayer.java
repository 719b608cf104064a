/*
 * Loads a table of sound clips from a stream and plays them by event id through MIDP media
 * Players. load fills parallel arrays indexed by sound id from 1 upward, with slot 0 unused, and
 * maps each event id to a sound and a loop count. playEvent looks up the event's sound, stops a
 * different sound that is current, then gets a cached Player or builds one from the bytes and
 * starts it, trying up to three times. releasePlayer tears a cached Player down and clears its
 * slot; stopCurrent uses it for the sound in currentSndId. load must run before playEvent, which
 * reads the arrays without checks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener
{
	private static final String[] mimeTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
	private static int cacheLimit = 100;
	private static int[] eventSoundIndex;
	private static int[] loopCounts;
	/**
	 * Per sound id, the audio bytes followed by one byte that indexes mimeTypes; a slot set to
	 * null makes later playEvent calls for that sound return at once.
	 */
	private static Object[] soundData;
	private static Player[] players;
	private static int[] playerHandles;
	/**
	 * Sound id of the last Player started successfully, or -1 when none is current.
	 */
	private static int currentSndId = -1;
	
	static
	{
		final byte[] bytes = { 33, 66, 100 };
	}
	
	public static void playEvent( final int eventId )
	{
		// When option 2 is zero nothing is played.
		if( GMIDlet.getOption( 2 ) == 0 )
		{
			return;
		}
		
		final int sndId = SoundPlayer.eventSoundIndex[ eventId ];
		final Object snd = SoundPlayer.soundData[ sndId ];
		if( snd == null )
		{
			return;
		}
		
		// Only a different current sound is stopped; replaying the current one reuses its cached
		// Player, which getPlayer prefetches again.
		if( SoundPlayer.currentSndId >= 0 && sndId != SoundPlayer.currentSndId )
		{
			stopCurrent();
		}
		Util.sleep( 150 );
		int triesCount = 0;
		boolean isErr;
		// Each failed start releases the cached Player, so the next pass builds a fresh one from
		// the bytes after a 2 s pause; after three failures the method returns without changing
		// currentSndId.
		do
		{
			final Player p = getPlayer( sndId );
			if( p == null )
			{
				// getPlayer gives null when a cached Player cannot be prefetched or the bytes
				// cannot be turned into a Player, and the sound is dropped for good.
				SoundPlayer.soundData[ sndId ] = null;
				return;
			}
			isErr = false;
			try
			{
				p.start();
			}
			catch( Exception e )
			{
				isErr = true;
			}
			if( isErr )
			{
				++triesCount;
				releasePlayer( sndId );
				Util.sleep( 2000 );
			}
		}
		while( isErr && triesCount < 3 );
		if( isErr )
		{
			return;
		}
		SoundPlayer.currentSndId = sndId;
		Util.sleep( 150 );
	}
	
	private static Player getPlayer( final int sndId )
	{
		Player p = SoundPlayer.players[ sndId ];
		if( p != null )
		{
			try
			{
				p.prefetch();
			}
			catch( Exception e )
			{
				return null;
			}
			return p;
		}
		final byte[] snd = (byte[]) SoundPlayer.soundData[ sndId ];
		try
		{
			// the last byte of the sound data selects the mime type
			p = Manager.createPlayer( new ByteArrayInputStream( snd, 0, snd.length - 1 ), "audio/" + SoundPlayer.mimeTypes[ snd[ snd.length - 1 ] ] );
			p.realize();
			p.prefetch();
			// A count of -1 makes the Player loop until stopped.
			p.setLoopCount( SoundPlayer.loopCounts[ sndId ] );
			SoundPlayer.players[ sndId ] = p;
		}
		catch( Exception e2 )
		{
			// p is still null when createPlayer itself threw; otherwise the half-prepared Player
			// is closed and null is returned.
			if( p != null )
			{
				try
				{
					p.close();
				}
				catch( Exception ex )
				{
				}
				p = null;
			}
		}
		return p;
	}
	
	public static void stopCurrent()
	{
		if( SoundPlayer.currentSndId >= 0 )
		{
			releasePlayer( SoundPlayer.currentSndId );
			SoundPlayer.currentSndId = -1;
			Util.sleep( 150 );
		}
	}
	
	private static void releasePlayer( final int sndId )
	{
		final Player p = SoundPlayer.players[ sndId ];
		if( p == null )
		{
			return;
		}
		// Each step has its own try so a failure in stop or deallocate still lets close run and
		// the slot be cleared.
		try
		{
			p.stop();
		}
		catch( Exception ex )
		{
		}
		try
		{
			p.deallocate();
		}
		catch( Exception ex2 )
		{
		}
		try
		{
			p.close();
		}
		catch( Exception ex3 )
		{
		}
		SoundPlayer.players[ sndId ] = null;
		SoundPlayer.playerHandles[ sndId ] = -1;
	}
	
	public final void playerUpdate( final Player player, final String event, final Object eventData )
	{
	}
	
	public static void load( final DataInputStream input )
	{
		try
		{
			// Event ids read below must lie in 0 to 12.
			SoundPlayer.eventSoundIndex = new int[ 13 ];
			// Stream layout per sound: one ignored byte, a short size, size plus one bytes of
			// data, a short event count, that many event id bytes, then an ignored short.
			final short snds = input.readShort();
			SoundPlayer.soundData = new Object[ snds + 1 ];
			SoundPlayer.loopCounts = new int[ snds + 1 ];
			SoundPlayer.playerHandles = new int[ snds + 1 ];
			SoundPlayer.players = new Player[ snds + 1 ];
			for( int sndId = 1; sndId <= snds; ++sndId )
			{
				input.readByte();
				final short snd_size = input.readShort();
				final byte[] dec = new byte[ snd_size + 1 ];
				input.readFully( dec );
				SoundPlayer.soundData[ sndId ] = dec;
				SoundPlayer.loopCounts[ sndId ] = 1;
				SoundPlayer.playerHandles[ sndId ] = -1;
				int evtCount = input.readShort();
				for( ; evtCount > 0; --evtCount )
				{
					final byte evtId = input.readByte();
					SoundPlayer.eventSoundIndex[ evtId ] = sndId;
					// Events 0 to 4 make the sound loop; when a sound has several events, the last
					// one read decides.
					SoundPlayer.loopCounts[ sndId ] = ( evtId <= 4 ) ? -1 : 1;
				}
				input.readShort();
			}
		}
		catch( Throwable ex )
		{
			// Any failure, including an IOException from the stream, leaves load as the same
			// throwable without being wrapped.
			throw sneakyThrow( ex );
		}
	}
	
	// passes the caught exception on unchanged
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
}
