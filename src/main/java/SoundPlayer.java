/*
 * Plays prefetched sounds through the Mobile Media API. Each sound is a Player added from bytes,
 * and the index returned by addPlayer identifies it. Only one player is treated as active: play
 * stops the running one before starting the requested one. A looping request is remembered so that
 * a deviceAvailable event can restart it when resumeOnAvailable is set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
  /**
   * Grown by one entry per successful addPlayer, so returned indexes stay valid.
   */
  private Player[] players;
  private boolean playing;
  private boolean resumeOnAvailable;
  private int activeIndex;
  private int requestedIndex;
  private Game owner;
  private int volume = 100;
  /**
   * Assigned 42 in the constructor and nowhere else, so resumeOnAvailable is false and play stops
   * the running player without rewinding either player.
   */
  private int mode;
  
  public SoundPlayer(Game owner)
  {
    this.playing = false;
    this.requestedIndex = -1;
    
    this.players = new Player[0];
    this.activeIndex = -1;
  
    this.owner = owner;
    
    this.mode = 42;
    
    this.resumeOnAvailable = (this.mode == 13);
  }
  
  /**
   * Type 6 is AMR, 4 is WAV, 1 is MIDI and 3 is a tone sequence. Type 5 returns -1, a failure
   * returns -2 after closing any created player, and success returns the new index. An unlisted
   * type leaves sound null, so the prefetch throws and the result is -2.
   */
  public final int addPlayer(byte[] data, int off, int type)
  {
    ByteArrayInputStream istream = new ByteArrayInputStream(data);
    istream.skip(0L);
    Player sound = null;
    try
    {
      switch (type)
      {
      case 6: 
        sound = Manager.createPlayer(istream, "audio/amr");
        break;
      case 4: 
        sound = Manager.createPlayer(istream, "audio/x-wav");
        break;
      case 1: 
        sound = Manager.createPlayer(istream, "audio/midi");
        break;
      case 3:
        sound = Manager.createPlayer(istream, "audio/x-tone-seq");
        break;
      case 5:
        return -1;
      }

      sound.prefetch();
      Control volume = sound.getControl("VolumeControl");
      if (volume != null) {
        ((VolumeControl)volume).setLevel(this.volume);
      }
      sound.addPlayerListener(this);
      Player[] ps = new Player[players.length + 1];
      System.arraycopy(players, 0, ps, 0, players.length);
      ps[players.length] = sound;
      players = ps;
      return players.length - 1;
    }
    catch (Exception e)
    {
      if (sound != null) {
        sound.close();
      }
      return -2;
    }
  }
  
  public final void play(int soundId, int loopCount)
  {
    // Sound being off or a negative id, such as an error result from addPlayer, makes this return
    // without playing.
    if ((!Game.soundOn) || (soundId < 0)) {
      return;
    }
    // A loop count of 0 becomes -1, which loops indefinitely in MMAPI, and the index is
    // remembered; any other count plays that many times and clears the remembered request.
    if (loopCount == 0)
    {
      loopCount = -1;
      this.playing = true;
      this.requestedIndex = soundId;
    }
    else
    {
      this.playing = false;
      this.requestedIndex = -1;
    }
    try
    {
      if ((activeIndex >= 0) && (players[activeIndex].getState() == Player.STARTED))
      {
        if ((this.mode == 23) || (this.mode == 11) || (this.mode == 22)) {
          players[this.activeIndex].setMediaTime(0L);
        }
        if (this.mode != 8) {
          players[this.activeIndex].stop();
        }
      }
      this.activeIndex = soundId;
      if ((this.mode == 13) || (this.mode == 37) || (this.mode == 23) || (this.mode == 11) || (this.mode == 22)) {
        players[soundId].setMediaTime(0L);
      }
      players[soundId].setLoopCount(loopCount);
      players[soundId].start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Each stop failure is swallowed so every player is still tried; the remembered looping request
   * is always cleared.
   */
  public final void stopAll()
  {
    for (int i = 0; i < this.players.length; i++) {
      if (i >= 0) {
        try
        {
          this.players[i].stop();
        }
        catch (Exception e) {}
      }
      if (i == this.requestedIndex)
      {
        this.playing = false;
        this.requestedIndex = -1;
      }
    }
    this.playing = false;
    this.requestedIndex = -1;
  }
  
  public final void playerUpdate(Player plr, String evt, Object data)
  {
    if (evt.equals("endOfMedia")) {}
    else if (evt.equals("stopped")) {}
    else if (evt.equals("closed")) {}
    else if (evt.equals("started")) {}
    else if (evt.equals("deviceUnavailable"))
    {
      this.playing = false;
    }
    else if (evt.equals("deviceAvailable")) {
      // A remembered looping sound is replayed when the device comes back, but only if
      // resumeOnAvailable is set and nothing is marked as playing.
      if ((this.resumeOnAvailable) & (!this.playing) & (this.requestedIndex >= 0)) {
        play(this.requestedIndex, 0);
      }
    }
  }
  
  public final void setVolume(int volume)
  {
    // The level is stored for players added later and applied now to every existing player that
    // exposes a VolumeControl.
    this.volume = volume;
    for (int i = 0; i < this.players.length; i++)
    {
      Control volumeControl = this.players[i].getControl("VolumeControl");
      if (volumeControl != null) {
        ((VolumeControl)volumeControl).setLevel(volume);
      }
    }
  }
}
