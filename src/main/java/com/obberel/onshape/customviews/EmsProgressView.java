/*
 * Horizontal progress bar view: onDraw fills the whole area with backColor, paints a rectangle
 * from the left edge in frontColor whose width is proportional to position/maxValue, then draws
 * texto in black, centred on top. The colours, position, maximum and text size are first set from
 * the emsview styled attributes in init. The setters then change them and, except for setTexto,
 * request a redraw.
 */
package com.obberel.onshape.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obberel.onshape.R;

public class EmsProgressView extends View {


	private int frontColor;
	private int backColor;
	private int position;
	private int maxValue;
	private Paint paint;
	private int ancho, alto;
	private Path path;
	private int sizeTexto;
	private String texto="";


	public EmsProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
	}


	public void setFrontColor(int newColor) {
		frontColor = newColor;
		invalidate();
	}

	public void setBackColor(int newColor) {
		backColor = newColor;
		invalidate();
	}

	public void setPosition(int newPos) {
		position = newPos;
		invalidate();
	}

	public void setMaxValue(int max) {
		maxValue = max;
		invalidate();
	}

	public void setSizeTexto(int sizeT) {
		sizeTexto = sizeT;
		invalidate();
	}

	public void setTexto(String txt) {
		// Does not call invalidate, so new text shows only on the next redraw that something else
		// triggers.
		texto = txt;
	}

	public int getPosition() {
		return position;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public String getTexto(){
		return  texto;
	}


	/**
	 * Reads the emsview attributes by index: 0 is the back colour, 1 the front colour, 2 the
	 * maximum, 3 the position and 4 the text size in pixels. The defaults are light gray, dark
	 * gray, 100, 50 and 0.
	 */
	public void init(AttributeSet attrs) {
		// Indices into the emsview styleable attribute set
		TypedArray a = getContext()
				.obtainStyledAttributes(attrs, R.styleable.emsview);
		frontColor = a.getColor(1, Color.DKGRAY);
		backColor = a.getColor(0, Color.LTGRAY);
		position = a.getInt(3, 50);
		maxValue = a.getInt(2, 100);
		sizeTexto = a.getDimensionPixelSize(4, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ancho = getWidth();
		alto = getHeight();

		// Clamping writes back to the field, so a later getPosition returns the clamped value.
		// When maxValue is 0 or below, position ends at or below 0 and only the background is
		// drawn.
		if (position < 0) position = 0;
		if (position > maxValue) position = maxValue;

		// Width of the filled part: a view 300 pixels wide at position 50 of 100 gives 150 pixels.
		float anchoColor = ((float) (ancho * position)) / maxValue;

		path.reset();
		path.moveTo(0, alto);
		path.lineTo(ancho, alto);
		path.lineTo(ancho, 0);
		path.lineTo(0, 0);
		path.close();

		paint.setColor(backColor);
		canvas.drawPath(path, paint);

		// Skipped at position 0, which also avoids using anchoColor when maxValue is 0 and the
		// division gives NaN.
		if (position > 0) {
			path.reset();
			path.moveTo(0, alto);
			path.lineTo(anchoColor, alto);
			path.lineTo(anchoColor, 0);
			path.lineTo(0, 0);

			paint.setColor(frontColor);
			path.close();
			canvas.drawPath(path, paint);

		}
		if (texto != "") {
			paint.setColor(Color.BLACK);
			paint.setTextSize(sizeTexto);
			paint.setTextAlign( Paint.Align.CENTER );
			final int xPos = (canvas.getWidth() / 2);
			// Vertically center the text around the baseline
			final int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
			canvas.drawText(texto, xPos, yPos, paint);
		}
	}


}
