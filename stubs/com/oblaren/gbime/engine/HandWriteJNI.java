// Stands in for the native handwriting recognizer (com.oblaren.gbime.engine.HandWriteJNI), which
// can't be had here. It matches the written strokes against the stroke templates of raw/handwrite
// (digits and Latin lowercase letters) in the plainest way: both are scaled into one box, joined
// into one path, resampled to the same number of points and compared point by point.
package com.oblaren.gbime.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class HandWriteJNI {
	/** Range bits: digits (0x10000, or 0x80000 with "all"), letters (0x20000 lower, 0x40000 upper). */
	private static final long DIGITS = 0x10000L | 0x80000L;
	private static final long LETTERS = 0x20000L | 0x40000L;
	private static final int SAMPLES = 48;
	/** Added to the distance for each stroke more or fewer than the template has. */
	private static final float STROKE_PENALTY = 0.1f;

	private static final class Template {
		final char c;
		final int strokes;
		final float[] path;

		Template(char c, int strokes, float[] path) {
			this.c = c;
			this.strokes = strokes;
			this.path = path;
		}
	}

	private static List<Template> templates = new ArrayList<Template>();

	private HandWriteJNI() {
	}

	/** Reads the templates; returns 0 when at least one was read, -1 otherwise. */
	public static int GBHWInit(byte[] data, int flags) {
		List<Template> read = new ArrayList<Template>();
		for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			List<List<float[]>> strokes = new ArrayList<List<float[]>>();
			for (String stroke : line.substring(1).trim().split("\\|")) {
				List<float[]> points = new ArrayList<float[]>();
				for (String p : stroke.trim().split("\\s+")) {
					String[] xy = p.split(",");
					points.add(new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) });
				}
				strokes.add(points);
			}
			read.add(new Template(line.charAt(0), strokes.size(), resample(strokes)));
		}
		templates = read;
		return read.isEmpty() ? -1 : 0;
	}

	/**
	 * strokes: x,y pairs; (-1,0) ends a stroke, (-1,-1) ends the character. Fills result with the
	 * best-matching characters that range allows, best first, and returns how many.
	 */
	public static int GBHWRecognize(short[] strokes, char[] result, int maxResult, long range) {
		List<List<float[]>> input = new ArrayList<List<float[]>>();
		List<float[]> current = new ArrayList<float[]>();
		for (int i = 0; i + 1 < strokes.length; i += 2) {
			if (strokes[i] == -1) {
				if (!current.isEmpty()) input.add(current);
				current = new ArrayList<float[]>();
				if (strokes[i + 1] == -1) break;
			} else {
				current.add(new float[] { strokes[i], strokes[i + 1] });
			}
		}
		if (input.isEmpty()) return 0;
		final float[] path = resample(input);
		final int count = input.size();
		List<Template> allowed = new ArrayList<Template>();
		for (Template t : templates) {
			if ((Character.isDigit(t.c) ? range & DIGITS : range & LETTERS) != 0) allowed.add(t);
		}
		final float[] score = new float[allowed.size()];
		Integer[] order = new Integer[allowed.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
			score[i] = distance(path, allowed.get(i).path) + STROKE_PENALTY * Math.abs(count - allowed.get(i).strokes);
		}
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(score[a], score[b]);
			}
		});
		int n = Math.min(Math.min(maxResult, result.length), order.length);
		for (int i = 0; i < n; i++) result[i] = allowed.get(order[i]).c;
		return n;
	}

	/** Scales the strokes into a unit box (keeping their shape), joins them and resamples evenly. */
	private static float[] resample(List<List<float[]>> strokes) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		List<float[]> joined = new ArrayList<float[]>();
		for (List<float[]> s : strokes) {
			for (float[] p : s) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
				joined.add(p);
			}
		}
		float size = Math.max(Math.max(maxX - minX, maxY - minY), 1f);
		float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		float length = 0;
		for (int i = 1; i < joined.size(); i++) length += dist(joined.get(i - 1), joined.get(i));
		float[] out = new float[SAMPLES * 2];
		float step = length / (SAMPLES - 1), walked = 0;
		int seg = 1;
		for (int k = 0; k < SAMPLES; k++) {
			float target = k * step;
			while (seg < joined.size() - 1 && walked + dist(joined.get(seg - 1), joined.get(seg)) < target) {
				walked += dist(joined.get(seg - 1), joined.get(seg));
				seg++;
			}
			float[] a = joined.get(Math.max(0, seg - 1)), b = joined.get(Math.min(seg, joined.size() - 1));
			float d = dist(a, b);
			float t = d == 0 ? 0 : Math.min(1f, (target - walked) / d);
			out[2 * k] = (a[0] + (b[0] - a[0]) * t - cx) / size;
			out[2 * k + 1] = (a[1] + (b[1] - a[1]) * t - cy) / size;
		}
		return out;
	}

	private static float dist(float[] a, float[] b) {
		return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
	}

	private static float distance(float[] a, float[] b) {
		float sum = 0;
		for (int k = 0; k < SAMPLES; k++) sum += Math.hypot(a[2 * k] - b[2 * k], a[2 * k + 1] - b[2 * k + 1]);
		return sum / SAMPLES;
	}
}
