/*
 * Models the detailed poster-template response: a status code, message and timestamp wrap a Data
 * payload whose Content holds one Global layer and a list of Layout sections. Each Layout has its
 * own background fields and three element lists (fixed, image and text), and all three element
 * kinds share Element's z_index and frame string. Sizes, colours, offsets and frames are kept as
 * raw strings, so any consumer must parse them itself. The xUtils Table annotation maps the class
 * to a table of the same name.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板类
 */
@Table(name = "TemplateDetailsResource")
public class TemplateDetailsResource extends Resource{
    /**
     * Starts at 0 until a parsed or assigned value replaces it.
     */
    public int code = 0;
    public Data data;
    public String msg;
    /**
     * Preset value that stays in place until a parsed or stored timestamp overwrites it.
     */
    public long timestamp = 1444443056L;

    public class Data {
        public Content content;
        public int type = 1;
        /**
         * Preset to 146 when the object is built through its constructor.
         */
        public int material_id = 146;      //模板ID
    }

    public class Content {       //画报所有信息
        public Global global;
        public List<Layout> layout;
    }
    /**
     * 上层容器属性
     */
    public class Global {
        public String effect_image;     //lut调色图
        public String background_image;
        public String background_color = "#FFFFFFFF"; //背景色
    }
    /**
     * 版面层容器属性   矩形的大小是根据是图片元素和元素的宽高等比例设置
     */
    public static class Layout {
        public int num;       //当前画报中存在的版面层矩形个数 （用以记录当前版面层被创建的个数）
        public String height;           //当前版面的高度
        public String background_image;
        /**以下为可有可无的属性*/
        public String background_color;   //版面背景（值可能出现#ffff0000）
        public String background_repeat;       //（值：repeat，no-repeat）
        public String effect_image;        //LUT图片（png）


        /**
         * Element lists start empty rather than null, so iterating the lists of a Layout built
         * through its constructor needs no null check.
         */
        public List<Fixedelement> fixedelement = new ArrayList<Fixedelement>();
        public List<Imageelement> imageelement = new ArrayList<Imageelement>();
        public List<Textelement> textelement = new ArrayList<Textelement>();
    }

    /**
     * 图片画布对象容器属性
     */
    public static class Element {
        /**
         * Stacking order among the fixed, image and text elements of one Layout.
         */
        public int z_index;     //当前元素的层级
        /**
         * Four comma-separated values, e.g. "0,0,900,0" splits into x 0, y 0, width 900 and height
         * 0.
         */
        public String frame;   //当前元素的坐标，形式：x,y,width,height  //  x,y-->座标  width,height-->宽高
    }
    /**
     * 文字画布元素容器属性
     */
    public static class Textelement extends Element{
        public String background_color;//文字元素的背景色
        public String font_color;      //文字元素字体色
        public String shadow_color;    //文字元素阴影色 （颜色的形式：#55ff0000）
        public String shadow_offset;   //文字元素阴影偏移量
        public String font_size;       //文字元素字体大小 （值：“65%”，“24px” //%表示跟容器宽度的比）
        public String category;        //        字符分类：H1、H2、...、buyer、price、adler...
        public String writing_mode;    //文本方向（值如：lr-tb、tb-rl）
        public String vertical_align;   //垂直对齐(值：top,bottom,middle)
        public String text_align;   //水平对齐(值如：Justified、Left、Right、Center)
        public String font_name;    //文字字体名称  （值如："BuxtonSketch"）
        /**
         * Kept as an int flag, unlike the string-valued styling fields around it.
         */
        public int auto_size;
        public String content;  //当前标签中的显示内容
        public String content_inset; //当前标签中内容的边距（值如：top,left,bottom,right 20px 15px -10% 0）
        public String sequence; //字符顺序 (值：0，1，2，3，4，...)
    }
    /**
     * 图片元素容器属性
     */
    public class Imageelement extends Element{
        public String border_radius; //图片圆角（值：正整数，圆角弧度）
        public String border_width;  //图片边框宽度（值：正整数，边框宽度）
        public String border_color;  //图片边框颜色（颜色的形式：#55ff0000）
        public String is_qrcode;    //是否是二维码（值：on，off）
        public String overlap_image;
    }
    /**
     * 画布容器属性
     */
    public class Fixedelement extends Element {
        public String background_color; //（值：#ffff0000）
        public String background_image; //固装元素背景图片
    }
}
