/*
 * Serves as the MIDlet entry point and as a store of static fixed-point math helpers. The first
 * startApp call only runs an IntegrityCheck; later startApp calls, or resume, go through
 * initCanvas, which builds the shared MainGameCanvas once and re-shows it afterwards. The math
 * helpers read three static tables: sqrtTable is filled in the static initializer, while sineTable
 * and invTable are only filled by loadTables, so sin, cos and normalize need that call first.
 * Vectors are two-element int arrays, and the vector helpers change their first argument in place.
 */
package com.ixtatec.ff42d;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.IntegrityCheck;
import unnamed.MainGameCanvas;

public class FF42D extends MIDlet {
	public FF42D() {}
	// square-root lookup table, decoded from a length-prefixed string
	private static final short[] sqrtTable;
	// correction table used by normalize()
	private static byte[] invTable;
	public static MainGameCanvas canvas;
	public static Random random;
	public static short[] sineTable;
	/**
	 * Only startApp increments it, and only on its first call, so the canvas is never built on
	 * that first call.
	 */
	public static int startCount = 0;

	static {
	   int index = 0;
	   int charIndex = 1;
	   random = new Random();
	   final String data = "\u0100\000\020\027\034 $'*-\060\063\065\067:<>@BDFHIKMNPRSUVXY[\134]_`acdefhijkmnopq"
			 + "rstvwxyz{|}~\177\200\201\202\203\204\205\206\207\210\211\212\213\213\214\215\216\217"
			 + "\220\221\222\223\224\224\225\226\227\230\231\231\232\233\234\235\236\236\237\240\241"
			 + "\242\242\243\244\245\246\246\247\250\251\251\252\253\254\254\255\256\257\257\260\261"
			 + "\261\262\263\264\264\265\266\266\267\270\271\271\272\273\273\274\275\275\276\277\277"
			 + "\300\301\301\302\303\303\304\305\305\306\307\307\310\310\311\312\312\313\314\314\315"
			 + "\316\316\317\317\320\321\321\322\322\323\324\324\325\325\326\327\327\330\330\331\332"
			 + "\332\333\333\334\335\335\336\336\337\337\340\341\341\342\342\343\343\344\345\345\346"
			 + "\346\347\347\350\350\351\352\352\353\353\354\354\355\355\356\356\357\357\360\361\361"
			 + "\362\362\363\363\364\364\365\365\366\366\367\367\370\370\371\371\372\372\373\373\374"
			 + "\374\375\375\376\376\377\377";
	   // The first char holds the entry count and each later char becomes one entry, which is why
	   // charIndex starts at 1.
	   final char count = data.charAt(0);
	   final short[] table = new short[count];
	   for (; index < count; index++) {
		  table[index] = (short) data.charAt(charIndex);
		  charIndex++;
	   }
	   sqrtTable = table;
	   canvas = null;
	}

	public FF42D(final boolean unused) {
	}

	public void onLoad() {
	}

	public void destroyApp(final boolean unconditional) {
	   MainGameCanvas.stopSound();
	   this.notifyDestroyed();
	}

	public void restart() {
	   this.onLoad();
	}

	public void resume() {
	   this.initCanvas();
	}

	public void initCanvas() {
	   Bootstrap.run();
	   // Because canvas is static it outlives this call, so only the first call creates it and
	   // starts its thread.
	   if (canvas == null) {
		  canvas = new MainGameCanvas(Display.getDisplay(this), this);
		  canvas.startThread();
	   } else {
		  canvas.showNotify();
	   }

	}

	public void startApp() {
	   if (startCount == 0) {
		  (new IntegrityCheck(this)).verify();
		  ++startCount;
	   } else {
		  this.initCanvas();
	   }

	}

	public void pauseApp() {
	   // Relies on initCanvas having already created the canvas.
	   canvas.hideNotify();
	}

	public final void openUrl(final String url) {
	   try {
		  // Any failure of the platform request is ignored, and the app is destroyed either way.
		  this.platformRequest(url);
	   } catch (final Exception e) {
	   }

	   try {
		  this.destroyApp(true);
	   } catch (final Exception e) {
	   }

	}

