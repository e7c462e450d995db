/*
 * Runs a pit-stop menu with three cycling rows, whose choices are turned into new car values and a
 * pit-stop time. run loads the labels and lays out a two-line text block. handleEvent changes
 * choices or asks to confirm. Each select method wraps its index and calls refreshValues, which
 * derives brightness, contrast, saturation and valueWidth from the player car's damage, stamina
 * and fuel. On confirmation, draw takes two frames: one to show the loading bar, the next to write
 * the values back, call applyValues and pop the screen.
 */
package unnamed;

import static unnamed.FixedMath.mul;
import static unnamed.FixedMath.ratio;
import static unnamed.FixedMath.toFixed;
import static unnamed.FixedMath.toInt;

public final class PitStopScreen extends ListControl
{
	private ByteStringBuilder leftBuffer;
	private ByteStringBuilder rightBuffer;
	private Rect rowRect;
	private String brightnessTitle;
	private String contrastTitle;
	private String saturationTitle;
	private String valueTitle;
	private String unitSuffix;
	private String[] brightnessLabels;
	private String[] contrastLabels;
	private String[] saturationLabels;
	private RaceSession settings;
	/**
	 * Player car of the session; read in refreshValues, written back on close.
	 */
	private RaceCar screen2;
	/**
	 * Fixed-point multiplier for the shown value: one unit (65536) plus the driver's computeBonus.
	 */
	public int width2;
	/**
	 * Whole-number value printed in rightBuffer and turned into pitStopTime by applyValues.
	 */
	public int valueWidth;
	public int brightness;
	public int contrast;
	public int saturation;
	private int rowY;
	public boolean closing;
	public boolean openRequested;
	/**
	 * Blocks a second confirm key from starting another close; cleared when run is called with n3
	 * of zero.
	 */
	private boolean initialized;
	
	public PitStopScreen()
	{
		this.leftBuffer = new ByteStringBuilder(64);
		this.rightBuffer = new ByteStringBuilder(64);
		this.rowRect = new Rect();
	}
	
	@Override
	public final int run(final GameScreen a, final int n, final int n2, final int n3) {
		this.closing = false;
		this.openRequested = false;
		int i = n3;
		// A zero step only resets and reports 10 to the loading bar; any other step loads
		// everything and reports 100, or returns -1 if the resource stream cannot open.
		if (i == 0) {
			i = 10;
			this.initialized = false;
		}
		else {
			super.run(a, n, n2, n3);
			final Painter screen = super.screen.graphics;
			this.settings = ((RaceScreen)super.screen.screenStack.getScreen(1)).carSet;
			(this.screen2 = this.settings.playerCar).onBoundary();
			this.width2 = 65536 + this.screen2.driver.computeBonus();
			if (!ResourceLoader.openStream()) {
				return -1;
			}
			final String readString = ResourceLoader.readString(38);
			final String readString2 = ResourceLoader.readString(41);
			this.brightnessTitle = ResourceLoader.readString(147);
			this.saturationTitle = ResourceLoader.readString(146);
			this.contrastTitle = ResourceLoader.readString(148);
			this.valueTitle = ResourceLoader.readString(149);
			this.unitSuffix = ResourceLoader.readString(40);
			this.brightnessLabels = new String[4];
			for (int j = 0; j < 4; ++j) {
				this.brightnessLabels[j] = ResourceLoader.readString(29 + j);
			}
			this.contrastLabels = new String[2];
			for (int k = 0; k < 2; ++k) {
				this.contrastLabels[k] = ResourceLoader.readString(33 + k);
			}
			this.saturationLabels = new String[3];
			for (int l = 0; l < 3; ++l) {
				this.saturationLabels[l] = ResourceLoader.readString(35 + l);
			}
			ResourceLoader.closeStream();
			final String[] array = new String[3];
			array[0] = this.brightnessLabels[1];
			array[1] = this.contrastLabels[1];
			array[2] = this.saturationLabels[1];
			// Height of two text lines plus one pixel of padding per line, so both buffers fit
			// inside rowRect.
			final int n4 = 1 + 2 * (this.labelFont.height + 1);
			this.setContentAuto(3, array, readString, false, false, null, readString2);
			this.rowRect.left = 0;
			this.rowRect.right = screen.getHeight2() - 1;
			// Centres the block vertically in the space between rowsBottom and the bottom row
			// area.
			this.rowRect.top = this.rowsBottom + (screen.getHeight2() - this.rowHeight - 2 - this.rowsBottom - n4 >> 1);
			this.rowRect.bottom = this.rowRect.top + n4 - 1;
			this.rowY = screen.packRgb(200, 210, 240);
			this.setSelected(0);
			// Each select call rebuilds its item and runs refreshValues, so rightBuffer is filled
			// before the first draw.
			this.selectBrightness(0);
			this.selectContrast(0);
			this.selectSaturation(0);
			this.refreshValues();
			i = 100;
		}
		a.loadingBar.tick(i);
		a.loadingBar.draw();
		return i;
	}
	
