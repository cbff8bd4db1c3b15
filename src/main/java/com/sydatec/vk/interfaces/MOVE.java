/*
 * Callbacks for entering, leaving, showing or hiding trash, presenting and updating.
 */
package com.sydatec.vk.interfaces;

public interface MOVE {
    void comeIn();

    void getOut();

    void ShowTrash();

    void HideTrash();

    void Present();

    void Update();

}
