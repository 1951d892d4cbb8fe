import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a SpriteData: one of its groups, whose entries are shown in turn. Each
 * update is one step; an entry stays for as many steps as its stored time (groupTimes), at
 * least one. Callers step it once a frame (about 65 ms), the intro once every 200 ms.
 */
public final class RotorSprite {
	/**
	 * 4 while the animation runs, 0 once its last entry has had its time (that entry stays shown).
	 */
	public int state;
	private SpriteData sprite;
	private int flags;
	private int group;
	private int entry;
	private int ticks;
	private int x;
	private int y;

	/**
	 * flags are the drawing flags passed to drawPart (bit 1 mirrors); every caller passes 0.
	 */
	public RotorSprite(int flags, SpriteData sprite) {
		this.flags = flags;
		this.sprite = sprite;
	}

	/**
	 * Starts the animation of the given group from its first entry.
	 */
	public void setAnimation(short animation) {
		group = animation;
		entry = 0;
		ticks = 0;
		state = 4;
	}

	public void update() {
		if (state != 4 || ++ticks < sprite.groupTimes[group][entry]) {
			return;
		}
		ticks = 0;
		if (entry + 1 < sprite.groupSizes[group]) {
			entry++;
		} else {
			state = 0;
		}
	}

	public boolean isFinished() {
		return state == 0;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics graphics) {
		sprite.drawPart(graphics, group, entry, x, y, flags);
	}
}