	public final void draw(final GameScreen a) {
		super.draw(a);
		// Closing is set one frame after openRequested, so the loading bar is drawn before the
		// slower applyValues work runs.
		if (this.closing) {
			this.screen2.fuel = this.saturation;
			this.screen2.stamina = this.contrast;
			this.screen2.damage = this.brightness;
			this.applyValues();
			super.screen.screenStack.requestPop(0);
			return;
		}
		if (this.openRequested) {
			this.closing = true;
			this.openRequested = false;
			LoadingBar.getInstance().draw();
		}
		super.screen.graphics.fillRect(this.rowRect, this.rowY);
		// The left line goes at the top of rowRect and the right line below it; each is centred in
		// the control's width and skipped when empty.
		int n = this.rowRect.top + 1;
		if (this.leftBuffer.length > 0) {
			super.screen.graphics.drawTextBuffer(this.labelFont, this.leftBuffer, this.originX + (this.width - this.labelFont.textWidth(this.leftBuffer) >> 1), n);
			n += 1 + this.labelFont.height;
		}
		if (this.rightBuffer.length > 0) {
			super.screen.graphics.drawTextBuffer(this.labelFont, this.rightBuffer, this.originX + (this.width - this.labelFont.textWidth(this.rightBuffer) >> 1), n);
		}
	}
	
	public final boolean handleEvent(final Message message) {
		boolean b = false;
		// The base class may have changed item values, so all three rows are re-synced to keep
		// labels and derived values matching.
		if (super.handleEvent(message)) {
			b = true;
			this.selectBrightness(this.getItemValue(0));
			this.selectContrast(this.getItemValue(1));
			this.selectSaturation(this.getItemValue(2));
		}
		switch (message.type) {
			case 2: {
				final KeyReleaseMessage instance = KeyReleaseMessage.getInstance();
				instance.load((StateBuffer)message);
				switch (instance.value) {
					case 1024:
					case 1048576: {
						// Only the first confirm key takes effect; the close happens in later draw
						// calls.
						if (!this.initialized) {
							this.initialized = true;
							LoadingBar.getInstance().tick(0);
							this.openRequested = true;
							b = true;
						}
						break;
					}
					case 16384:
					case 32768: {
						// Key 16384 steps back and 32768 steps forward; the select methods wrap
						// out-of-range indices.
						final int n = (instance.value == 16384) ? -1 : 1;
						switch (super.selectedIndex) {
							case 0: {
								this.selectBrightness(this.getItemValue(0) + n);
								break;
							}
							case 1: {
								this.selectContrast(this.getItemValue(1) + n);
								break;
							}
							case 2: {
								this.selectSaturation(this.getItemValue(2) + n);
								break;
							}
						}
						break;
					}
				}
				break;
			}
		}
		return b;
	}
	
	private void selectBrightness(int n) {
		// Wraps both ways: 4 becomes 0 and -1 becomes 3.
		if (n >= 4) {
			n = 0;
		}
		if (n < 0) {
			n = 3;
		}
		this.setItem(0, this.brightnessLabels[n]);
		this.setItemValue(0, n);
		// Runs before the text update, so the percentage shows the newly chosen value.
		this.refreshValues();
		// Only the focused row rewrites leftBuffer, so the line always describes the selected row.
		if (super.selectedIndex == 0) {
			this.leftBuffer.reset();
			this.leftBuffer.appendString(this.brightnessTitle);
			this.leftBuffer.appendChar(' ');
			this.leftBuffer.appendInt(toInt(this.brightness * 100), 0, ' ');
			this.leftBuffer.appendChar('%');
		}
	}
	
	private void selectContrast(int n) {
		if (n >= 2) {
			n = 0;
		}
		if (n < 0) {
			n = 1;
		}
		this.setItem(1, this.contrastLabels[n]);
		this.setItemValue(1, n);
		this.refreshValues();
		if (super.selectedIndex == 1) {
			this.leftBuffer.reset();
			this.leftBuffer.appendString(this.contrastTitle);
			this.leftBuffer.appendChar(' ');
			this.leftBuffer.appendInt(toInt(this.contrast * 100), 0, ' ');
			this.leftBuffer.appendChar('%');
		}
	}
	
