/*
 * A board-game piece for one player: its tile position, facing, gold, level, cooldown and a Vector
 * of owned Property cells. It is saved and restored through DataStreams in one fixed field order.
 * walk moves it a number of cells with animated steps. Corner cells (style kind 7) are settled by
 * a random open direction for AI pieces and by an arrow picker for humans. spreadCost floods cost
 * values into map.cellFlags, which buildPath then follows back from a target for moveTo.
 * pathStack, openDirections and the two system sprites are static, so all pieces share them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Rabbit {
   /**
    * A ten-step ping-pong cycle over five frames. setFacing adds 5 for facings 0 and 2, which
    * selects the second half of the ten-frame sheet.
    */
   public static final byte WALK_FRAMES[] = new byte[]{0, 0, 1, 2, 3, 4, 4, 3, 2, 1};
   /**
    * buildPath pushes steps from the target back toward the piece, so popping yields them in
    * walking order.
    */
   public static Stack pathStack;
   public static Sprite nameSprite;
   public int offsetX;
   public int offsetY;
   public static Sprite standSprite;
   /**
    * 0 while idle and 1 while moving. renderAt uses it to choose between placing the sprite and
    * offsetting it by the camera.
    */
   public byte moveState;
   public Sprite sprite;
   public BoardScreen screen;
   public TileMap map;
   public String name;
   public Sprite tileSprite;
   public boolean flag;
   public boolean aiControlled;
   public int gold;
   public Vector entries;
   public byte level;
   /**
    * isReady reports true only when this is exactly 0.
    */
   public int cooldown;
   public byte tileX;
   public byte tileY;
   /**
    * Direction codes: 0 is +x, 1 is -x, 2 is -y and 3 is +y, matching the neighbours checked in
    * updateOpenDirections.
    */
   public byte facing;
   public int color;
   public int characterId;
   public boolean visible;
   /**
    * Scratch flags indexed by direction code, refilled by updateOpenDirections before each use.
    */
   public static boolean[] openDirections;
   /**
    * animTick counts up to animDelay before animFrame advances, so each WALK_FRAMES entry lasts
    * three ticks.
    */
   public byte animDelay;
   public byte animTick;
   public byte animFrame;

   /**
    * Defaults are set first and then overwritten by the parameters. loadResources runs last
    * because it needs characterId and the facing.
    */
   public Rabbit(int characterId, byte tileX, byte tileY, boolean aiControlled) {
      this.name = "NPC";
      this.aiControlled = true;
      this.gold = 50000;
      this.entries = new Vector();
      this.cooldown = 0;
      this.facing = 1;
      this.visible = true;
      this.animDelay = 3;
      this.animTick = 0;
      this.animFrame = 0;
      this.screen = BoardScreen.instance;
      this.map = this.screen.map;
      this.aiControlled = aiControlled;
      this.characterId = characterId;
      this.tileX = tileX;
      this.tileY = tileY;
      this.loadResources();
   }

   /**
    * map must be set before readFrom, which resolves saved properties through map.getCell.
    * loadResources follows because it depends on the characterId read from the stream.
    */
   public Rabbit(DataInputStream stream) {
      this.name = "NPC";
      this.aiControlled = true;
      this.gold = 50000;
      this.entries = new Vector();
      this.cooldown = 0;
      this.facing = 1;
      this.visible = true;
      this.animDelay = 3;
      this.animTick = 0;
      this.animFrame = 0;
      this.screen = BoardScreen.instance;
      this.map = this.screen.map;
      this.readFrom(stream);
      this.loadResources();
   }

   /**
    * Ids 0 to 3 set a colour and a name. Any other id keeps the name "NPC" and a colour of 0. The
    * image index is id + 1, so id 2 loads man3.png as ten frames in one row.
    */
   private void loadResources() {
      switch(this.characterId) {
      case 0:
         this.color = 14861714;
         this.name = "遊戲兔";
         break;
      case 1:
         this.color = 15447755;
         this.name = "兔女郎";
         break;
      case 2:
         this.color = 11975924;
         this.name = "海盜兔";
         break;
      case 3:
         this.color = 10605202;
         this.name = "底片兔";
         break;
      default:
         break;
      }

      this.sprite = GameUtil.loadSprite("/images/man/man" + (this.characterId + 1) + ".png", 10, 1);
      this.tileSprite = GameUtil.loadSprite("/images/map/usertile" + (this.characterId + 1) + ".png", 1, 1);
      // Centres the sprite horizontally in a cell. offsetY then raises it so only its bottom 16
      // pixels sit on the tile, giving -32 for a 48-pixel-high sprite.
      this.offsetX = (TileMap.cellWidth - this.sprite.getWidth()) / 2;
      this.offsetY = -(this.sprite.getHeight() - 16);
      this.setFacing(this.facing);
   }

   /**
    * The field order must mirror readFrom exactly. The entry count takes a single byte, and each
    * entry then writes itself. Any failure is rethrown as a RuntimeException.
    */
   public final void writeTo(DataOutputStream stream) {
      try {
         stream.writeByte(this.characterId);
         stream.writeBoolean(this.aiControlled);
         stream.writeByte(this.tileX);
         stream.writeByte(this.tileY);
         stream.writeByte(this.facing);
         stream.writeInt(this.gold);
         stream.writeByte(this.level);
         stream.writeInt(this.cooldown);
         stream.writeByte(this.entries.size());

         for(int index = 0; index < this.entries.size(); ++index) {
            Property property = (Property)this.entries.elementAt(index);
            property.writeTo(stream);
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw new RuntimeException(e.toString());
      }
   }

   private void readFrom(DataInputStream stream) {
      try {
         // Java evaluates arguments left to right, so in setTilePos below the first byte becomes
         // x.
         this.characterId = stream.readByte();
         this.aiControlled = stream.readBoolean();
         this.setTilePos(stream.readByte(), stream.readByte());
         this.facing = stream.readByte();
         this.gold = stream.readInt();
         this.level = stream.readByte();
         this.cooldown = stream.readInt();
         int count = stream.readByte();

         for(int index = 0; index < count; ++index) {
            // Each entry starts with its cell coordinates. The Property is the map's own cell
            // object, updated in place rather than created anew.
            Property property = this.map.getCell(stream.readByte(), stream.readByte());
            property.value = stream.readInt();
            property.status = stream.readByte();
            property.level = stream.readByte();
            property.zone = stream.readByte();
            this.entries.addElement(property);
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw new RuntimeException(e.toString());
      }
   }

   public final int getItemCount() {
      return this.entries.size();
   }

   /**
    * Counts only entries whose level is above 0.
    */
   public final int countBuilt() {
      int count = 0;

      for(int index = 0; index < this.entries.size(); ++index) {
         Property property = (Property)this.entries.elementAt(index);
         if(property.level > 0) {
            ++count;
         }
      }

      return count;
   }

   public final void setTilePos(byte x, byte y) {
      this.tileX = x;
      this.tileY = y;
   }

   public final boolean isReady() {
      return this.cooldown == 0;
   }

   /**
    * For each step the helper matching the facing is tried first, then perpendicular ones. A
    * helper returning true ends the chain. In backward mode the opposite helpers are used, and
    * they keep the facing, so the piece reverses without turning. The remaining-step count is
    * passed on for screen.highlightIndex.
    */
   public final void walk(int steps, boolean backward) {
      this.moveState = 1;
      int step;
      if(backward) {
         for(step = 0; step < steps; ++step) {
            switch(this.facing) {
            case 0:
               if(!this.stepXMinus(backward, steps - step - 1)) {
                  if(!this.stepYMinus(backward, steps - step - 1)) {
                     this.stepYPlus(backward, steps - step - 1);
                  }
               }
               break;
            case 1:
               if(!this.stepXPlus(backward, steps - step - 1)) {
                  if(!this.stepYMinus(backward, steps - step - 1)) {
                     this.stepYPlus(backward, steps - step - 1);
                  }
               }
               break;
            case 2:
               if(!this.stepYPlus(backward, steps - step - 1)) {
                  if(!this.stepXPlus(backward, steps - step - 1)) {
                     this.stepXMinus(backward, steps - step - 1);
                  }
               }
               break;
            case 3:
               if(!this.stepYMinus(backward, steps - step - 1)) {
                  if(!this.stepXPlus(backward, steps - step - 1)) {
                     this.stepXMinus(backward, steps - step - 1);
                  }
               }
            }

            this.screen.setCameraToCell(this.tileX, this.tileY);
         }
      } else {
         for(step = 0; step < steps; ++step) {
            switch(this.facing) {
            case 0:
               if(!this.stepXPlus(backward, steps - step - 1)) {
                  if(!this.stepYMinus(backward, steps - step - 1)) {
                     this.stepYPlus(backward, steps - step - 1);
                  }
               }
               break;
            case 1:
               if(!this.stepXMinus(backward, steps - step - 1)) {
                  if(!this.stepYMinus(backward, steps - step - 1)) {
                     this.stepYPlus(backward, steps - step - 1);
                  }
               }
               break;
            case 2:
               if(!this.stepYMinus(backward, steps - step - 1)) {
                  if(!this.stepXPlus(backward, steps - step - 1)) {
                     this.stepXMinus(backward, steps - step - 1);
                  }
               }
               break;
            case 3:
               if(!this.stepYPlus(backward, steps - step - 1)) {
                  if(!this.stepXPlus(backward, steps - step - 1)) {
                     this.stepXMinus(backward, steps - step - 1);
                  }
               }
            }

            this.screen.setCameraToCell(this.tileX, this.tileY);
            // The last cell is skipped here because the code after the loop handles where the
            // piece stops. A kind-6 cell fires while moveState is briefly 0.
            if(step != steps - 1) {
               HotspotSprite spot;
               if((spot = this.map.getStyleAt(this.tileX, this.tileY)).kind == 6) {
                  this.moveState = 0;
                  spot.activate();
                  this.moveState = 1;
               }

               BoardScreen.instance.centerCameraOn(this.tileX, this.tileY);
               if(spot.kind == 7) {
                  this.updateOpenDirections();

                  // passing a corner: keep trying until a random open direction is taken
                  turn:
                  while(true) {
                     for(int dir = 0; dir < openDirections.length; ++dir) {
                        if(openDirections[dir] && GameUtil.random(2) == 0) {
                           this.setFacing((byte)dir);
                           break turn;
                        }
                     }
                  }
               }
            }
         }
      }

      this.moveState = 0;
      // When the piece stops on a corner, an AI piece picks a random open direction, activates the
      // cell and returns early, so the cell is not activated twice. A human piece gets a message
      // and then the picker.
      if(this.map.getStyleAt(this.tileX, this.tileY).kind == 7) {
         if(this.aiControlled) {
            this.updateOpenDirections();

            while(true) {
               for(step = 0; step < openDirections.length; ++step) {
                  if(openDirections[step] && GameUtil.random(2) == 0) {
                     this.setFacing((byte)step);
                     this.map.getStyleAt(this.tileX, this.tileY).activate();
                     BoardScreen.instance.centerCameraOn(this.tileX, this.tileY);
                     this.moveState = 0;
                     return;
                  }
               }
            }
         }

         BoardScreen.instance.messageBox.showMessageFace("停在轉角上，可以選擇要走的方向喔！", "face02.png");
         this.chooseDirection();
      }

      this.map.getStyleAt(this.tileX, this.tileY).activate();
      BoardScreen.instance.centerCameraOn(this.tileX, this.tileY);
      this.moveState = 0;
   }

   /**
    * Index i is true when the neighbour in direction i is walkable. For example, facing 0 (+x)
    * clears index 1. A facing outside 0 to 3 returns with all four left as computed.
    */
   public final void updateOpenDirections() {
      openDirections[0] = this.map.isWalkable(this.tileX + 1, this.tileY);
      openDirections[1] = this.map.isWalkable(this.tileX - 1, this.tileY);
      openDirections[2] = this.map.isWalkable(this.tileX, this.tileY - 1);
      openDirections[3] = this.map.isWalkable(this.tileX, this.tileY + 1);
      // the way back is never offered
      switch(this.facing) {
      case 0:
         openDirections[1] = false;
         break;
      case 1:
         openDirections[0] = false;
         break;
      case 2:
         openDirections[3] = false;
         break;
      case 3:
         openDirections[2] = false;
         break;
      default:
         return;
      }
   }

   /**
    * Preselects the first open direction. Each pass then redraws the board, dims every open arrow
    * and highlights the current one. Key codes -1 to -4 select directions 0 to 3, but only open
    * ones are accepted. -5 confirms and returns.
    */
   private void chooseDirection() {
      this.updateOpenDirections();

      int dir;
      for(dir = 0; dir < openDirections.length; ++dir) {
         if(openDirections[dir]) {
            this.setFacing((byte)dir);
            break;
         }
      }

      byte current = this.facing;
      this.screen.update();

      while(true) {
         this.screen.renderFrame();

         for(dir = 0; dir < openDirections.length; ++dir) {
            if(openDirections[dir]) {
               this.drawArrow(dir, false);
            }
         }

         this.drawArrow(current, true);
         this.screen.flush();
         switch(this.screen.getKeys()) {
         case -5:
            this.moveState = 0;
            return;
         case -4:
            if(openDirections[3]) {
               this.setFacing((byte)3);
            }
            break;
         case -3:
            if(openDirections[2]) {
               this.setFacing((byte)2);
            }
            break;
         case -2:
            if(openDirections[1]) {
               this.setFacing((byte)1);
            }
            break;
         case -1:
            if(openDirections[0]) {
               this.setFacing((byte)0);
            }
         }

         current = this.facing;
         GameUtil.sleep(30);
      }
   }

   /**
    * Arrows sit around the piece sprite's top-left corner. Each direction gets its own offset and
    * transform of standSprite. Frame 0 is the highlighted arrow and frame 1 the dim one.
    */
   private void drawArrow(int direction, boolean highlighted) {
      int x = this.sprite.getX();
      int y = this.sprite.getY();
      switch(direction) {
      case 0:
         x += this.sprite.getWidth() / 2;
         standSprite.setTransform(Sprite.TRANS_NONE);
         break;
      case 1:
         y += this.sprite.getHeight() / 2;
         standSprite.setTransform(Sprite.TRANS_ROT180);
         break;
      case 2:
         standSprite.setTransform(Sprite.TRANS_MIRROR);
         break;
      case 3:
         x += this.sprite.getWidth() / 2;
         y += this.sprite.getHeight() / 2;
         standSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
         break;
      default:
         break;
      }

      standSprite.setFrame(highlighted ? 0 : 1);
      standSprite.setPosition(x, y);
      standSprite.paint(this.screen.graphics);
   }

   /**
    * Returns true whenever the +x neighbour is walkable, which stops walk's fallback chain. The
    * tile and sprite only move when heightDelta is 0. Nine frames shift the sprite 4 px right and
    * 2 px up each, 36 px and 18 px in all. tileX changes at frame 5, so from startX 100 the tile
    * switches at x 120.
    */
   private boolean stepXPlus(boolean backward, int remaining) {
      if(this.map.isWalkable(this.tileX + 1, this.tileY)) {
         this.setFacing((byte)(backward?1:0));
         int startX = this.getPixelX();
         int startY = this.getPixelY();
         if(this.map.heightDelta(this.tileX, this.tileY, this.tileX + 1, this.tileY) == 0) {
            this.moveState = 1;

            for(int frame = 1; frame < 10; ++frame) {
               if(frame == 5) {
                  ++this.tileX;
               }

               int x = startX + frame * 4;
               int y = startY + frame * -2;
               this.sprite.setPosition(x, y + TileMap.stepHeight);
               this.screen.highlightIndex = remaining;
               this.screen.jumpCameraTo(x, y + TileMap.stepHeight - this.offsetY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Mirror of stepXPlus: 4 px left and 2 px down per frame, with tileX decremented at frame 5.
    */
   private boolean stepXMinus(boolean backward, int remaining) {
      if(this.map.isWalkable(this.tileX - 1, this.tileY)) {
         this.setFacing((byte)(backward?0:1));
         int startX = this.getPixelX();
         int startY = this.getPixelY();
         if(this.map.heightDelta(this.tileX, this.tileY, this.tileX - 1, this.tileY) == 0) {
            this.moveState = 1;

            for(int frame = 1; frame < 10; ++frame) {
               if(frame == 5) {
                  --this.tileX;
               }

               int x = startX + frame * -4;
               int y = startY + frame * 2;
               this.sprite.setPosition(x, y + TileMap.stepHeight);
               this.screen.highlightIndex = remaining;
               this.screen.jumpCameraTo(x, y + TileMap.stepHeight - this.offsetY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves toward -y: 4 px left and 2 px up per frame, with tileY decremented at the midpoint
    * frame.
    */
   private boolean stepYMinus(boolean backward, int remaining) {
      if(this.map.isWalkable(this.tileX, this.tileY - 1)) {
         this.setFacing((byte)(backward?3:2));
         int startX = this.getPixelX();
         int startY = this.getPixelY();
         if(this.map.heightDelta(this.tileX, this.tileY, this.tileX, this.tileY - 1) == 0) {
            this.moveState = 1;

            for(int frame = 1; frame < 10; ++frame) {
               if(frame == 5) {
                  --this.tileY;
               }

               int x = startX + frame * -4;
               int y = startY + frame * -2;
               this.sprite.setPosition(x, y + TileMap.stepHeight);
               this.screen.highlightIndex = remaining;
               this.screen.jumpCameraTo(x, y + TileMap.stepHeight - this.offsetY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves toward +y: 4 px right and 2 px down per frame, with tileY incremented at the midpoint
    * frame.
    */
   private boolean stepYPlus(boolean backward, int remaining) {
      if(this.map.isWalkable(this.tileX, this.tileY + 1)) {
         this.setFacing((byte)(backward?2:3));
         int startX = this.getPixelX();
         int startY = this.getPixelY();
         if(this.map.heightDelta(this.tileX, this.tileY, this.tileX, this.tileY + 1) == 0) {
            this.moveState = 1;

            for(int frame = 1; frame < 10; ++frame) {
               if(frame == 5) {
                  ++this.tileY;
               }

               int x = startX + frame * 4;
               int y = startY + frame * 2;
               this.sprite.setPosition(x, y + TileMap.stepHeight);
               this.screen.highlightIndex = remaining;
               this.screen.jumpCameraTo(x, y + TileMap.stepHeight - this.offsetY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void paintAt(Graphics g, int x, int y) {
      this.sprite.setPosition(x, y);
      this.sprite.paint(g);
   }

   /**
    * Facings 1 and 3 use frames 0 to 4, and 0 and 2 use frames 5 to 9. Facings 0 and 3 are
    * mirrored. A MIDP setTransform keeps the reference pixel fixed and can shift the top-left
    * corner, so the saved x and y are restored afterwards.
    */
   public final void setFacing(byte direction) {
      this.facing = direction;
      int x = this.sprite.getX();
      int y = this.sprite.getY();
      switch(this.facing) {
      case 0:
         this.sprite.setFrame(WALK_FRAMES[this.animFrame % 10] + 5);
         this.sprite.setTransform(Sprite.TRANS_MIRROR);
         break;
      case 1:
         this.sprite.setFrame(WALK_FRAMES[this.animFrame % 10]);
         this.sprite.setTransform(Sprite.TRANS_NONE);
         break;
      case 2:
         this.sprite.setFrame(WALK_FRAMES[this.animFrame % 10] + 5);
         this.sprite.setTransform(Sprite.TRANS_NONE);
         break;
      case 3:
         this.sprite.setFrame(WALK_FRAMES[this.animFrame % 10]);
         this.sprite.setTransform(Sprite.TRANS_MIRROR);
         break;
      default:
         break;
      }

      this.sprite.setPosition(x, y);
   }

   /**
    * Per cell, slots 0 to 3 of cellFlags hold the budget that crossed each side, using the
    * direction codes, and slot 4 marks a reached cell. Crossing an edge writes the cost on both
    * sides and recurses with cost minus the step cost. A side is only rewritten by a larger
    * budget, which bounds the recursion. On flat ground, cost 3 reaches two cells, because at cost
    * 1 edgeCost needs a budget greater than 1.
    */
   public final void spreadCost(short cost, byte marker, int x, int y) {
      if(cost >= 0) {
         int step;
         if((step = this.edgeCost(x, y, x + 1, y, cost)) >= 0 && cost > this.map.cellFlags[y][x][0]) {
            this.map.cellFlags[y][x][0] = cost;
            this.map.cellFlags[y][x + 1][1] = cost;
            this.map.cellFlags[y][x + 1][4] = 1;
            this.spreadCost((short)(cost - step), marker, x + 1, y);
         }

         if((step = this.edgeCost(x, y, x - 1, y, cost)) >= 0 && cost > this.map.cellFlags[y][x][1]) {
            this.map.cellFlags[y][x][1] = cost;
            this.map.cellFlags[y][x - 1][0] = cost;
            this.map.cellFlags[y][x - 1][4] = 1;
            this.spreadCost((short)(cost - step), marker, x - 1, y);
         }

         if((step = this.edgeCost(x, y, x, y - 1, cost)) >= 0 && cost > this.map.cellFlags[y][x][2]) {
            this.map.cellFlags[y][x][2] = cost;
            this.map.cellFlags[y - 1][x][3] = cost;
            this.map.cellFlags[y - 1][x][4] = 1;
            this.spreadCost((short)(cost - step), marker, x, y - 1);
         }

         if((step = this.edgeCost(x, y, x, y + 1, cost)) >= 0 && cost > this.map.cellFlags[y][x][3]) {
            this.map.cellFlags[y][x][3] = cost;
            this.map.cellFlags[y + 1][x][2] = cost;
            this.map.cellFlags[y + 1][x][4] = 1;
            this.spreadCost((short)(cost - step), marker, x, y + 1);
         }
      }

   }

   /**
    * Returns -1 when the target has no tile or the step would not leave a positive budget.
    */
   private int edgeCost(int fromX, int fromY, int toX, int toY, int budget) {
      if(this.isWalkable(toX, toY)) {
         int cost;
         if(budget > (cost = this.stepCost(fromX, fromY, toX, toY))) {
            return cost;
         }
      }

      return -1;
   }

   /**
    * A step costs 1, or 2 when the height difference exceeds 1. A cell the map reports as not
    * walkable costs 10000.
    */
   private int stepCost(int fromX, int fromY, int toX, int toY) {
      if(!this.map.isWalkable(toX, toY)) {
         return 10000;
      } else {
         int extra = 0;
         if(Math.abs(this.map.heightDelta(fromX, fromY, toX, toY)) > 1) {
            extra = 1;
         }

         return extra + 1;
      }
   }

   private boolean isWalkable(int x, int y) {
      return this.map.hasTileAt(x, y);
   }

   /**
    * Follows the cellFlags left by a previous spreadCost, clears them once the path is built,
    * walks it, and then puts the screen cursor on the arrival tile.
    */
   public final void moveTo(byte targetX, byte targetY) {
      this.buildPath(targetX, targetY);
      this.map.clearFlags();
      this.playPath(pathStack, false);
      this.screen.cursor.tileX = this.tileX;
      this.screen.cursor.tileY = this.tileY;
   }

   /**
    * At each cell, the slot holding the largest budget is the side the cheapest route entered
    * from. The pair's first field becomes the move that playPath will run, for example slot 1
    * gives direction 0 (+x), and the walk steps back to the neighbour on that side.
    */
   private void buildPath(byte x, byte y) {
      // walk back from the target along the strongest cost entry, stacking each step
      while(x != this.tileX || y != this.tileY) {
         byte dir = argMaxIndex(this.map.cellFlags[y][x]);
         BytePair step = new BytePair(x, y);
         pathStack.push(step);
         switch(dir) {
         case 0:
            step.first = 1;
            ++x;
            break;
         case 1:
            step.first = 0;
            --x;
            break;
         case 2:
            step.first = 3;
            --y;
            break;
         case 3:
            step.first = 2;
            ++y;
         }
      }

   }

   /**
    * Uses a strict comparison, so ties keep the lowest index.
    */
   private static byte argMaxIndex(short[] values) {
      byte best = 0;
      short max = values[0];

      for(byte index = 1; index < values.length; ++index) {
         if(values[index] > max) {
            best = index;
            max = values[index];
         }
      }

      return best;
   }

   /**
    * Pops in last-in-first-out order, so the step next to the piece runs first. A remaining count
    * of -1 is passed for the highlight.
    */
   private void playPath(Stack path, boolean backward) {
      this.moveState = 1;

      while(path.size() > 0) {
         BytePair step = (BytePair)path.pop();
         switch(step.first) {
         case 0:
            this.stepXPlus(backward, -1);
            break;
         case 1:
            this.stepXMinus(backward, -1);
            break;
         case 2:
            this.stepYMinus(backward, -1);
            break;
         case 3:
            this.stepYPlus(backward, -1);
         }
      }

      this.moveState = 0;
   }

   /**
    * When idle, only the current player animates, and the sprite is placed at x, y. While moving,
    * the step helpers have already positioned it in map space, and it is shifted by the camera.
    */
   public final void renderAt(Graphics g, int x, int y) {
      if(this.visible) {
         if(this.moveState == 0) {
            if(this.screen.currentPlayer().equals(this)) {
               this.advanceAnim();
            }

            this.sprite.setPosition(x, y);
         } else {
            if(this.moveState == 1) {
               this.advanceAnim();
               this.sprite.move(BoardScreen.cameraX, BoardScreen.cameraY);
            }
         }

         this.sprite.paint(g);
      }
   }

   public final void paintLabel(Graphics g) {
      this.drawNameBadge(g, this.sprite.getX() - 35, this.sprite.getY() + this.sprite.getHeight());
   }

   /**
    * Three nested rounded rectangles form the badge, with the gold amount drawn over it.
    * nameSprite has four frames, one per characterId from 0 to 3.
    */
   public final void drawNameBadge(Graphics g, int x, int y) {
      g.setColor(140, 63, 8);
      g.fillRoundRect(x, y, 84, 20, 5, 5);
      g.setColor(255, 142, 62);
      g.drawRoundRect(x + 1, y + 1, 82, 16, 5, 5);
      g.setColor(255, 255, 255);
      g.fillRoundRect(x + 2, y + 2, 80, 14, 5, 5);
      g.drawImage(BoardScreen.instance.ntImage, x + 5, y + 7, 0);
      g.drawImage(BoardScreen.instance.wanImage, x + 70, y + 5, 0);
      UiPainter.drawNumber(BoardScreen.instance.numberSprite, this.gold, x + 60, y + 5);
      nameSprite.setFrame(this.characterId);
      nameSprite.setPosition(x, y - 10);
      nameSprite.paint(g);
   }

   public final void advanceAnim() {
      this.stepAnimation();
   }

   /**
    * With animDelay 3, animTick runs 1, 2, 0, so animFrame advances every third call and wraps at
    * 10.
    */
   private void stepAnimation() {
      this.setFacing(this.facing);
      ++this.animTick;
      this.animTick = (byte)(this.animTick % this.animDelay);
      if(this.animTick == 0) {
         this.animFrame = (byte)((this.animFrame + 1) % WALK_FRAMES.length);
      }

   }

   /**
    * Isometric map position plus the sprite offsets, before the camera is applied.
    */
   private int screenX(int x, int y) {
      return TileMap.isoX(x, y) + this.offsetX;
   }

   private int screenY(int x, int y) {
      return this.map.isoY(x, y) + this.offsetY;
   }

   private int getPixelX() {
      return this.screenX(this.tileX, this.tileY);
   }

   private int getPixelY() {
      return this.screenY(this.tileX, this.tileY);
   }

   public final int getCenterX() {
      return this.getPixelX() + BoardScreen.cameraX;
   }

   public final int getCenterY() {
      return this.getPixelY() + BoardScreen.cameraY;
   }

   public final boolean isOnOwnLand() {
      return ownsPropertyAt(this.tileX, this.tileY);
   }

   /**
    * Compares the nextProperty of the cell under the given tile against each owned entry.
    */
   private boolean ownsPropertyAt(int x, int y) {
      Property target = this.map.getCell(x, y).nextProperty;

      for(int index = 0; index < this.entries.size(); ++index) {
         Property property = (Property)this.entries.elementAt(index);
         if(property.equals(target)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A gold value of exactly 0 also counts as bankrupt.
    */
   public final boolean isBankrupt() {
      return this.gold <= 0;
   }

   static {
      // Shared sprites are loaded once for all pieces. openDirections holds one slot per direction
      // code.
      pathStack = new Stack();
      nameSprite = GameUtil.loadSprite("/images/system/name.png", 1, 4);
      standSprite = GameUtil.loadSprite("/images/system/stand.png", 2, 1);
      openDirections = new boolean[4];
   }
}
