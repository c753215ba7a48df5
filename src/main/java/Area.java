/*
 * Spawns and moves a fixed pool of actors from one tile. Chaser and patroller types release slot 0
 * straight away on each update. Other types run a two-phase timer: an idle countdown picks a free
 * slot and marks the tile 26, then an armed countdown releases that actor unless a player, a
 * trigger or any actor of any area is on the tile. Released actors are then stepped, and each row
 * change goes to the controller as event 11 under the key (area id << 16) | slot. queued counts
 * the releases that have been started, and removeQueued lowers it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Area {
    private GameLevel controller;
    private int id;
    private MazeActor[] items;
    private int x, y;
    private int type;
    private int timer;
    private boolean active;
    private int current;
    private int count;
    private int queued;
    private int resetTime;

    private int towardX;
    private int towardY;
    private int width;
    private int height;

    public Area(GameLevel controller, int id, int x, int y, int type, int total, int towardX, int towardY, int width, int height, int resetTime, Image image) {
        this.controller = controller;
        this.id = id;
        this.x = x;
        this.y = y;
        this.type = type;
        this.count = total;
        this.active = false;
        this.timer = 1000;
        // Pool size is fixed at total. A slot counts as free while its actor's getTileX() is
        // negative.
        this.items = new MazeActor[total];
        this.towardX = towardX;
        this.towardY = towardY;
        this.width = width;
        this.height = height;
        this.resetTime = resetTime;
        queued = 0;

        for (int i = 0; i < items.length; i++) {
            items[i] = new MazeActor(controller, this, i, this.type, -1, -1, 0, image);
        }
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getTowardX() { return towardX; }
    public int getTowardY() { return towardY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getType() { return type; }

    public MazeActor[] getActors() { return items;	}
    public void clearItems() { items = null; }

    public void removeQueued() { queued--; }

    public void removeActor(int index) {
        // Packs the area id into the upper 16 bits and the slot into the lower 16. For example, id
        // 3 and slot 2 give 0x30002, the same key that queueEvent and replaceEvent use.
        int id = (this.id<<16) | index;
        controller.removeEvent(11, id);
    }

    public void update(int tick) {
        // Types 31 and 32 skip the timer. They reset slot 0 on every update until count releases
        // have been made.
        if (type == MazeActor.TYPE_CHASER || type == MazeActor.TYPE_PATROLLER) {
            // Slot 0 is reused for every release, so only one actor of this area is in play. Each
            // reset sends it back to x, y.
            if (queued < count) {
                queued++;

                items[0].reset();
                items[0].setPosition(x, y);
                int id = (this.id<<16) | 0;
                controller.queueEvent(11, id, y);
            }
        } else {
            if (active) {
                timer -= tick;

                if (timer < 0) {
                    // The first expiry after arming finds tile 26, changes it to 27 and waits
                    // another 1000 ms. The release attempt happens only on a later expiry.
                    if (controller.getTile(x, y) != 26) {
                        // This local shadows the field. It only decides this attempt, and the
                        // field stays true, so a blocked attempt is retried 1000 ms later.
                        boolean active = true;

                        GridCursor[] cursors = controller.getPlayers();
                        if (x == cursors[0].getCol() && y == cursors[0].getRow()) {
                            // A player on the tile blocks the release. For every type except
                            // wanderers, it also triggers that player's tryUseToken.
                            if (type != MazeActor.TYPE_WANDERER) {
                                cursors[0].tryUseToken();
                            }

                            timer = 1000;
                            active = false;
                        }
                        if (x == cursors[1].getCol() && y == cursors[1].getRow()) {
                            if (type != MazeActor.TYPE_WANDERER) {
                                cursors[1].tryUseToken();
                            }

                            timer = 1000;
                            active = false;
                        }

                        if (controller.triggerAt(x, y)) {
                            timer = 1000;
                            active = false;
                        }

                        // Scans every area, this one included. The first actor found on the tile
                        // blocks the release, and the labelled break ends both loops.
                        Area[] others = controller.getEnemies();
                        search:
                        for (int i = 0; i < others.length; i++) {
                            MazeActor[] actors = others[i].getActors();
                            for (int ii = 0; ii < actors.length; ii++) {
                                int x2 = actors[ii].getTileX();
                                int y2 = actors[ii].getTileY();

                                if (x == x2 && y == y2) {
                                    timer = 1000;
                                    active = false;
                                    break search;
                                }
                            }
                        }

                        if (active) {
                            this.active = false;
                            // After a release, resetTime runs down in the idle branch before the
                            // next slot is armed.
                            timer = resetTime;

                            items[current].reset();
                            items[current].setPosition(x, y);
                            controller.setTile(x, y, (byte) 25);

                            int id = (this.id<<16) | current;
                            controller.queueEvent(11, id, y);
                        }
                    } else {
                        timer = 1000;
                        controller.setTile(x, y, (byte) 27);
                    }
                }
            } else {
                if (queued < count) {
                    timer -= tick;

                    if (timer < 0) {
                        // If no slot is free, the timer stays negative and the check repeats on
                        // every update. queued rises when a slot is armed, not when it is
                        // released.
                        for (int i = 0; i < items.length; i++) {
                            if (items[i].getTileX() < 0) {
                                active = true;
                                timer = 1000;
                                controller.setTile(x, y, (byte) 26);
                                current = i;
                                queued++;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Only placed actors are stepped. The event is rewritten only when the row changes.
        for (int i = 0; i < items.length; i++) {
            if (items[i].getTileX() >= 0) {
                int oldY = items[i].getTileY();
                items[i].update(tick);
                int y = items[i].getTileY();

                if (y != oldY) {
                    int id = (this.id<<16) | i;
                    controller.replaceEvent(11, id, y);
                }
            }
        }
    }

    public void paintItem(Graphics g, int index) {
        items[index].draw(g);
    }
}