	private void selectSaturation(int n) {
		if (n >= 3) {
			n = 0;
		}
		if (n < 0) {
			n = 2;
		}
		this.setItem(2, this.saturationLabels[n]);
		this.setItemValue(2, n);
		this.refreshValues();
		if (super.selectedIndex == 2) {
			this.leftBuffer.reset();
			this.leftBuffer.appendString(this.saturationTitle);
			this.leftBuffer.appendChar(' ');
			this.leftBuffer.appendInt(toInt(this.saturation * 100), 0, ' ');
			this.leftBuffer.appendChar('%');
		}
	}
	
	private void refreshValues() {
		// valueWidth becomes the largest unit count among the chosen options, not their sum. For
		// example, options 2, 1 and 2 give max(10, 6, 4) = 10.
		this.valueWidth = 0;
		this.brightness = this.screen2.damage;
		final int itemValue;
		if ((itemValue = this.getItemValue(0)) == 1) {
			this.valueWidth = 5;
			// Each choice subtracts a fixed-point amount from the car's damage; option 3 zeroes
			// it, and the result is clamped at zero.
			this.brightness -= 16384;
		}
		if (itemValue == 2) {
			this.valueWidth = 10;
			this.brightness -= 32768;
		}
		if (itemValue == 3) {
			this.valueWidth = 15;
			this.brightness = 0;
		}
		if (this.brightness < 0) {
			this.brightness = 0;
		}
		this.contrast = this.screen2.stamina;
		if (this.getItemValue(1) == 1) {
			if (this.valueWidth < 6) {
				this.valueWidth = 6;
			}
			// Option 1 sets contrast to one full unit; either way it is capped at 65536.
			this.contrast = 65536;
		}
		if (this.contrast > 65536) {
			this.contrast = 65536;
		}
		this.saturation = this.screen2.fuel;
		final int itemValue2;
		if ((itemValue2 = this.getItemValue(2)) == 1) {
			if (this.valueWidth < 2) {
				this.valueWidth = 2;
			}
			// Option 1 adds RaceCar.STEP_Z to fuel; option 2 sets it to the full 65536; both are
			// capped at 65536.
			this.saturation += RaceCar.STEP_Z;
		}
		if (itemValue2 == 2) {
			if (this.valueWidth < 4) {
				this.valueWidth = 4;
			}
			this.saturation = 65536;
		}
		if (this.saturation > 65536) {
			this.saturation = 65536;
		}
		// fixed-point scale, rounded to the nearest whole value
		this.valueWidth = toInt(mul(toFixed(this.valueWidth), this.width2) + 32768);
		// TIMER_BASE is added after scaling, so the driver bonus does not scale it.
		this.valueWidth += toInt(RaceCar.TIMER_BASE);
		this.rightBuffer.reset();
		this.rightBuffer.appendString(this.valueTitle);
		this.rightBuffer.appendChar(' ');
		this.rightBuffer.appendInt(this.valueWidth, 0, ' ');
		this.rightBuffer.appendChar(' ');
		this.rightBuffer.appendString(this.unitSuffix);
	}
	
	private void applyValues() {
		final int n2 = toFixed(this.valueWidth);
		// The track's extraDelay is added in fixed point on top of the menu value.
		int n = n2 + this.settings.track.extraDelay;
		this.screen2.pitStopTime = n;
		// When bit 0x4 is set, only pitStopTime is stored.
		if ((this.settings.sessionFlags & 0x4) == 0x0) {
			// Saves the running state and stops the session, then restores the saved state after
			// stepping.
			final boolean running = this.settings.setRunning(false);
			// advance the session in steps, finer for the last few units
			while (n > 0) {
				final int n3 = (n < toFixed(5)) ? ratio(0, 1, 8) : 65536;
				final int min = Math.min(n3, n);
				// Passes the step times 1000 as a whole number, along with the fixed-point step
				// itself.
				this.settings.update(toInt(mul(min, toFixed(1000))), min);
				// Math.min trims the last step, so the loop ends exactly at zero. For example, 6.5
				// units takes two whole steps down to 4.5, then ratio(0, 1, 8) steps from there.
				n -= min;
			}
			this.settings.setRunning(running);
			this.screen2.initRace();
		}
	}
}
