/*
 * Provides the control strip at the end of a long template: two text buttons, one that removes a
 * repeated layout section and one that adds one. Each button forwards its click to the parent
 * LongTemplateEditView, which does the work and returns the new repeat count. From that count the
 * strip hides the remove button at zero and the add button at MAX_IMAGE_COUNT, and shows them
 * again when the count moves back. Each show or hide changes this layer's and the background's
 * height by one button's height, re-slots the remaining buttons and asks the parent to reposition
 * this layer. The parent view must therefore be a LongTemplateEditView, or the casts fail.
 */
package com.evrinia.daydaytobusiness.templateedit;

import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemNode;
import com.evrinia.daydaytobusiness.templateedit.button.OnClickListen;
import com.evrinia.daydaytobusiness.view.LongTemplateEditView;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

public class TemProcessLayerElement extends TemBaseLayerElement {
	/**
	 * Upper limit on the parent's repeat count; once the count reaches it the add button is
	 * hidden.
	 */
	public final static int MAX_IMAGE_COUNT = 10;
	
	TemTextButtonElement temTextButtonElementDelete;
	TemTextButtonElement temTextButtonElementAdd;
	
	public TemProcessLayerElement(TemplateEditView parentView, float rootX,
			float rootY, TemplateDetailsResource.Layout layRes) {
		super(parentView, rootX, rootY, layRes);
		
		initElement();
	}

	/**
	 * Both buttons are rooted at this layer's original top-left corner and stacked by their
	 * frames: the remove button fills the first 150px slot and the add button the second.
	 */
	private void initElement(){
		TemplateDetailsResource.Textelement delete = new TemplateDetailsResource.Textelement();
		delete.frame = "0px,0px,1242px,150px";
		delete.content = "-减少模板长度";
		delete.font_color = "#e10d48FF";
		delete.font_size = "50px";
		delete.text_align = "center";
		delete.vertical_align = "center";
		temTextButtonElementDelete = new TemTextButtonElement(parentView, mOriginalRect.left, mOriginalRect.top, delete);
		temTextButtonElementDelete.setOnclickListen(new OnClickListen() {
			@Override
			public void onClick() {
				deleteRepeatLayoutElement();
			}
		});
		addElement(temTextButtonElementDelete);
		
		TemplateDetailsResource.Textelement add = new TemplateDetailsResource.Textelement();
		add.frame = "0px,150px,1242px,150px";
		add.content = "+增加模板长度";
		add.font_color = "#009900FF";
		add.font_size = "50px";
		add.text_align = "center";
		add.vertical_align = "center";
		temTextButtonElementAdd = new TemTextButtonElement(parentView, mOriginalRect.left, mOriginalRect.top, add);
		temTextButtonElementAdd.setOnclickListen(new OnClickListen() {
			@Override
			public void onClick() {
				addNewRepeatLayoutElement();
			}
		});
		addElement(temTextButtonElementAdd);
		
		// Runs while the layer is still being built, so a template that starts with no repeats or
		// already at the limit opens with the matching button removed and the height reduced.
		if(((LongTemplateEditView)parentView).currentRepeatCount == 0){
			hideDeleteButton();
		}
		
		if(((LongTemplateEditView)parentView).currentRepeatCount >= MAX_IMAGE_COUNT){
			hideAddButton();
		}
	}
	
	private void addNewRepeatLayoutElement(){
		// The parent performs the addition and returns the count after it.
		int repeatCount = ((LongTemplateEditView)parentView).addNewRepeatLayoutElement();
		// The visibility checks keep a button from being inserted twice or the height from
		// changing twice. Example: count 0 becomes 1, so the hidden remove button is shown; count
		// 9 becomes 10, so the add button is hidden.
		if(repeatCount > 0 && !temTextButtonElementDelete.getVisiable()){
			showDeleteButton();
		}
		if(repeatCount >= MAX_IMAGE_COUNT && temTextButtonElementAdd.getVisiable()){
			hideAddButton();
		}
	}
	
	private void deleteRepeatLayoutElement(){
		// Mirror of the add path. Example: count 1 becomes 0, so the remove button is hidden;
		// count 10 becomes 9, so the add button comes back.
		int repeatCount = ((LongTemplateEditView)parentView).deleteRepeatLayoutElement();
		if(repeatCount <= 0 && temTextButtonElementDelete.getVisiable()){
			hideDeleteButton();
		}
		if(repeatCount < MAX_IMAGE_COUNT && !temTextButtonElementAdd.getVisiable()){
			showAddButton();
		}
	}
	
	private void showDeleteButton(){
		temTextButtonElementDelete.setVisiable(true);
		// The positive button height passed here is matched by the negative height in the hide
		// method.
		setWH(0, temTextButtonElementDelete.mOriginalRect.height());
		// Inserted at index 0 so the remove button takes the top slot, above the add button.
		addElement(0, temTextButtonElementDelete);
		repositionElement();
		// The background is changed by the same amount as this layer, and then the parent
		// repositions this layer against the new size.
		parentView.getTemBackground().setWH(0, temTextButtonElementDelete.mOriginalRect.height());
		((LongTemplateEditView)parentView).repositionProcessLayerElement();
	}
	
	private void hideDeleteButton(){
		temTextButtonElementDelete.setVisiable(false);
		// The negative height undoes the amount passed when the button was shown.
		setWH(0, -temTextButtonElementDelete.mOriginalRect.height());
		deleteElement(temTextButtonElementDelete);
		repositionElement();
		parentView.getTemBackground().setWH(0, -temTextButtonElementDelete.mOriginalRect.height());
		((LongTemplateEditView)parentView).repositionProcessLayerElement();
	}
	
	private void showAddButton(){
		temTextButtonElementAdd.setVisiable(true);
		setWH(0, temTextButtonElementAdd.mOriginalRect.height());
		// Appended at the end, so the add button sits below the remove button when both are
		// present.
		addElement(temTextButtonElementAdd);
		repositionElement();
		parentView.getTemBackground().setWH(0, temTextButtonElementAdd.mOriginalRect.height());
		((LongTemplateEditView)parentView).repositionProcessLayerElement();
	}
	
	private void hideAddButton(){
		temTextButtonElementAdd.setVisiable(false);
		setWH(0, -temTextButtonElementAdd.mOriginalRect.height());
		deleteElement(temTextButtonElementAdd);
		repositionElement();
		parentView.getTemBackground().setWH(0, -temTextButtonElementAdd.mOriginalRect.height());
		((LongTemplateEditView)parentView).repositionProcessLayerElement();
	}
	
	/**
	 * Rewrites the frames by list position rather than by button. When only one button remains it
	 * is moved into the top slot; with two, the first gets the top slot and the second the lower
	 * one.
	 */
	private void repositionElement(){
		int size = listObj.size();
		for(int i = 0; i < size; i++){
			TemNode layerElement = listObj.get(i);
			if(i == 0){
				layerElement.elementRes.frame = "0px,0px,1242px,150px";
			}else if(i == 1){
				layerElement.elementRes.frame = "0px,150px,1242px,150px";
			}
		}
	}
	
	@Override
	public int getOriginalHeight() {
		return (int)mOriginalRect.height();
	}
}
