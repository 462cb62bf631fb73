/*
 * Models one board lot. The constructor reads the lot's fixed description from a stream, and
 * writeTo saves only its changing state. The status field selects the behaviour: -2 lots ignore
 * value changes, -1 is a free lot, 0 to 2 are buildings with levels 1 to 3, and 3 uses the gamble
 * image. calculateToll picks a fee first by the map cell kind at the lot and then by status. The
 * count helpers and findOwner locate the owner by scanning every player's entries on
 * BoardScreen.instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Property {

    /**
     * These images load once, when the class initialises, and every lot shares them; imageFor maps
     * a status and level pair to one of them.
     */
    public static final Image canBuildImage = GameUtil.loadImage("/images/build/canbuild.png");
    public static final Image house1Image   = GameUtil.loadImage("/images/build/house1.png");
    public static final Image house2Image   = GameUtil.loadImage("/images/build/house2.png");
    public static final Image house3Image   = GameUtil.loadImage("/images/build/house3.png");
    public static final Image office1Image  = GameUtil.loadImage("/images/build/office1.png");
    public static final Image office2Image  = GameUtil.loadImage("/images/build/office2.png");
    public static final Image office3Image  = GameUtil.loadImage("/images/build/office3.png");
    public static final Image tourism1Image = GameUtil.loadImage("/images/build/tourism1.png");
    public static final Image tourism2Image = GameUtil.loadImage("/images/build/tourism2.png");
    public static final Image tourism3Image = GameUtil.loadImage("/images/build/tourism3.png");
    public static final Image gambleImage   = GameUtil.loadImage("/images/build/gamble.png");

    public String   title;
    public byte[]   payload;
    public byte     height;
    public byte     group       = -1;
    public int      value;
    public byte     tier;
    public byte     zone;
    public byte[][] links;
    public byte     offsetX;
    public byte     offsetY;
    /**
     * A lot keeps -2 unless code sets it otherwise. While status is -2, increaseValue and
     * decreaseValue do nothing, and countSameStatus compares map cell kinds instead of statuses.
     */
    public byte     status      = -2;
    public byte     level       = 0;
    public byte     tileX;
    public byte     tileY;
    public byte     flags       = 0;
    public Property nextProperty;

    /**
     * The tile coordinates come from the caller, not the stream. _price sets the payload length,
     * so readFields consumes exactly that many bytes before reading height.
     */
    public Property(byte _col, byte _row, int _price, DataInputStream _in) {
        tileX   = _col;
        tileY   = _row;
        payload = new byte[_price];
        readFields(_in);
    }

    /**
     * Fields must be read in exactly this order to match the stream layout. If an IOException
     * occurs, the fields not yet read keep their defaults, and the exception is only printed.
     */
    private void readFields(DataInputStream _in) {
        try {
            title   = _in.readUTF();
            _in.readFully(payload);
            height  = _in.readByte();
            group   = _in.readByte();
            value   = _in.readInt();
            tier    = _in.readByte();
            zone    = _in.readByte();
            _in.readByte(); // skipped field
            byte linkCount;
            // The links array is created only for a positive count, so links stays null when the
            // count is 0 or negative. Each link is two bytes read with readFully.
            if ((linkCount = _in.readByte()) > 0) {
                links = new byte[linkCount][2];
                for (int i = 0; i < links.length; i++) {
                    _in.readFully(links[i]);
                }
            }
            offsetX = _in.readByte();
            offsetY = _in.readByte();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 9 bytes in total: 2 tile bytes, a 4-byte value, then status, level and zone. Title,
     * payload and links are not saved, so any reader has to take them from the base data. Unlike
     * readFields, a failure here is rethrown as a RuntimeException, so a save error stops the
     * caller.
     */
    public final void writeTo(DataOutputStream _out) {
        try {
            _out.writeByte(tileX);
            _out.writeByte(tileY);
            _out.writeInt(value);
            _out.writeByte(status);
            _out.writeByte(level);
            _out.writeByte(zone);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * True only for a building with status 0 to 2 whose level is at most 2, which is exactly the
     * case where costFor still returns a real price. For example, status 1 at level 3 gives false.
     */
    public final boolean isActive() {
        return (status == 0 || status == 1 || status == 2) && level <= 2;
    }

    public final boolean isFree() {
        return status == -1;
    }

    /**
     * Only building statuses 0 to 2 change. The level is clamped at 3, so raising level 2 by 5
     * gives 3.
     */
    public final void raiseLevel(int _inc) {
        if (status == 0 || status == 1 || status == 2) {
            level += _inc;
            if (level >= 3) {
                level = 3;
            }
        }
    }

    /**
     * When the level drops to 0 or below, the lot returns to status -1, and imageFor then shows
     * the canbuild image for it.
     */
    public final void reduceLevel(int _dec) {
        if (status == 0 || status == 1 || status == 2) {
            level -= _dec;
            if (level <= 0) {
                status = -1;
            }
        }
    }

    /**
     * The message shows the title and the delta. No upper limit is applied to value.
     */
    public final void increaseValue(int _delta) {
        if (status != -2) {
            value += _delta;
            BoardScreen.instance.map.flashCell(tileX, tileY);
            BoardScreen.instance.messageBox
                .showFormatted(null, title, String.valueOf(_delta),
                    "m\u5730\u50f9\u4e0a\u6f32$\u842c\u5143",
                    "face01.png");
        }
    }

    /**
     * The message is shown before value is clamped at 0. With value 300 and a delta of 500, the
     * message says 500 and value ends at 0.
     */
    public final void decreaseValue(int _delta) {
        if (status != -2) {
            value -= _delta;
            BoardScreen.instance.map.flashCell(tileX, tileY);
            BoardScreen.instance.messageBox
                .showFormatted(null, title, String.valueOf(_delta),
                    "m\u5730\u50f9\u4e0b\u8dcc$\u842c\u5143",
                    "face01.png");
            if (value < 0) {
                value = 0;
            }
        }
    }

    /**
     * Returns null for status -2, for unknown statuses, and for statuses 0 to 2 with a level
     * outside 1 to 3. Callers that read the image size, such as animateBuild, need a combination
     * that yields an image.
     */
    private static Image imageFor(int _status, int _level) {
        if (_status == -1) {
            return canBuildImage;
        }
        if (_status == 0) {
            switch (_level) {
                case 1:  return house1Image;
                case 2:  return house2Image;
                case 3:  return house3Image;
                default: return null;
            }
        } else if (_status == 1) {
            switch (_level) {
                case 1:  return office1Image;
                case 2:  return office2Image;
                case 3:  return office3Image;
                default: return null;
            }
        } else if (_status == 2) {
            switch (_level) {
                case 1:  return tourism1Image;
                case 2:  return tourism2Image;
                case 3:  return tourism3Image;
                default: return null;
            }
        } else if (_status == 3) {
            return gambleImage;
        }
        return null;
    }

    public final Image currentImage() {
        return imageFor(status, level);
    }

    /**
     * Checks every entry of every player with equals and returns the first player holding this
     * lot, or null if no player holds it.
     */
    public final Rabbit findOwner() {
        for (int i = 0; i < BoardScreen.instance.players.size(); i++) {
            Rabbit player = (Rabbit) BoardScreen.instance.players.elementAt(i);
            for (int j = 0; j < player.entries.size(); j++) {
                Property p = (Property) player.entries.elementAt(j);
                if (p.equals(this)) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * The toll depends first on the map cell kind and then on the lot status. The count helpers
     * call findOwner and read the owner's entries, so paths that use them expect an owner.
     */
    public final int calculateToll(Rabbit visitor) {
        BoardScreen board = BoardScreen.instance;
        HotspotSprite styleData =
            board.map.getStyleAt(tileX, tileY);
        int tollAmount;
        label:
        switch (styleData.kind) {
            case 9:
                // Seasons 0 and 1 show a message and then fall into the break. The second switch
                // sets the fee: 2000 for seasons 0 and 1, 1000 for seasons 2 and 3, and value/10
                // for any other season.
                switch (board.season) {
                    case 0:
                    case 1:
                        board.messageBox
                            .showMessageFace("\u65fa\u5b63\u904e\u8def\u8cbb\u52a0\u500d",
                                "face02.png");
                    case 2:
                    case 3:
                        break;
                }
                switch (board.season) {
                    case 0:   return 2000;
                    case 1:   return 2000;
                    case 2:   return 1000;
                    case 3:   return 1000;
                    default:  return value / 10;
                }
            case 8:
                int stationLinks;
                // The count includes this lot, since the owner's entries contain it; an owner
                // holding 3 matching lots pays out 500 * 3 = 1500. The message appears only for a
                // count above 1.
                if ((stationLinks = countSameStatus()) > 1) {
                    board.messageBox
                        .showMessage("\u6709" + stationLinks
                            + "\u500b\u8eca\u7ad9\uff0c \u904e\u8def\u8cbb500*"
                            + stationLinks + "\u500d");
                }
                return 500 * stationLinks;
            case 4:
                board.messageBox
                    .showMessage("\u904e\u8def\u8cbb\u70ba\u9ede\u6578\uff0a500\uff0c\u5feb\u64f2\u9ab0\u5b50\u6c7a\u5b9a\u8981\u4ed8\u7684\u91d1\u984d\u5427\u3002");
                // The fee is the rolled number times 500, so a roll of 4 costs 2000.
                int rolled = board.rollDice(true);
                board.messageBox.showMessage("\u64f2\u51fa\u7684\u9ede\u6578\u70ba"
                    + rolled);
                return rolled * 500;
            case 3:
                // The visitor's cooldown grows by 3, and the fee is a flat 500.
                visitor.cooldown += 3;
                board.messageBox
                    .showMessageFace("\u51fa\u570b\u4e09\u5929", "face02.png");
                return 500;
            case 2:
                // On this cell kind, the status picks the formula. Integer division runs before
                // the count multiplier is applied.
                switch (status) {
                    case -1:
                        int creditMult;
                        if ((creditMult = countSameZone()) > 1) {
                            board.messageBox
                                .showMessage("\u6709" + creditMult
                                    + "\u500b\u5730\u7522\u5728\u540c\u5340\u57df\uff0c \u904e\u8def\u8cbbX"
                                    + creditMult + "\u500d");
                        }
                        // value times the same-zone count, divided by 10. For value 2000 with 3
                        // lots in the zone, the fee is 600.
                        return value * creditMult / 10;
                    case 0:
                        int groupMult;
                        if ((groupMult = countSameStatus()) > 1) {
                            board.messageBox
                                .showMessage("\u6709" + groupMult
                                    + "\u9593\u5225\u5885\uff0c \u904e\u8def\u8cbbX"
                                    + groupMult + "\u500d");
                        }
                        // 15 percent of value per level, times the count. For value 2000, level 2
                        // and a count of 2: 2000 * 30 / 100 = 600, then 600 * 2 = 1200.
                        return value * (15 * level) / 100 * groupMult;
                    case 1:
                        int stackMult;
                        if ((stackMult = countSameZone()) > 1) {
                            board.messageBox
                                .showMessage("\u6709" + stackMult
                                    + "\u500b\u5730\u7522\u5728\u540c\u5340\u57df\uff0c \u904e\u8def\u8cbbX"
                                    + stackMult + "\u500d");
                        }
                        // 40 percent of value per level, times the same-zone count. Value 2000 at
                        // level 3 gives 2400 per lot in the zone.
                        return value * (40 * level) / 100 * stackMult;
                    case 2:
                        int restMult;
                        if ((restMult = countSameZone()) > 1) {
                            board.messageBox
                                .showMessage("\u6709" + restMult
                                    + "\u500b\u5730\u7522\u5728\u540c\u5340\u57df\uff0c \u904e\u8def\u8cbbX"
                                    + restMult + "\u500d");
                        }
                        board.messageBox.showMessageFace("\u98ef\u5e97\u4f11\u606f"
                            + level + "\u5929", "face01.png");
                        // The visitor's cooldown grows by the building level, and the fee is 20
                        // percent of value per level, times the zone count.
                        visitor.cooldown += level;
                        return value * (20 * level) / 100 * restMult;
                    case 3:
                        break label;
                    default:
                        // Any other status, including -2, pays a tenth of value.
                        return value / 10;
                }
            default:
                return value / 10;
        }
        // Gamble house: the visitor guesses the dice to avoid the toll
        board.messageBox
            .showFormatted(findOwner().name,
                null, null,
                "n\u7684\u8ced\u5834\uff0c\u73fe\u5728\u8ddf\u5730\u4e3b\u73a9\u9ab0\u5b50\u904a\u6232\uff0c\u731c\u5c0d\u4e86\u5c31\u4e0d\u7528\u4ed8\u904e\u8def\u8cbb\u56c9\u3002",
                "face01.png");
        board.messageBox
            .showMessageFace("\u9ab0\u5b501~6\uff0c\u8acb\u731c\u4e00\u500b\u5427\uff01",
                "face01.png");
        int myGuess = 0;
        // Human players are asked for a guess; the others get a random
        // guess shown on the dice picker.
        if (!visitor.aiControlled) {
            myGuess = board.selectDiceValue();
        } else {
            myGuess = GameUtil.random(6) + 1;
            Sprite box =
                GameUtil.loadSprite("/images/system/selectdice.png",
                    6, 2);
            board.drawDiceSelector(box, myGuess - 1);
            board.flush();
            GameUtil.sleep(1000);
        }
        // The roll stays zero-based for showDiceRollSingle, just as the selector frame uses
        // myGuess - 1. That is why a hit compares the guess with actual + 1.
        int actual = GameUtil.random(6);
        board.showDiceRollSingle(actual);
        if (myGuess == actual + 1) {
            board.messageBox
                .showFormatted(visitor.name, null, null,
                    "n\u771f\u68d2\uff0c\u731c\u5c0d\u5566\uff0c\u904e\u8def\u8cbb\u5168\u514d\uff01",
                    "face01smile.png");
            return 0;
        }
        int branchMult;
        if ((branchMult = countSameZone()) > 1) {
            board.messageBox
                .showMessage("\u6709" + branchMult
                    + "\u500b\u5730\u7522\u5728\u540c\u5340\u57df\uff0c \u904e\u8def\u8cbbX"
                    + branchMult + "\u500d");
        }
        board.messageBox
            .showFormatted(visitor.name, null, null,
                "n\uff0c\u731c\u932f\u56c9\uff0c\u4e56\u4e56\u4ed8\u9322\u5427\uff01",
                "face01woops.png");
        // A wrong guess costs 80 percent of value times the zone count. Value 1000 with 2 lots in
        // the zone gives 1600.
        return value * 80 / 100 * branchMult;
    }

    /**
     * Counts the owner's lots that share this zone, including this lot itself, so the result is at
     * least 1 once an owner is found. findOwner's result is used without a check, so the lot needs
     * an owner.
     */
    private int countSameZone() {
        Rabbit owner = findOwner();
        int zoneCount = 0;
        for (int i = 0; i < owner.entries.size(); i++) {
            Property p = (Property) owner.entries.elementAt(i);
            if (zone == p.zone) {
                zoneCount++;
            }
        }
        return zoneCount;
    }

    /**
     * The -2 test reads this lot's own status, not the entry's. For a -2 lot, it counts the
     * entries whose map cell kind matches this lot's cell kind. For any other status, it counts
     * entries with the same status. In both cases this lot counts itself.
     */
    private int countSameStatus() {
        Rabbit owner = findOwner();
        int typeCount = 0;
        for (int i = 0; i < owner.entries.size(); i++) {
            Property p = (Property) owner.entries.elementAt(i);
            if (status == -2) {
                HotspotSprite typeA =
                    BoardScreen.instance.map.getStyleAt(
                        p.tileX, p.tileY);
                HotspotSprite typeB =
                    BoardScreen.instance.map.getStyleAt(
                        tileX, tileY);
                if (typeA.kind == typeB.kind) {
                    typeCount++;
                }
            } else if (status == p.status) {
                typeCount++;
            }
        }
        return typeCount;
    }

    public final int sellPrice() {
        // Forty percent of totalValue with integer division, so a total of 5000 sells for 2000.
        return totalValue() * 40 / 100;
    }

    public final int buildCost() {
        return costFor(status);
    }

    /**
     * Gives the price of the next level. Building statuses 0 to 2 return -1 once the level reaches
     * 3, because the cost tables only cover levels 1 to 3. Status 3 is a flat 3000, and every
     * other status is -1.
     */
    public final int costFor(int _status) {
        switch (_status) {
            case 0:
                return houseCost(level + 1);
            case 1:
                return officeCost(level + 1);
            case 2:
                return tourismCost(level + 1);
            case 3:
                return 3000;
            default:
                return -1;
        }
    }

    /**
     * Each level from 1 to 3 has the same price, and any other level gives -1; officeCost and
     * tourismCost follow the same pattern with their own prices.
     */
    public static int houseCost(int _level) {
        switch (_level) {
            case 1:  return 1200;
            case 2:  return 1200;
            case 3:  return 1200;
            default: return -1;
        }
    }

    public static int officeCost(int _level) {
        switch (_level) {
            case 1:  return 1800;
            case 2:  return 1800;
            case 3:  return 1800;
            default: return -1;
        }
    }

    public static int tourismCost(int _level) {
        switch (_level) {
            case 1:  return 1500;
            case 2:  return 1500;
            case 3:  return 1500;
            default: return -1;
        }
    }

    public final int totalValue() {
        // Starts from the land value and adds the building cost table entries for each level from
        // the current one down to 0; status 3 adds a flat 3000 instead. The result is raised to at
        // least 1.
        int total = value;
        switch (status) {
            case 0:
                for (int k = level; k >= 0; k--) {
                    total += houseCost(k);
                }
                break;
            case 1:
                for (int k = level; k >= 0; k--) {
                    total += officeCost(k);
                }
                break;
            case 2:
                for (int k = level; k >= 0; k--) {
                    total += tourismCost(k);
                }
                break;
            case 3:
                total += 3000;
                break;
            default:
                break;
        }
        if (total <= 0) {
            total = 1;
        }
        return total;
    }

    /**
     * Blocks the calling thread while the animation runs. If _level is above 1, it first sweeps
     * the previous level's image from row 0 down. It then sweeps the new image from the bottom row
     * up, with each row taking a 30 ms frame that also advances the smoke sprite. Two
     * 40-pixel-tall images take about 2.4 s, plus the final 500 ms pause.
     */
    public final void animateBuild(int _status, int _level) {
        BoardScreen board = BoardScreen.instance;
        Sprite smokeSprite =
            GameUtil.loadSprite("/images/system/smoke.png", 3, 1);
        Image newImage = imageFor(_status, _level);
        // Converts the tile to isometric screen coordinates and adds the camera offset. The smoke
        // is drawn 5 pixels above this point.
        int screenX =
            TileMap.isoX(tileX, tileY) + BoardScreen.cameraX;
        int screenY =
            board.map.isoY(tileX, tileY) + BoardScreen.cameraY;
        int dir = 1;
        int drawX = 0;
        smokeSprite.setPosition(screenX, screenY - 5);
        if (_level > 1) {
            Image oldImage = imageFor(_status, _level - 1);
            // Centres the image horizontally on the cell and aligns its bottom edge with the
            // cell's bottom. A 48-pixel-wide image on a 32-pixel-wide cell starts 8 pixels further
            // left.
            int curX = screenX
                - (oldImage.getWidth() - TileMap.cellWidth) / 2;
            int curY = screenY
                - (oldImage.getHeight() - TileMap.cellHeight);
            drawX = curX;
            for (int row = 0; row < oldImage.getHeight(); row++) {
                board.map.drawMapWithImage(oldImage, tileX,
                    tileY, row, drawX, curY);
                smokeSprite.paint(board.graphics);
                smokeSprite.nextFrame();
                drawX = curX;
                // Because dir toggles on every frame, x alternates between one pixel right and one
                // pixel back, which makes the image shake. drawX always holds the previous frame's
                // x.
                curX = (dir != 0) ? (curX + 1) : (curX - 1);
                board.flush();
                GameUtil.sleep(30);
                dir = (dir != 0) ? 0 : 1;
            }
        }
        int curX = screenX
            - (newImage.getWidth() - TileMap.cellWidth) / 2;
        int curY = screenY
            - (newImage.getHeight() - TileMap.cellHeight);
        drawX = curX;
        for (int row = newImage.getHeight() - 1; row >= 0; row--) {
            board.map.drawMapWithImage(newImage, tileX, tileY,
                row, drawX, curY);
            smokeSprite.paint(board.graphics);
            smokeSprite.nextFrame();
            drawX = curX;
            curX = (dir != 0) ? (curX + 1) : (curX - 1);
            board.flush();
            GameUtil.sleep(30);
            dir = (dir != 0) ? 0 : 1;
        }
        // A last draw with row 0 at the final jittered x leaves the complete new image on screen
        // before the pause.
        board.map.drawMapWithImage(newImage, tileX, tileY, 0,
            drawX, curY);
        board.flush();
        GameUtil.sleep(500);
    }

    /**
     * Shows one message when the lot has an owner, with the owner's name, and another when
     * findOwner returns null.
     */
    public final void showOwner() {
        Rabbit owner = findOwner();
        DialogBox box = BoardScreen.instance.messageBox;
        if (owner != null) {
            box.showFormatted(owner.name, title, null,
                "m\uff0c\u9019\u88e1\u662fn\u7684\u5730\u76e4\u5594\uff01",
                "face01.png");
        } else {
            box.showFormatted(null, title, null,
                "m\u76ee\u524d\u6c92\u6709\u5730\u4e3b\u5594\uff01",
                "face01.png");
        }
    }

    /**
     * Returns one of four fixed texts for rule values 0 to 3, and null for any other value.
     */
    public static String describeTollRule(int _rule) {
        switch (_rule) {
            case 0:
                return "\u6536\u53d6\u6975\u5c11\u7684\u904e\u8def\u8cbb\uff0c\u63a1\u53d6\u5168\u5730\u5716\u9023\u9396\u6536\u8cbb\u3002";
            case 1:
                return "\u6536\u53d6\u8f03\u9ad8\u7684\u904e\u8def\u8cbb\uff0c\u63a1\u540c\u5340\u57df\u9023\u9396\uff01(\u4e0d\u5305\u542b\u5340\u6bb5\u4e2d\u7684\u5225\u5885)";
            case 2:
                return "\u6536\u53d6\u5c0f\u984d\u7684\u904e\u8def\u8cbb\uff0c\u4e26\u9644\u5e36\u4f11\u606f1~3\u56de\u7684\u529f\u80fd\uff0c\u63a1\u5340\u6bb5\u9023\u9396(\u4e0d\u5305\u542b\u5340\u6bb5\u4e2d\u7684\u5225\u5885)";
            case 3:
                return "\u7d93\u904e\u7684\u5ba2\u4eba\u9700\u8207\u4e3b\u4eba\u8ced\u9ab0\u5b50\uff0c\u731c\u5c0d\u4e86\u5373\u53ef\u514d\u8cbb\u904e\u8def\u8cbb\uff0c\u82e5\u731c\u932f\u4e86\u5247\u9700\u8ce0\u7d66\u4e3b\u4eba\u8d85\u9ad8\u984d\u7684\u904e\u8def\u8cbb\u3002";
            default:
                return null;
        }
    }

}
