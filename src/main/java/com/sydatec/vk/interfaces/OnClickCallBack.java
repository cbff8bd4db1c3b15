/*
 * Click callback carrying either an integer item id or two strings.
 */
package com.sydatec.vk.interfaces;

public interface OnClickCallBack {

    void ClickedBack(int item_id);

    void ClickedBack(String item1, String item2);
}
