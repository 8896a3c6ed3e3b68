/*
 * Exposes a native audio library as static methods. The static initializer runs on first use of
 * the class: it loads openal and then lanlevik from the system library path, or, when the
 * lanlevik.nativeDir property is set, loads the two DLL files from that directory in the same
 * order.
 */
package cn.lanlevik;

import java.nio.file.Path;

final class Spatial {
	static {
		var nativeDirectory = System.getProperty("lanlevik.nativeDir");
		if (nativeDirectory == null) {
			System.loadLibrary("openal");
			System.loadLibrary("lanlevik");
		} else {
			System.load(Path.of(nativeDirectory, "OpenAL32.dll").toString());
			System.load(Path.of(nativeDirectory, "lanlevik.dll").toString());
		}
	}

	static native boolean init(AudioAssets assets);
	static native void listener(float x, float y, float z, float angle);

	static boolean play(String name, int handle, float x, float y, float z, float rolloff) {
		// Plays from the start of the sound, with offset 0 and stable false.
		return playFrom(name, handle, x, y, z, rolloff, 0, false);
	}

	static native boolean playFrom(String name, int handle, float x, float y, float z, float rolloff, int offset, boolean stable);
	static native void stop(int handle);
	static native void clear();
	static native boolean uiPlay(String name, boolean stable);
	static native boolean previewPlaying();
	static native void testSpeaker(boolean enabled);
	static native void endPreview();
	static native void clearUi();
	static native boolean updateEvents(int handle, boolean play, float x, float y, float z);
	static native int loopOffset(int handle);
	static native boolean eventsPlaying(int handle);
	static native void swapSpeakers(boolean swapped);
	static native void close();
}
