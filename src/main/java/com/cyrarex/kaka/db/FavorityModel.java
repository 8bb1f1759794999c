package com.cyrarex.kaka.db;

public class FavorityModel {
    /**
     * Module type.
     */
    public int  type; //模块类型
    public String  title; //标题
    public String  subTitle; //副标题
    /**
     * Code value.
     */
    public String  code; //编码
    public String  imgRef; //标题图片
}
