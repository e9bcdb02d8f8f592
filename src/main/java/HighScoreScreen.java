/*
 * Keeps a table of top scores, one list of rounds entries per category, stored in the record store
 * under a single key. It builds two panels over this table: a sliding score table and a name-entry
 * dialog. Scores load in the constructor, and generated defaults are used if reading fails.
 * showNameEntry stores the pending list and score and sets state 2. handleKey then passes keys to
 * the text field until the player confirms, which inserts the entry, writes the whole table back
 * and asks the owner to show the table. In that table, the new entry's line is highlighted once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen implements Listener
{
  private boolean active = false;
  private boolean finished = false;
  /**
   * 1 while the table is built, 2 during name entry; handleKey acts only in state 2.
   */
  private int state;
  private int rounds;
  private int categories;
  private GameMenuScreen owner;
  /**
   * Indexed [category][rank] with rank 0 highest; names has the same layout.
   */
  private int[][] scores;
  private String[][] names;
  /**
   * Seven 'M' characters, used to measure the width given to a name when laying out table lines
   * and the entry field.
   */
  private String marker;
  /**
   * Static, so it outlives each screen; it prefills the field and is the first value in the stored
   * record.
   */
  private static String lastName = "";
  /**
   * Rank where the last confirmed score was inserted, or -1; buildTable clears it after
   * highlighting that line once.
   */
  private int newRank;
  private int pendingList;
  private int pendingScore;
  private Cell ok;
  private BitmapFont font = GameMenuScreen.getDefaultFont();
  private Cursor scoreStyle = new Cursor(-1, 1, 32, Game.width);
  private Cursor nameStyle = new Cursor(-1, 1, 33, Game.width);
  private TextField nameField;
  private int holdCount = 0;
  
  /**
   * Names start as a fixed default and scores as zero. If loading throws, only the scores are
   * regenerated.
   */
  public HighScoreScreen(GameMenuScreen owner, int categories, int rounds)
  {
    this.rounds = rounds;
    this.categories = categories;
    this.owner = owner;
    this.newRank = -1;
    this.scores = new int[categories][rounds];
    this.names = new String[categories][rounds];
    for (int i = 0; i < categories; i++) {
      for (int j = 0; j < rounds; j++) {
        this.names[i][j] = "maturus";
      }
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 7; i++) { buffer.append("M"); }
    this.marker = buffer.toString();
    
    try
    {
      loadScores();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      resetScores();
    }
  }

  /**
   * Rank 0 gets the largest value: with rounds 5, a list becomes 1250, 1000, 750, 500, 250.
   */
  private final void resetScores()
  {
    for (int i = 0; i < categories; i++) {
      int score = 250;
      for (int j = rounds - 1; j >= 0; j--) {
        scores[i][j] = score;
        score += 250;
      }
    }
  }
  
  public final void handleKey(int keyCode)
  {
    // Key 17 or '#' confirms, key 15 or '*' cancels and sets owner mode 3, and other keys go to
    // the field. A confirm with empty text does nothing.
    switch (state) { case 2: 
              if ((keyCode != 17) && (keyCode != Canvas.KEY_POUND))
              {
                if ((keyCode != 15) && (keyCode != Canvas.KEY_STAR))
                {
                  nameField.handleKey(keyCode);
                  updateState();
                  break;
                }
                owner.currentScreen.kill();
                owner.setMode((byte)3);
                return;
              }
              if (nameField.getText().length() > 0)
              {
                String name;
                lastName = name = nameField.getText();
                owner.currentScreen.kill();
                // find the first entry the new score reaches and shift the lower ones down
                newRank = -1;
                for (int i = 0; i < rounds; i++) {
                  // The new score goes above any equal one. In 1000, 750, 500, a pending 750 takes
                  // rank 1, the old 750 moves to rank 2 and 500 drops off the end.
                  if (scores[pendingList][i] <= pendingScore) {
                    newRank = i;
                    break;
                  }
                }
                // If the score beats no entry, newRank stays -1 and the table is unchanged, but it
                // is still saved and shown.
                if (newRank != -1) {
                  for (int i = rounds - 1; i > newRank; i--) {
                    scores[pendingList][i] = scores[pendingList][i - 1];
                    names[pendingList][i] = names[pendingList][i - 1];
                  }
                  scores[pendingList][newRank] = pendingScore;
                  names[pendingList][newRank] = name;
                }
                // Record layout is lastName, then for each category and rank an int score followed
                // by a UTF name; loadScores reads the same order. A write failure is only printed,
                // and the table in memory stays updated.
                try
                {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  DataOutputStream os = new DataOutputStream(baos);
                  os.writeUTF(lastName);
                  for (int i = 0; i < categories; i++) for (int j = 0; j < rounds; j++)
                    {
                      os.writeInt(scores[i][j]);
                      os.writeUTF(names[i][j]);
                    }
                  os.close();
                  GameMenuScreen.writeRecord("highscore_agent", baos.toByteArray());
                } catch (Exception e) {
                  e.printStackTrace();
                }
                owner.showHighScores();
                owner.onDialogShown();
                return;
              }
      break;
    }
  }
  
  public final void showNameEntry(int listIndex, int score)
  {
    pendingList = listIndex;
    pendingScore = score;
    state = 2;
    Defaults panel = new Defaults(0, 0, Game.width, Game.height);
    panel.setColor(GameMenuScreen.getFrameColors());
    RectShape markerText = new TextShape(GameMenuScreen.getDefaultFont(), nameStyle, marker, null);
    // Twice the marker width plus 2, the same formula buildTable uses for each line.
    int fieldWidth = ((markerText.bounds[2] << 1) + 2);
    Cursor fieldFormat = new Cursor(-1, 1, 34, fieldWidth);
    Cell title = GameMenuScreen.createDialogWithColors(panel, owner.getStringOr("G_ENTER_NAME", "enter your name"), (short)0, 0, new int[] { 4, 4, 4, 24 });
    
    nameField = new TextField(this, GameMenuScreen.getDefaultFont(), fieldFormat, GameMenuScreen.getFrameColors(), 7, null);

    nameField.setText(lastName);
    nameField.setColors(GameMenuScreen.getFrameColors());
    nameField.position[0] = (Game.width / 2);
    nameField.setBottom(title.getBottom() - 8);
    panel.add(nameField);
    ok = GameMenuScreen.createDialog(panel, 
      GameMenuScreen.useMarkers ? "# " + owner.getStringOr("G_DONE", "done") : owner.getStringOr("G_DONE", "done"), (short)6021, 0);
    
    ok.setBottom(Game.height);
    ok.setRight(Game.width);
    ok.owner = this;
    // Runs before the cancel button exists, so a prefilled lastName can enable done at once.
    updateState();
    Cell cancel = GameMenuScreen.createDialog(panel, 
      GameMenuScreen.useMarkers ? "* " + owner.getStringOr("G_CANCEL", "cancel") : owner.getStringOr("G_CANCEL", "cancel"), (short)6022, 0);
    cancel.setBottom(Game.height);
    
    cancel.setX(0);
    cancel.owner = this;
    
    // Tagging the panel with 6023 lets isReady recognise it and apply key repeat.
    panel.attributes[2] = (short)6023;
    
    panel.owner = this;
    
    owner.add(panel);
    owner.currentScreen = panel;
  }
  
  private final void updateState()
  {
    // An empty name hides done and removes its listener, so it cannot be triggered.
    if (nameField.getText().length() == 0)
    {
      ok.hide();
      ok.owner = null;
    }
    else
    {
      ok.show();
      ok.owner = this;
    }
  }
  
  /**
   * An equal score already in the list is rejected, otherwise any lower entry qualifies: for 1000,
   * 750, 500, a score of 750 gives false and 600 gives true.
   */
  public final boolean isNewHighScore(int listIndex, int score, boolean zoo)
  {
    for (int i = 0; i < rounds; i++)
      if (scores[listIndex][i] == score) {
        return false;
      }
    for (int i = 0; i < rounds; i++)
      if (scores[listIndex][i] < score) {
        return true;
      }
    return false;
  }
  
  public final Defaults buildTable(int listIndex)
  {
    state = 1;
    Defaults panel = new Defaults(0, 0, Game.width, Game.height);
    panel.setColor(GameMenuScreen.getFrameColors());
    int y = Game.height;
    int startOffset = 8;
    TextShape scoreText = new TextShape(this.font, scoreStyle, "0000000", null);
    TextShape nameText = new TextShape(this.font, nameStyle, marker, null);
    int[] bounds = nameText.bounds;
    int lineWidth = (bounds[2] << 1) + 2;
    int lineHeight = bounds[3];
    for (int round = 0; round <= rounds; round++)
    {
      if (round > 0)
      {
        scoreText.setText(Game.formatScore(scores[listIndex][round - 1], 7));
        nameText.setText(names[listIndex][round - 1]);
      }
      else {
        scoreText.setText(owner.getStringOr("G_HIGHSCORES", "highscores"));
      }

      Image line = Game.createImage(lineWidth, lineHeight, 0);
      Graphics g = line.getGraphics();
      int[] color = GameMenuScreen.getFrameColors();
      g.setColor(color[0], color[1], color[2]);
      g.fillRect(0, 0, lineWidth, lineHeight);
      if (round > 0)
      {
        // The score is drawn from just right of the centre and the name from just left of it.
        scoreText.draw(g, line.getWidth() / 2 + 1, 0);
        nameText.draw(g, line.getWidth() / 2 - 1, 0);
      }
      else
      {
        scoreText.draw(g, line.getWidth() / 2 - scoreText.bounds[2] / 2, 0);
      }
      
      Cell lineCell = new Cell(new Animation(line));
      lineCell.position[0] = (Game.width / 2);
      
      lineCell.setY(y);
      // Only the newly inserted rank is highlighted, and clearing newRank keeps a later table from
      // highlighting it again.
      if ((newRank >= 0) && (round - 1 == newRank))
      {
        lineCell.setState(6);
        newRank = -1;
      }
      
      // Each line starts below the screen at y and gets its own Mover started from startOffset.
      Animator slide = new Mover(lineCell, 16);
      slide.setAttr(1, startOffset);
      slide.setAttr(4, 9);
      slide.setAttr(10220222, 0);
      slide.setAttr(3, -4);
      lineCell.attachAnimator(slide);
      panel.add(lineCell);
      y += line.getHeight() + (round == 0 ? 4 : 1);
      startOffset += line.getHeight() + (round == 0 ? 4 : 1);
      
      y += 2;
    }
    return panel;
  }

  private final void loadScores() throws IOException, javax.microedition.rms.RecordStoreException
  {
    // A missing record or a short stream throws, and the constructor then regenerates the scores.
    DataInputStream is = GameMenuScreen.openRecordStream("highscore_agent");
    lastName = is.readUTF();
    for (int i = 0; i < categories; i++) {
      for (int j = 0; j < rounds; j++) {
        scores[i][j] = is.readInt();
        names[i][j] = is.readUTF();
      }
    }
    is.close();
  }
  
  public final void onEnter(Cell item) {}
  
  public final boolean isReady(Cell item)
  {
    // For the name-entry panel, each call counts while UP or DOWN is held and sends that key to
    // the field on the eighth count. The counter returns to 0 when neither key is held.
    switch (item.attributes[2]) { case 6023: 
      // holding up or down repeats the key every 8 ticks
      if (owner.isKeyDown(Canvas.UP))
      {
        holdCount += 1;
        if (holdCount == 8) {
          nameField.handleKey(Canvas.UP);

          holdCount = 0;
        }
      }
      else if (owner.isKeyDown(Canvas.DOWN))
      {
        holdCount += 1;
        if (holdCount == 8) {
          nameField.handleKey(Canvas.DOWN);

          holdCount = 0;
        }
      }
      else {
        holdCount = 0;
      }
      break;
    }
    return true;
  }

  public final boolean handleTouch(Cell item, int axis, int event)
  {
    return true;
  }

  public final void apply(Cell item, int code) {}
}