	public static final void loadTables() {
	   DataInputStream stream = null;
	   try {
		  // Reads a short count and that many sine bytes, then a short count and that many signed
		  // bytes for invTable. Any exception stops reading silently, which can leave a table
		  // short or unassigned.
		  stream = MainGameCanvas.openResource("trig.bin");
		  final short sineCount = stream.readShort();
		  sineTable = new short[sineCount];

		  for (int i = 0; i < sineCount; ++i) {
			 sineTable[i] = (short)(255 & stream.readByte());
		  }

		  final short invCount = stream.readShort();
		  invTable = new byte[invCount];

		  for (int i = 0; i < invCount; ++i) {
			 invTable[i] = stream.readByte();
		  }
	   } catch (final Throwable e) {
	   }

	   try {
		  // Kept in its own try block so that a stream that never opened does not escape as an
		  // exception.
		  stream.close();
	   } catch (final Throwable e) {
	   }

	}

	public static final int sqr(int value) {
	   // Squares a 16.16 value, with a long product to avoid overflow. For example, 2.0 is 131072,
	   // and 131072*131072>>16 gives 262144, which is 4.0.
	   return (int)((long)value * value >> 16);
	}

	public static final int abs(final int value) {
	   return value < 0 ? -value : value;
	}

	public static final int sign(final int value) {
	   return value < 0 ? -1 : (value > 0 ? 1 : 0);
	}

	public static final int nextRand() {
	   return random.nextInt();
	}

	public static final int randomInt(final int bound) {
	   // Gives 0 to bound-1, because the remainder lies strictly between -bound and bound before
	   // abs. A bound of 1 or less gives 0.
	   return bound > 1 ? Math.abs(nextRand() % bound) : 0;
	}

	public static final int log2(int value) {
	   // Floor of log base 2. For example, 10 halves to 5, then 2, then 1, giving 3. Any value of
	   // 1 or less gives 0.
	   int bits = 0;
	   for (; value > 1; ++bits) {
		  value >>= 1;
	   }

	   return bits;
	}

	public static final int lengthSq(final int x, final int y) {
	   return (int)((long)x * x + (long)y * y >> 16);
	}

	public static final int dot(final int[] a, final int[] b) {
	   // No shift is applied, so for 16.16 inputs the result stays at the doubled scale before the
	   // cast truncates it.
	   return (int)((long)a[0] * b[0] + (long)a[1] * b[1]);
	}

	public static final void subVec(final int[] target, final int[] other) {
	   target[0] -= other[0];
	   target[1] -= other[1];
	}

	public static final void addVec(final int[] target, final int[] other) {
	   target[0] += other[0];
	   target[1] += other[1];
	}

	public static final void divVec(final int[] target, final int divisor) {
	   target[0] /= divisor;
	   target[1] /= divisor;
	}

	public static final void scaleVec(final int[] target, final int factor) {
	   target[0] *= factor;
	   target[1] *= factor;
	}

	public static final void copyVec(final int[] target, final int[] source) {
	   target[0] = source[0];
	   target[1] = source[1];
	}

	// difference between two angles on a 256-step circle, taking the short way round
	public static final int angleDiff(int from, int to) {
	   // For example, from 250 to 10 differs by 240, so to becomes 266 and the result is +16.
	   if (Math.abs(to - from) > 128) {
		  if (to > from) {
			 from += 256;
		  } else {
			 to += 256;
		  }
	   }

	   return to - from;
	}

	public static final int clamp(int value, final int min, final int max) {
	   if (value < min) {
		  value = min;
	   }

	   if (value > max) {
		  value = max;
	   }

	   return value;
	}

