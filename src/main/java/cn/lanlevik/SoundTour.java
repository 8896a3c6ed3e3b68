/*
 * Plays a scripted tour of audio samples, one script row at a time. Each row holds a sample name
 * and a repeat count, or, with an empty name, a pause measured in clock units. start loads the
 * rows and plays the first one. playOnce tries speech first and falls back to a plain sample. The
 * next step is triggered either by speechEnded with a matching event id, or by tick polling for
 * the end of the preview or the pause deadline. After the last row, cancel resets the state and
 * the output is told the tour finished.
 */
package cn.lanlevik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

final class SoundTour {
	interface Output {
		boolean sample(String name);
		boolean speakSample(String name, String event);
		void stopSample();
		void tourFinished();
	}

	private final Output output;
	private final LongSupplier clock;
	private final List<String> script = new ArrayList<>();
	private boolean active;
	private int row;
	private String alias = "";
	private int repeats;
	private long generation;
	private String speechEvent = "";
	private boolean sound;
	private long until;

	SoundTour(Output output, LongSupplier clock) {
		this.output = output;
		this.clock = clock;
	}

	boolean active() {
		return active;
	}

	void start(GameData data, String tour) {
		cancel();
		// A tour that is not a navigator key is looked up in help instead, under a prefixed name.
		var source = data.navigator.containsKey(tour) ? data.navigator : data.help;
		if (source != data.navigator)
			tour = "试听/" + tour;
		var values = source.section(tour);
		script.clear();
		for (var line : source.order.getOrDefault(tour, Collections.emptyList()))
			script.add(values.text(line));
		active = true;
		row = 0;
		nextRow(false);
	}

	void cancel() {
		if (active)
			output.stopSample();
		active = false;
		speechEvent = "";
		sound = false;
		until = 0;
	}

	void skip() {
		if (!active) return;
		output.stopSample();
		nextRow(true);
	}

	private void nextRow(boolean skipping) {
		while (row < script.size()) {
			// The -1 limit keeps empty trailing fields, so "click,3" gives alias click with 3
			// repeats and "" gives an empty alias with 1. A count that is not an integer throws
			// NumberFormatException.
			var fields = script.get(row++).split(",", -1);
			alias = fields[0].trim();
			repeats = fields.length > 1 ? Integer.parseInt(fields[1].trim()) : 1;
			if (!alias.isEmpty()) {
				// If neither speech nor the sample could start, the loop moves on to the next row.
				if (repeats > 0 && playOnce())
					return;
			} else if (!skipping && repeats > 0) {
				// An empty alias is a pause of the given length
				sound = false;
				speechEvent = "";
				until = clock.getAsLong() + repeats;
				return;
			}
		}
		cancel();
		output.tourFinished();
	}

	private boolean playOnce() {
		--repeats;
		sound = false;
		until = 0;
		// The counter gives every attempt a fresh id, so an end notice left over from an earlier
		// sample never matches.
		speechEvent = "sample-" + (++generation);
		if (output.speakSample(alias, speechEvent))
			return true;
		speechEvent = "";
		sound = output.sample(alias);
		return sound;
	}

	void speechEnded(String event) {
		if (active && !speechEvent.isEmpty() && event.equals(speechEvent))
			completed();
	}

	private void completed() {
		if (repeats > 0 && !alias.isEmpty() && playOnce())
			return;
		nextRow(false);
	}

	void tick(long now) {
		// While speech is pending, only speechEnded can advance the tour.
		if (!active || !speechEvent.isEmpty()) return;
		// For example, a pause of 500 started at clock 1000 completes once now is at least 1500.
		if (sound ? !Spatial.previewPlaying() : now >= until)
			completed();
	}
}
