/*
 * Drawable that fills a rounded shape with a linear gradient between two colors or with one solid
 * color. The shape is rounded on both ends, on one end, or at top and bottom. Setters only store
 * values and raise a dirty flag when something changes. draw rebuilds the paint and path lazily,
 * and also whenever the bounds size differs from the last draw, because both depend on width and
 * height. Until a start color other than the unset marker is given, the paint stays null and
 * nothing is drawn.
 */
package se.evrivik.lib.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedGradientDrawable extends Drawable {

	public enum ShapeOrientation {
		Horizontal, Vertical,
		HorizontalRightRounded,
		HorizontalLeftRounded
	}

	/**
	 * Rebuilt in draw; paint stays null when no start color is set.
	 */
	private Path path;
	private Paint paint;

	private boolean dirty;

	private ShapeOrientation shape = ShapeOrientation.Horizontal;

	private int width, height;
	private int alpha = 255;
	// 0xDEAD00 marks an unset color
	private int startColor = 0xDEAD00;
	private int endColor = 0xDEAD00;
	private int angle;

	private ColorFilter colorFilter;

	private void buildPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int startColor = this.startColor;
		int endColor = this.endColor;

		if (alpha != 255) {
			startColor = applyAlpha(alpha, startColor);
			endColor = applyAlpha(alpha, endColor);
		}

		// A gradient needs both colors. With only the start color set, the shape is filled solid
		// with it.
		if (startColor != 0xDEAD00 && endColor != 0xDEAD00) {
			double angleRadians = (angle / 180.0) * Math.PI;
			double cosTheta = Math.cos(angleRadians);
			double sinTheta = Math.sin(angleRadians);
			// Length of the box projected onto the gradient direction, so the gradient spans the
			// whole shape at any angle. For example, 200x50 at 0 degrees gives 200, with endpoints
			// at x 0 and 200 and y 25, running left to right.
			double width = Math.abs(this.width * cosTheta) + Math.abs(this.height * sinTheta);
			double radius = width / 2;

			float x1, x2, y1, y2;

			double xHalfShift = Math.abs(radius * cosTheta);
			double yHalfShift = Math.abs(radius * sinTheta);
			double halfWidth = this.width / 2.0;
			double halfHeight = this.height / 2.0;

			int angle = this.angle % 360;

			// Angles turn counterclockwise from pointing right, because screen y grows downward.
			// At 90 degrees on 200x50, x stays near 100 while y goes from 50 to 0, bottom to top.
			if (angle > 90 && angle < 270) {
				x1 = (float) (halfWidth + xHalfShift);
				x2 = (float) (halfWidth - xHalfShift);
			} else {
				x1 = (float) (halfWidth - xHalfShift);
				x2 = (float) (halfWidth + xHalfShift);
			}

			if (angle <= 180) {
				y1 = (float) (halfHeight + yHalfShift);
				y2 = (float) (halfHeight - yHalfShift);
			} else {
				y1 = (float) (halfHeight - yHalfShift);
				y2 = (float) (halfHeight + yHalfShift);
			}

			// CLAMP repeats each end color beyond its endpoint.
			Shader shader = new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		} else if (startColor != 0xDEAD00) {
			paint.setColor(startColor);
		} else {
			this.paint = null;
			return;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColorFilter(colorFilter);

		this.paint = paint;
	}

	private void buildPath() {
		Path shapePath = new Path();

		switch (shape) {
			case Horizontal:
				// Semicircle ends of radius height/2. For 200x50, the straight edges run from x 25
				// to 175.
				float radius = height / 2f;

				shapePath.moveTo(radius, 0);
				shapePath.lineTo(width - radius, 0);
				shapePath.arcTo(new RectF(width - radius * 2, 0, width, height), -90, 180, false);
				shapePath.lineTo(radius, height);
				shapePath.arcTo(new RectF(0, 0, radius * 2, height), 90, 180, false);

				break;
			case HorizontalRightRounded:
				radius = height / 2f;

				shapePath.moveTo(0, 0);
				shapePath.lineTo(width - radius, 0);
				shapePath.arcTo(new RectF(width - radius * 2, 0, width, height), -90, 180, false);
				shapePath.lineTo(0, height);
				shapePath.lineTo(0, 0);

				break;
			case HorizontalLeftRounded:
				radius = height / 2f;

				shapePath.moveTo(radius, 0);
				shapePath.lineTo(width, 0);
				shapePath.lineTo(width, height);
				shapePath.lineTo(radius, height);
				shapePath.arcTo(new RectF(0, 0, radius * 2, height), 90, 180, false);

				break;
			case Vertical:
				// Rounds the top and bottom instead, with radius width/2, for shapes taller than
				// wide.
				radius = width / 2f;

				shapePath.moveTo(0, radius);
				shapePath.arcTo(new RectF(0, 0, width, radius * 2), 180, 180, false);
				shapePath.lineTo(width, height - radius);
				shapePath.arcTo(new RectF(0, height - radius * 2, width, height), 0, 180, false);
				shapePath.lineTo(0, radius);

				break;
		}

		path = shapePath;
	}

	@Override
	public void draw(final Canvas canvas) {
		boolean buildPaint = dirty;
		boolean buildPath = dirty;

		if (width != getBounds().width()) {
			width = getBounds().width();
			buildPaint = true;
			buildPath = true;
		}

		if (height != getBounds().height()) {
			height = getBounds().height();
			buildPaint = true;
			buildPath = true;
		}

		// Cleared before rebuilding, so a setter change made after this draw is picked up by the
		// next one.
		dirty = false;

		if (buildPaint) {
			buildPaint();
		}
		if (buildPath) {
			buildPath();
		}

		if (path != null && paint != null) {
			canvas.drawPath(path, paint);
		}
	}

	public void setAngle(int angle) {
		angle %= 360;
		dirty |= angle != this.angle;
		this.angle = angle;
	}

	public void setEndColor(int endColor) {
		dirty |= endColor != this.endColor;
		this.endColor = endColor;
	}

	public void setShape(ShapeOrientation orientation) {
		dirty |= orientation != shape;
		shape = orientation;
	}

	public void setStartColor(int startColor) {
		dirty |= startColor != this.startColor;
		this.startColor = startColor;
	}

	@Override
	public void setAlpha(int alpha) {
		// Keeps only the low 8 bits, so 256 becomes 0.
		alpha &= 0xff;
		dirty |= alpha != this.alpha;
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		dirty |= colorFilter != this.colorFilter;
		this.colorFilter = colorFilter;
	}

	private int applyAlpha(int alpha, int baseColor) {
		// Scales the color's own alpha instead of replacing it. Alpha 128 on an opaque color gives
		// 128, and on a color with alpha 128 gives 128*128/255 = 64.
		int originalAlpha = baseColor >>> 24;
		int adjustedAlpha = alpha * originalAlpha / 255;
		return (baseColor & 0xffffff) | (adjustedAlpha << 24);
	}

	public int getEndColor() {
		return endColor;
	}

	public int getStartColor() {
		return startColor;
	}

	@Override
	public int getOpacity() {
		// Always reported as translucent, since the rounded ends leave corner pixels uncovered
		// whatever the colors.
		return PixelFormat.TRANSLUCENT;
	}
}