	// scales the vector to a length of 256 (8.8 fixed point)
	public static final void normalize(final int[] vec) {
	   int absX = Math.abs(vec[0]);
	   int absY = Math.abs(vec[1]);

	   int minor;
	   int minorIndex;
	   int lengthSq;
	   int length;
	   if (vec[0] != 0 || vec[1] != 0) {
		  if (absX > absY) {
			 vec[1] = vec[1] * 256 / absX;
			 vec[0] = vec[0] < 0 ? -256 : 256;
			 minor = vec[1];
			 minorIndex = 1;
		  } else {
			 vec[0] = vec[0] * 256 / absY;
			 vec[1] = vec[1] < 0 ? -256 : 256;
			 minor = vec[0];
			 minorIndex = 0;
		  }

		  // The major axis is now ±256, so this is 256 plus minor²/256, clamped to an index from 0
		  // to 256 into invTable. For example, (512, 256) scales to (256, 128), and 256+64 gives
		  // 320, which is index 64.
		  lengthSq = 256 + (minor * vec[minorIndex] >> 8);
		  if (lengthSq < 256) {
			 lengthSq = 256;
		  } else if (lengthSq > 512) {
			 lengthSq = 512;
		  }

		  length = invTable[lengthSq - 256] + 256;
		  vec[0] = 256 * vec[0] / length;
		  vec[1] = 256 * vec[1] / length;
	   }
	}

	public static final int cos(final int degrees) {
	   // A cosine is the sine shifted by 90 degrees.
	   return sin(degrees + 90);
	}

	// sine of an angle in degrees, 256 = 1.0
	public static final int sin(int degrees) {
	   boolean negative = false;
	   // Folds the angle into 0 to 90 while tracking the sign. For example, -210 becomes 210, then
	   // 30 with the sign flipped back to positive.
	   if (degrees < 0) {
		  degrees = -degrees;
		  negative = true;
	   }

	   if (degrees > 360) {
		  degrees %= 360;
	   }

	   if (degrees > 180) {
		  degrees -= 180;
		  negative = !negative;
	   }

	   if (degrees > 90) {
		  degrees = 180 - degrees;
	   }

	   short value = 256;
	   // Angles from 88 to 90 return 256 directly, so sineTable must hold at least 88 entries.
	   if (degrees < 88) {
		  value = sineTable[degrees];
	   }

	   return negative ? -value : value;
	}

	public static final int sqrt(final int value) {
	   // Each range shifts the argument right by an even count 2k so the index stays below 256,
	   // then shifts the entry by 4-k bits. For example, 1000 looks up index 250 and shifts right
	   // by 3. A negative input returns -1.
	   if (value < 65536) {
		  if (value < 256) {
			 return value >= 0 ? sqrtTable[value] >> 4 : -1;
		  } else {
			 return value >= 4096 ? (value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1) : (value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3);
		  }
	   } else if (value < 16777216) {
		  return value < 1048576 ? (value < 262144 ? sqrtTable[value >> 10] << 1 : sqrtTable[value >> 12] << 2) : (value < 4194304 ? sqrtTable[value >> 14] << 3 : sqrtTable[value >> 16] << 4);
	   } else {
		  return value >= 268435456 ? (value < 1073741824 ? sqrtTable[value >> 22] << 7 : sqrtTable[value >> 24] << 8) : (value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5);
	   }
	}

	// angle of the vector on a 256-step circle
	public static final int atan2(final int x, final int y) {
	   int base;
	   int ratio;
	   // Treating a zero y as 1 keeps both divisors nonzero, even when x is also zero.
	   int absY = y < 0 ? -y : y;
	   if (absY == 0) {
		  absY = 1;
	   }

	   if (x >= 0) {
		  base = 8192;
		  // The ratio runs from -256 to 256, so the angle falls linearly from 64 to 0. For
		  // example, x=y=100 gives a ratio of 0 and an angle of 8192>>8, which is 32.
		  ratio = (x - absY << 8) / (x + absY);
	   } else {
		  base = 24576;
		  // For negative x the ratio maps the angle from 64 to 128 around base 96.
		  ratio = (x + absY << 8) / (absY - x);
	   }

	   int angle = base - (8192 * ratio >> 8) >> 8;
	   if (y < 0) {
		  // Mirrors the result for negative y into the lower half of the circle.
		  angle = 256 - angle;
	   }

	   return angle;
	}
}
