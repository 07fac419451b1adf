/*
 * Lays out and draws a text element from template resource data. The text is wrapped in a
 * StaticLayout sized to the element's on-screen rectangle and shrunk when it does not fit. A tap
 * opens the edit dialog through the parent view, and a drag hands focus to the background. New
 * text from setContent rebuilds the layout. While a focus animation runs, the element is drawn
 * with a blinking highlight. For image export the text is laid out again at unscaled template size
 * in the original rectangle.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.util.MathUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.EditTextDialog;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

public class TemTextElement extends TemElement implements EditTextDialog.InputListen {
	protected Paint dashedPaint;
	private Paint colorHintPaint;
	protected TextPaint textPaint;
	private StaticLayout layout;
	/**
	 * Offset of the layout from the content rectangle's top-left corner. Only the vertical part is
	 * ever set; horizontal placement comes from the layout's alignment.
	 */
	private float[] inserPoint;
	
	private final String TEXT_ALIGN_LEFT = "left";
	private final String TEXT_ALIGN_CENTER = "center";
	private final String TEXT_ALIGN_RIGHT = "right";
	
	private final String TEXT_ALIGN_TOP = "top";
	private final String TEXT_ALIGN_BOTTOM = "bottom";
	
	private final String WRITING_MODE_Horizontal = "lr_tb";
	private final String WRITING_MODE_Vertical = "tb_lr";
	
	private String content;
	protected TemplateDetailsResource.Textelement textElementRes;
	protected Path dashedPath;
	ValueAnimator colorAnimation;
	
	public TemTextElement(TemplateEditView parentView, float rootX,
			float rootY, TemplateDetailsResource.Element element) {
		super(parentView, rootX, rootY, element);
		
		// The element passed in must be a Textelement, or this cast fails.
		textElementRes = (TemplateDetailsResource.Textelement) element;
		content = textElementRes.content;
		
		initPaint();
	}
	
	private void initPaint(){
		dashedPath = new Path();
		
		dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setColor(Color.parseColor("#90e10d48"));
		dashedPaint.setStrokeWidth(2);
		// Gives a 2px stroke with 4px dashes and 4px gaps.
		PathEffect effects = new DashPathEffect(new float[]{4, 4, 4, 4}, 1);
		dashedPaint.setPathEffect(effects);
		
		colorHintPaint = new Paint();
		colorHintPaint.setAntiAlias(true);
		colorHintPaint.setColor(Color.parseColor("#ff9fba"));
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.parseColor(Util.AlphaTohead(textElementRes.font_color)));
		// The on-screen text size is the template's pixel size times the background scale, so text
		// scales with the displayed template.
		float textsize = parentView.getTemBackground().getBackgroundScale() * Util.parseValuePX(textElementRes.font_size);
		textPaint.setTextSize(textsize);
		
		Typeface mFont = createFontType(textElementRes.font_name);
		textPaint.setTypeface(mFont);
		
		// A shadow is applied only when a shadow colour is given; its x and y offsets are the
		// first two parsed values of shadow_offset.
		if(!StringUtil.isEmpty(textElementRes.shadow_color)){
			float[] shadowOff = Util.parseValuesPX(textElementRes.shadow_offset);
			textPaint.setShadowLayer(0.5f, shadowOff[0], shadowOff[1], Color.parseColor(textElementRes.shadow_color));
		}
		
		initStaticLayout();
	}
	
	/** 
	 * 开启获取焦点颜色动画 
	 */ 
	@SuppressLint("NewApi")
	public void startColorHintAnimaiton(){
		colorAnimation = new ValueAnimator();
		// With 3 reverse repeats the alpha runs 0 to 255 and back twice, four passes of 1000ms.
		// The last pass runs in reverse, so the alpha ends at 0.
		colorAnimation.setDuration(1000);
		colorAnimation.setRepeatCount(3);
		colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
		colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		PropertyValuesHolder velocityColorAHolder = PropertyValuesHolder
				.ofInt("color_a", 0, 255 );
		colorAnimation.setValues(velocityColorAHolder);
		
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int color_a = (Integer) animation.getAnimatedValue("color_a");
				colorHintPaint.setAlpha(color_a);
				dashedPaint.setAlpha(color_a);
				// Each frame changes both paints' alpha, so the view is redrawn to show it.
				postInvalidate();
			}
		});
		
		colorAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing the field ends the highlight, because draw uses a non-null animator as
				// its signal to paint it.
				colorAnimation = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		colorAnimation.start();
	}
	
	private void initStaticLayout(){
		if(layout != null){
			layout = null;
		}
		// The size is reset from the resource each time, because getStaticLayout may have left the
		// paint at a shrunken size.
		float textsize = parentView.getTemBackground().getBackgroundScale() * Util.parseValuePX(textElementRes.font_size);
		textPaint.setTextSize(textsize);

		layout = getStaticLayout(mContentByMatrix);
		inserPoint = getVerticalInsertPoint(layout, mContentByMatrix);
	}
	
	/**
	 * Fits the text in two steps and leaves textPaint at the size it chose, so callers reset or
	 * restore it. Step one: if the text is wider than the rectangle on one line and the rectangle
	 * is under two lines tall, the size becomes the width per character, e.g. 300px width and 10
	 * characters give 30, but never larger than the standard size.
	 */
	private StaticLayout getStaticLayout(RectF contentDrawRect){
		float standardTextSize = textPaint.getTextSize();
		
        float contentTextWidth = textPaint.measureText(content);
        float contentDrawRectWidth = contentDrawRect.width();
        
        if(contentTextWidth > contentDrawRectWidth){
        	if(contentDrawRect.height() < textPaint.getTextSize() * 2){
        		// The int cast applies to the width before dividing, so this is integer division.
        		int itemTextSize = (int) contentDrawRectWidth / content.length();
        		textPaint.setTextSize(Math.min(itemTextSize, standardTextSize));
        	}
        }
        
        StaticLayout layout = new StaticLayout(content, textPaint, (int)contentDrawRectWidth, getHorizontalAlignment(), 1, 0, true);

        // Step two: if the wrapped text still overflows by more than one line height, the size
        // becomes rectangle height divided by line count. Example: height 100 and 4 lines give 25,
        // and the layout is rebuilt.
        if(layout.getHeight() > contentDrawRect.height() + standardTextSize){
        	float textChangeSize = contentDrawRect.height() / layout.getLineCount();
        	textPaint.setTextSize(textChangeSize);
        	layout = new StaticLayout(content, textPaint, (int)contentDrawRectWidth, getHorizontalAlignment(), 1, 0, true);
        }
        
        return layout;
	}
	
	private Layout.Alignment getHorizontalAlignment(){
		// Anything other than center or right, including left, falls back to normal alignment.
		return textElementRes.text_align.equals(TEXT_ALIGN_CENTER) ? Layout.Alignment.ALIGN_CENTER
				: textElementRes.text_align.equals(TEXT_ALIGN_RIGHT) ? Layout.Alignment.ALIGN_OPPOSITE
					: Layout.Alignment.ALIGN_NORMAL;
	}
	
	private float[] getVerticalInsertPoint(StaticLayout layout, RectF rect){
		float[] point = new float[2];
		if(!StringUtil.isEmpty(textElementRes.vertical_align)){
			int layoutH = layout.getHeight();
			if(TEXT_ALIGN_CENTER.equals(textElementRes.vertical_align)){
				// Example: a 150px rectangle and a 60px layout give a top offset of 45.
				point[1] = (rect.height() - layoutH)/ 2f;
			}else if(TEXT_ALIGN_BOTTOM.equals(textElementRes.vertical_align)){
				point[1] = rect.height() - layoutH;
			}else if(TEXT_ALIGN_TOP.equals(textElementRes.vertical_align)){
				point[1] = layout.getTopPadding();
			}
		}
		return point;
	}
	
	private Typeface createFontType(String ttf) {
		AssetManager assetManager = parentView.getContext().getAssets();
		Typeface typeface;
		try {
			// A font is looked up first as fonts/<name>.ttf in the app assets. Any failure, such
			// as a missing file, falls back to a system typeface.
			typeface = Typeface.createFromAsset(assetManager, "fonts/" + ttf + ".ttf");
		} catch (Exception e) {
			typeface = createSysFontType(ttf);
		}
		return typeface;
	}
	
	private Typeface createSysFontType(String fontfamilys){
		Typeface typeface;
		// A null name gives the default typeface; every other name gives a bold-based typeface.
		if (fontfamilys == null) {
			typeface = Typeface.DEFAULT;
		}
		else if (fontfamilys.equals("STHeitiSC-Medium")) {
			typeface = Typeface.DEFAULT_BOLD;
		}
		else if (fontfamilys.equals("STHetiSC-Light")) {
			typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
		}
		else {
			typeface = Typeface.DEFAULT_BOLD;
		}
		return typeface;
	}
	
	public String getContent(){
		return content;
	}
	
	@Override
	public void setContent(String text) {
		// Unchanged text skips the layout rebuild and redraw.
		if(!content.equals(text)){
			content = text;
			initStaticLayout();
			postInvalidate();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		//开启获取焦点闪烁动画
		if(colorAnimation != null){
			canvas.drawRoundRect(mContentByMatrix, 4, 4, colorHintPaint);
			
			dashedPath.reset();
			int offsets = -1;
			dashedPath.moveTo(mContentByMatrix.left + offsets, 
					mContentByMatrix.top + offsets);
			dashedPath.lineTo(mContentByMatrix.right - offsets, 
					mContentByMatrix.top + offsets);
			dashedPath.lineTo(mContentByMatrix.right - offsets, 
					mContentByMatrix.bottom - offsets);
			dashedPath.lineTo(mContentByMatrix.left + offsets, 
					mContentByMatrix.bottom - offsets);
			dashedPath.close();
			canvas.drawRoundRect(mContentByMatrix, 3, 3, dashedPaint);
		}
		
		if(layout != null){
			canvas.save();
			// The text is drawn from the content rectangle's corner plus the vertical offset
			// computed for the current layout.
			canvas.translate(mContentByMatrix.left + inserPoint[0], mContentByMatrix.top + inserPoint[1]);
            layout.draw(canvas);
            canvas.restore(); 
		}
		
		// The base element draws last, on top of the text.
		super.draw(canvas);
	}
	
	@Override
	public void onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the down position is stored, so move distances are measured from where the
			// touch began.
			lastPoints[0] = x;
			lastPoints[1] = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float distance = MathUtil.distancePoints(x, y, lastPoints[0], lastPoints[1]);
			// Moving more than 10px from the start gives focus to the background. A later lift
			// inside the rectangle still counts as a click.
			if(distance > 10){
				changeFocusToBackground();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isTouch(x, y)) {
				onClick();
			}	
			break;
		}
	}
	
	private void changeFocusToBackground(){
		setFocus(false);
		parentView.changeFocusForBackground();
	}
	
	/**
	 * Subclasses override this to change what a tap does.
	 */
	protected void onClick(){
		openEditTextDialog();
	}

	private void openEditTextDialog(){
		parentView.openEditTextDialog(this);
	}
	
	@Override
	public boolean isTouch(float x, float y) {
		return mContentByMatrix.contains(x, y);
	}
	
	@Override
	public void clear() {
		super.clear();
		// After clearing, the layout rebuild and export paths that use textPaint must not run.
		textPaint = null;
	}
	
	@Override
	public void exportImage(Canvas canvas) {
		super.exportImage(canvas);
		//占位字符原大小和位置
		float currentTextSize = textPaint.getTextSize();
		// Export works in template coordinates: the unscaled font size and the original rectangle
		// replace the scaled size and the on-screen rectangle.
		textPaint.setTextSize(Util.parseValuePX(textElementRes.font_size));
		StaticLayout exportlayout = getStaticLayout(mOriginalRect);
		float[] exportInserPoint = getVerticalInsertPoint(exportlayout, mOriginalRect);
		
		canvas.save();
		canvas.translate(mOriginalRect.left + exportInserPoint[0], mOriginalRect.top + exportInserPoint[1]);
        exportlayout.draw(canvas);
        canvas.restore();
        
        // Restores the on-screen size so later draws are not affected by the export.
        textPaint.setTextSize(currentTextSize);
	}
}
