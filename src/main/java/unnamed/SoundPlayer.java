package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player with threading support.
 */
public final class SoundPlayer implements Runnable
{
  /**
   * Only run() assigns the player. Other methods read it without a lock, so they can see null at
   * any time.
   */
  private Player player;
  private Thread thread;

  private Object threadLock; // Object used for synchronizing thread access.
  private Object pauseLock; // Object used for pausing and resuming the thread.

  private boolean stopRequested; // Indicates that thread should exit.
  private boolean paused; // Indicates that thread should pause.

  private String locator; // Sound locator to be played
  private String mimeType; // MIME-type or null to use locator's file extension.
  private byte[] toneSequence; // Tone sequence or null for none.
  /**
   * The constructor sets this to -1, so playback loops until stopped unless changed.
   */
  private int loopCount; // Number of times to loop playback or -1 for forever,
  private int volumeOffset; // Volume offset added to the player's level
  private long mediaTime; // Media time to initially seek to when starting playback.

  private boolean muted; // true if the player's volume is muted

  private ResourceLoader loader;

  static {
    Logger.getLogger( "MediaPlayer" );
  }

  public SoundPlayer( ResourceLoader loader ) {
    stopRequested = false;
    paused = false;
    threadLock = new Object();
    pauseLock = new Object();

    this.loader = loader;
    this.loopCount = -1;
    this.volumeOffset = 0;
    this.mediaTime = 0;
  } //End Constructor().


  //
  // Controls
  //

  // Sets locator to the given string
  public final void setLocator( String locator ) {
    this.locator = locator;
  }

  // Sets mimeType to string
  public final void setMimeType( String mimeType ) {
    this.mimeType = mimeType;
  }

  // Starts or resumes playback
  public final void play() {
    if ( locator == null ) return; // If locator NULL, return

    // An existing player is resumed in place. Otherwise the old thread must fully exit before a
    // fresh one loads the locator.
    if ( player != null ) {
      synchronized ( pauseLock ) {
        paused = false; pauseLock.notify();
      }
      try { player.start(); } catch ( MediaException me ) {}
    }
    else {
      // Ensure the previous thread is synchronized + new Sound Thread
      synchronized( threadLock ) {
        // This nests inside threadLock. wait() releases the monitor, so run() can enter it to
        // clear thread and notify.
        stopAndWait();
        stopRequested = false;
        paused = false;
        thread = new Thread( this );
        thread.start();
      }
    }
  }

  // Stops and waits for the playback thread to exit
  public final void stopAndWait() {
    synchronized ( threadLock ) {
      try {
        stopRequested = true;
        synchronized ( pauseLock ) {
          // Wakes a paused loop so it sees stopRequested instead of waiting forever.
          pauseLock.notify();
        }
        // Returns at once when no thread runs. Otherwise it blocks until run() clears thread and
        // notifies.
        if ( thread != null )
          threadLock.wait();
      } catch ( InterruptedException ie ) {} // Do nothing.

      // Reset media time to 0
      mediaTime = 0;
    }
  }

