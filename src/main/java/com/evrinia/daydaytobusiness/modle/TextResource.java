/*
 * Describes a text mark's style as nested inner classes: Content holds one Global block of canvas
 * and underline settings, plus Horizontal rows and Vertical columns. Each row or column is a
 * Textelement that wraps a list of TextelementResource entries, and each entry holds one text
 * run's font, colour, frame, spacing and line settings. Only the no-arg constructor fills Content
 * with a ready-made default: one horizontal row of two text runs. The vertical branch is left
 * null.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字的模型类
 */
public class TextResource extends LocalMarkResource{
    public Content content;

    /**
     * Delegates to the (0, 10) constructor first, and only then builds the default Content, which
     * needs this enclosing instance.
     */
    public TextResource(){
        this(0, 10);
        content = new Content();
    }

    /**
     * Leaves content null; callers that use this constructor must set it themselves.
     */
    public TextResource(int resId,int type){
        super(resId,type);
    }

    /**
     * Inner class, so it can only be created with an enclosing TextResource, as the no-arg
     * constructor does.
     */
    public class Content{
        public Horizontal horizontal;
        public Vertical vertical;
        public Global global;

        /**
         * Builds the default style: Global settings, then one Horizontal row holding two text
         * runs, the first in H1 and the second in H2. vertical is never assigned here and stays
         * null.
         */
        public Content(){
            global = new Global();
            global.effectImage = "http://assets.example/text/textstyle_001.png";
            global.backgroundImage = "";
            global.backgroundColor = "";
            global.editorBackgroundColor = "#00000099";
            global.contentInset = "0,0,0,0";

            global.paddingWidth = "1";
            global.paddingColor = "#000000FF";
            global.paddingBorder = "0,0,0,0";
            global.paddingStyle = "NSUnderlineStyleSingle";
            global.paddingPattern = "NSUnderlinePatternSolid";

            horizontal = new Horizontal();

            // First run: 72-size white text with a three-line limit; strikethrough style is single
            // and underline style is none.
            TextelementResource horizontalText1 = new TextelementResource();
            horizontalText1.frame = "0,0,900,0";
            horizontalText1.fontName = "SiC";
            horizontalText1.fontSize = "72";
            horizontalText1.fontColor = "#FFFFFFFF";
            horizontalText1.shadowColor = "#0000007A";
            horizontalText1.shadowOffset = "0,2";
            horizontalText1.adjustsFontSizeToFitWidth = 0;
            horizontalText1.minimumScaleFactor = 1.0f;
            horizontalText1.placeholder = "原价:188.00原价:188.00原价:188.00原价:188.00原价:188.00原价:188.00";
            horizontalText1.category = "H1";
            horizontalText1.kernSpacing = 0;
            horizontalText1.lineSpacing = 0;
            horizontalText1.textAlign = "left";
            horizontalText1.writingMode = "lr-tb";
            horizontalText1.numberOfLines = 3;
            horizontalText1.strikethroughStyle = "NSUnderlineStyleSingle";
            horizontalText1.strikethroughPattern = "NSUnderlinePatternNone";
            horizontalText1.strikethroughColor = "#e40044FF";
            horizontalText1.underlineStyle = "NSUnderlineStyleNone";
            horizontalText1.underlinePattern = "NSUnderlinePatternNone";
            horizontalText1.underlineColor = "#000000FF";
            horizontalText1.strokeWidth = 0;
            horizontalText1.strokeColor = "#000000FF";
            horizontalText1.backgroundColor = "#00000000";

            // Second run: 96-size text coloured like the first run's strikethrough; its frame
            // differs from the first only in the second value (3 instead of 0), and it has no
            // strikethrough style.
            TextelementResource horizontalText2 = new TextelementResource();
            horizontalText2.frame = "0,3,900,0";
            horizontalText2.fontName = "SiC";
            horizontalText2.fontSize = "96";
            horizontalText2.fontColor = "#e40044FF";
            horizontalText2.shadowColor = "#0000007A";
            horizontalText2.shadowOffset = "0,2";
            horizontalText2.adjustsFontSizeToFitWidth = 0;
            horizontalText2.minimumScaleFactor = 1.0f;
            horizontalText2.placeholder = "现价:138.00";
            horizontalText2.category = "H2";
            horizontalText2.kernSpacing = 0;
            horizontalText2.lineSpacing = 0;
            horizontalText2.textAlign = "left";
            horizontalText2.writingMode = "lr-tb";
            horizontalText2.numberOfLines = 3;
            horizontalText2.strikethroughStyle = "NSUnderlineStyleNone";
            horizontalText2.strikethroughPattern = "NSUnderlinePatternNone";
            horizontalText2.strikethroughColor = "#e40044FF";
            horizontalText2.underlineStyle = "NSUnderlineStyleNone";
            horizontalText2.underlinePattern = "NSUnderlinePatternNone";
            horizontalText2.underlineColor = "#000000FF";
            horizontalText2.strokeWidth = 0;
            horizontalText2.strokeColor = "#000000FF";
            horizontalText2.backgroundColor = "#00000000";

            // The row list must exist before the Textelement is added to it.
            horizontal.row = new ArrayList<>();

            Textelement textElement = new Textelement();
            textElement.textelement = new ArrayList<>();

            // The wrapper is added to the row before it is filled; this works because the row
            // holds the same object reference, and the runs keep their order, H1 then H2.
            horizontal.row.add(textElement);
            textElement.textelement.add(horizontalText1);
            textElement.textelement.add(horizontalText2);
        }
    }

    public class Vertical{
        public List<Textelement> column;
    }

    public class Horizontal{
        public List<Textelement> row;
    }

    /**
     * Wraps one row or column's list of text runs.
     */
    public class Textelement{
        public List<TextelementResource> textelement;
    }

    /**
     * Canvas-wide settings; the padding fields hold the underline-style values listed beside them.
     */
    public class Global{
        public String effectImage;
        public String backgroundImage;
        public String backgroundColor;  //画布背景颜色
        public String editorBackgroundColor;
        public String contentInset;     //内容边距
        public String paddingWidth;     //下划线宽度
        public String paddingBorder;    //划线边距
        public String paddingStyle;     //划线样式
        public String paddingColor;     //划线颜色
        public String paddingPattern;   //划线类型
    }

    public class TextelementResource {
        public String placeholder;
        public String fontColor;
        public String fontSize;
        public String shadowColor;
        public String shadowOffset;         //”shadow-offset”: “0,0”,
        public String backgroundColor;
        public String category;             //”legend”: “H1″,
        public String fontName;             //”font-name”: “BuxtonSketch”,
        public String frame;
        public String textAlign;
        public String writingMode;          //书写格式  ————>lr-tb
        /**
         * Used as a 0/1 flag; the default runs set it to 0, with minimumScaleFactor 1.0.
         */
        public int adjustsFontSizeToFitWidth;
        public int lineSpacing;
        public int kernSpacing;
        public int numberOfLines;           //分行数
        public float minimumScaleFactor;
        public int strokeWidth;             //textStrokeWidth 描边属性
        public String strokeColor;

        public String strikethroughStyle;
        public String strikethroughPattern;
        public String strikethroughColor;
        public String underlineStyle;
        public String underlinePattern;
        public String underlineColor;

    }
}
