/*
 * Draws a horizontal separator by repeating one bitmap resource side by side across the view's
 * measured width. Each draw builds a new tiled bitmap as wide as the view and as tall as the tile.
 * It then paints that bitmap at the top-left corner with an anti-aliased paint.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.oblaren.gbime.alph.R;

public class SeparateLineView extends View {
	private Paint paint = null;

	public SeparateLineView(Context context) {
		this(context, null);
	}

	public SeparateLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeparateLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * The tile count is a ceiling division, so the whole width is covered: a width of 100 with a
	 * 30-pixel tile gives (100+29)/30 = 4 tiles, and the last tile is clipped at the bitmap edge.
	 * The resource must be a BitmapDrawable, or the cast fails.
	 */
	private final Bitmap createTiledBitmap(int width, int id) {
		final Resources res = getResources();
		final BitmapDrawable bd = (BitmapDrawable) res.getDrawable(id);
		final Bitmap brushBmp = bd.getBitmap();

		final int tileCount = (width + brushBmp.getWidth() - 1) / brushBmp.getWidth();

		final Bitmap bmp = Bitmap.createBitmap(width, brushBmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bmp);
		for (int i = 0; i < tileCount; i++) {
			c.drawBitmap(brushBmp, i * brushBmp.getWidth(), 0, null);
		}
		return bmp;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap b = createTiledBitmap(getMeasuredWidth(),
				R.drawable.guider_vertical_line_repeat);
		canvas.drawBitmap(b, 0, 0, paint);
	}
}
