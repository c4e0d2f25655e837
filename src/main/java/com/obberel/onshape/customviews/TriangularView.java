/*
 * Triangular gauge view: onDraw paints a right triangle in backColor with its right angle at the
 * bottom-right corner. It then paints a smaller similar triangle in frontColor from the
 * bottom-left corner, whose width and height scale with position/maxValue, so the fill grows along
 * the slanted edge. The colours, position and maximum come from the emsview attributes read in
 * init, and each setter requests a redraw.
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

public class TriangularView extends View {


	private int frontColor;
	private int backColor;
	private int position;
	private int maxValue;
	private Paint paint;
	int ancho,alto;
	private Path path;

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
	public int getPosition() {
		return position;
	}
	public int getMaxValue(){
		return maxValue;
	}



	public TriangularView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		path =new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
	}

	/**
	 * Reads emsview indices 0 to 3 as EmsProgressView does (back colour, front colour, maximum,
	 * position), with the same defaults; index 4 is not read.
	 */
	public void init(AttributeSet attrs) {
		// Indices into the emsview styleable attribute set
		TypedArray a = getContext()
				.obtainStyledAttributes(attrs, R.styleable.emsview);
		frontColor=a.getColor(1,Color.DKGRAY);
		backColor = a.getColor(0,Color.LTGRAY);
		position=a.getInt(3,50);
		maxValue = a.getInt(2,100);
		a.recycle();
	}


	@Override
	protected void onDraw(Canvas canvas){
		 ancho=getWidth();
		 alto=getHeight();

		// The clamped value is stored back into position.
		if(position<0) position=0;
		if(position>maxValue) position=maxValue;

		// Top-right corner of the filled triangle: for a 200 by 100 view at position 25 of 100,
		// anchoColor is 50 and altoColor is 75. That gives corners (0,100), (50,100) and (50,75),
		// which lie on the background's slanted edge.
		float anchoColor= ((float) (ancho*position))/maxValue;
		float altoColor= ((float) alto)-(((float) (position*alto))/maxValue);

		path.reset();
		path.moveTo(0, alto);
		path.lineTo(ancho, alto);
		path.lineTo(ancho, 0);
		path.close();
		paint.setColor(backColor);
		canvas.drawPath(path,paint);
		path.reset();

		// Drawn even at position 0, where the triangle has no area and nothing shows.
		path.moveTo(0, alto);
		path.lineTo(anchoColor, alto);
		path.lineTo(anchoColor, altoColor);
		paint.setColor(frontColor);
		path.close();
		canvas.drawPath(path,paint);

	}




}
