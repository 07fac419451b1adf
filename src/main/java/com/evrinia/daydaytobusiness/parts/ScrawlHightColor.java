/*
 * Draws the same stroke as ScrawlColor with a coloured glow: a second paint with a shadow layer is
 * drawn under the normal stroke, both on screen and in the exported image.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.evrinia.daydaytobusiness.modle.ScrawlResource;
import com.evrinia.daydaytobusiness.view.ImageProceView;

public class ScrawlHightColor extends ScrawlColor{

	public ScrawlHightColor(ImageProceView parentView,ScrawlResource res) {
		super(parentView,res);
		hightPaint.setAntiAlias(true);
		hightPaint.setStyle(Paint.Style.STROKE);
		hightPaint.setStrokeJoin(Paint.Join.ROUND);
		hightPaint.setStrokeCap(Paint.Cap.ROUND);
		hightPaint.setPathEffect(new CornerPathEffect(40));
		hightPaint.setStrokeWidth(lineWidth);
		hightPaint.setColor(Color.parseColor(hightShadowColor));
		// The shadow spreads 1.3 times the stroke width around the path, in the same colour as the
		// glow stroke.
		hightPaint.setShadowLayer(hightShadowWidth, 0,0, Color.parseColor(hightShadowColor));

	}

	/**
	 * Field initializers run after the super constructor, so lineWidth is already set here and
	 * hightPaint exists before the constructor body configures it.
	 */
	private float hightShadowWidth = lineWidth*1.3f;
	private String hightShadowColor = "#FFFF7FA0";
	private Paint hightPaint = new Paint();


	@Override
	public void draw(Canvas canvas) {
		if(pointsPath!=null)
		{
			// The glow goes first, so the normal stroke, outline and trash button from super.draw
			// are drawn over it.
			canvas.drawPath(pointsPath, hightPaint);
		}
		super.draw(canvas);
	}

	//按背景的偏移和缩放比例将高亮路径绘制到导出画布上
	@Override
	public void exportImage(Canvas canvas)
	{
		Matrix baseMatrix = new Matrix();
		baseMatrix.postTranslate(0, -parentView.background.moveDitheight);
		baseMatrix.postScale(parentView.background.getScale(),parentView.background.getScale(), 0, 0);
		Path tempPath = new Path(pointsPath);
		tempPath.transform(baseMatrix);
		// Shadow radius and both stroke widths are scaled with the background, then restored so
		// on-screen drawing keeps its normal size.
		hightPaint.setShadowLayer(parentView.background.getScale()*hightShadowWidth, 0,0, Color.parseColor(hightShadowColor));
		hightPaint.setStrokeWidth(parentView.background.getScale()*lineWidth);
		canvas.drawPath(tempPath, hightPaint);
		mPaint.setStrokeWidth(parentView.background.getScale()*lineWidth);
		canvas.drawPath(tempPath, mPaint);
		hightPaint.setStrokeWidth(lineWidth);
		hightPaint.setShadowLayer(hightShadowWidth, 0,0, Color.parseColor(hightShadowColor));
		mPaint.setStrokeWidth(lineWidth);
	}
}