  // Pauses playback
  public final void pause() {
    try {
      if (player != null) {
        player.stop();
        // Once paused is set, the run loop waits with no timeout until play() or stopAndWait()
        // notifies pauseLock.
        paused = true;
      }
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }

  // Returns true if player is started
  public final boolean isStarted() {
    // STARTED is the highest Player state, so this is true only while playing.
    if ( (player != null)
      && (player.getState() >= Player.STARTED) )
      return true;
    else return false;
  }

  // Returns the player's state, or 0 if there is no player
  public final int getState() {
    if ( player != null ) return player.getState();
    else return 0;
  }

  // Sets the tone sequence, applied now if the player is started, else when it starts
  public final void setTone( byte[] sequence ) {
    toneSequence = sequence;
    if ( isStarted() ) {
      applyTone( player ,toneSequence );
    }
  }

  public final void setMediaTime( long microseconds ) {
    mediaTime = microseconds;
  }

  public final void setLoopCount( int count ) {
    loopCount = count;
    if ( player != null ) player.setLoopCount( loopCount );
  }

  // Method to set Volume
  public final void setVolumeOffset( int offset ) {
    volumeOffset = offset;
    // Applied immediately only while started. Otherwise run() applies it after realizing the
    // player.
    if ( isStarted() ) applyVolume( player );
  }

  // Returns the current volume
  public final int getVolume() {
    if ( isStarted() ) {
      VolumeControl volume = (VolumeControl)
       player.getControl("VolumeControl");
      if ( volume != null )
       return volume.getLevel();
    }
    // Returns -1 when not started or when the player has no volume control.
    return -1;
  }

  public final long getDuration() {
    if ( isStarted() ) return player.getDuration();
    else return -1;
  }

  public final long getPosition() {
    if ( isStarted() ) return player.getMediaTime();
    else return -1;
  }

  public final String getDurationText() {
    if ( isStarted() )
    return formatTime(player.getDuration());
    return "00:00.00";
  }

  public final String getPositionText() {
    if ( isStarted() )
    return formatTime(player.getMediaTime());
    return "00:00.00";
  }

  //
  // Runnable.
  //

  // Loads and plays a sound
  public final void run() {
    try {
      if (locator.startsWith("http:"))
      {
        HttpConnection conn =
          (HttpConnection)UrlOpener.open(locator,3,true);
        int responseCode = conn.getResponseCode();
        if ( responseCode == 200 ||
          responseCode == 1 )
        {
          int contentLength = (int)conn.getLength();
          String mimeType = this.mimeType;
          // The MIME type comes from the explicit setting first, then the response header, then
          // the locator's suffix.
          if ( mimeType == null )
          mimeType = conn.getHeaderField( "content-type" );
          if ( mimeType == null ) mimeType = guessMimeType( locator );
          // The body is buffered only when both length and type are known. Otherwise the locator
          // is handed straight to Manager.
          if ( contentLength > 0 && mimeType != null ) {
            InputStream in = conn.openInputStream();
            byte[] audio = NetworkUtils.readFully(in,contentLength,null);
            in.close(); conn.close();
            player = Manager.createPlayer(new ByteArrayInputStream(audio),mimeType);
          } else {
            conn.close();
            player = Manager.createPlayer(locator);
          }
        } else {
          conn.close();
          player = Manager.createPlayer(locator);
        }
      }
      else if ( locator.startsWith("resource") ) {
        // The path is everything after the first colon: "resource:/a.wav" gives "/a.wav".
        String path = locator.substring(locator.indexOf(':')+1);
        player = Manager.createPlayer( loader.openResource(path),
        mimeType != null ? mimeType : guessMimeType( locator ) );
      }
      else if ( locator.startsWith("rms:") ) {
        player = Manager.createPlayer( loader.openStream( locator ),
        mimeType != null ? mimeType : guessMimeType( locator ) );
      } else {
        InputStream in = loader.openStream(locator);
        if ( in != null ) {
          player = Manager.createPlayer( in,
          (mimeType != null ? mimeType : guessMimeType( locator )) );
        } else player = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR );
      }
      if ( player != null )
      player.setLoopCount(loopCount);
    }
    catch ( Exception e ) {
      // Any failure leaves player null, so the thread exits below and releases anyone blocked in
      // stopAndWait.
      if ( player != null ) {
        player.close(); player = null;
      }
    }

    if ( player == null ) {
      synchronized ( threadLock ) { // Notify other threads that we are done
        thread = null; threadLock.notify();
      } return;
    }

    // Realize the player so that we can adjust initial settings
    try {
      player.realize();
      // Apply initial settings
      if ( (player != null) && (mediaTime != 0) ) {
        // The seek failure is ignored, so playback then starts at the player's default position.
        try { player.setMediaTime( mediaTime ); }
        catch ( MediaException me ) {}
      }
      applyVolume( player );
    }
    catch (Throwable t) {}
    applyTone( player ,toneSequence );

    // Start player
    try { player.start(); }
    catch ( Throwable t ) {}

    // Wait until a stop is requested
    while ( stopRequested == false ) {
      synchronized ( pauseLock ) {
        if ( paused ) {
          try { pauseLock.wait(); }
          catch ( InterruptedException ie ) {}
        } else {
          try { pauseLock.wait(100); }
          catch ( InterruptedException ie ) {}
        }
      }
    }

    // Close player
    player.close();
    // Cleared before notifying, so a later play() after stopAndWait creates a new player.
    player = null;

    synchronized ( threadLock ) { // Notify other threads that we are done
      thread = null; threadLock.notify();
    }
  }

  // Returns a guess of the mime-type from the href.
  private static String guessMimeType( String href ) {
    String mimeType = null;
    // Matching is by lowercased suffix; an unknown suffix returns null.
    href = href.toLowerCase();
    if ( href.endsWith("wav") )
      mimeType = "audio/x-wav";
    else if ( href.endsWith("au") )
      mimeType = "audio/basic";
    else if ( href.endsWith("mp3") )
      mimeType = "audio/mpeg";
    else if ( href.endsWith("jts") )
      mimeType = "audio/x-tone-seq";
    else if ( href.endsWith("mid") || href.endsWith("kar") )
      mimeType = "audio/midi";
    else if ( href.endsWith("amr") )
      mimeType = "audio/x-amr";
    else if ( href.endsWith("mmf") )
      mimeType = "application/vnd.smaf";
    else if ( href.endsWith("mpg") || href.endsWith("mpeg") )
      mimeType = "video/mpeg";
    else if ( href.endsWith("awb") )
      mimeType = "audio/amr-wb";
    return mimeType;
  }

  // Formats a time in microseconds to a string
  private static String formatTime( long time ) {
    // Milliseconds
    int msec = (int)(time/1000);
    // Seconds
    int sec = msec/1000;
    // Minutes
    int min = sec/60;
    // Seconds within the current minute
    sec = sec%60;
    // Format minutes text
    String minuteText = "";
    // Example: 754,300,000 µs is 754,300 ms, which is 754 s, 12 min and 34 s, with tenth 3, giving
    // "12:34.3".
    if ( min >= 10 )
      minuteText += min+":";
    else if ( min > 0 )
      minuteText += "0"+min+":";
    else
      minuteText += "00:";
    // Format seconds text
    String secondText = "";
    if ( sec >= 10 )
    {
      secondText = minuteText;
      secondText += sec+".";
    }
    else if ( sec > 0 )
    {
      secondText = minuteText;
      secondText += "0"+sec+".";
    }
    else
       secondText = minuteText + "00."; // Leading zeros
    // Format tenths of a second
    int tempMsec = (msec%1000)/100;
    secondText += tempMsec;
    // Return string
    return secondText;
  }

  // Adjusts the player's current volume
  private void applyVolume( Player player ) {
    if (player != null) {
      VolumeControl volume = (VolumeControl)
       player.getControl("VolumeControl");
      if (volume != null) {
        int volumeLevel = volume.getLevel();
        int newVolume = volumeLevel+volumeOffset;
        // A summed level of 0 mutes. If previously muted, the volume is unmuted and the level set.
        // -1 returns early only when not muted.
        if ( newVolume == 0 ) {
          volume.setMute(true);
          muted = true;
        }
        else if ( muted ) {
          volume.setMute(false);
          muted = false;
        }
        else if ( newVolume == -1 ) {
          return;
        }
        volume.setLevel(newVolume);
      }
    }
  }

  // Applies the player's current tone
  private static void applyTone( Player player ,byte[] toneSequence ) {
    // A null sequence leaves the player untouched, and failures to set a sequence are ignored.
    if ( toneSequence != null ) {
      try {
        ToneControl tone = (ToneControl)
          player
            .getControl("javax.microedition.media.control.ToneControl");
        tone.setSequence( toneSequence );
      }
      catch( Exception e ) {}
    }
  }
} //End class().
