/*
 * Receives item messages made of an id and a payload, and can be registered or unregistered.
 */
package com.sydatec.vk.interfaces;

public interface Recipient {
    void send(int item_id, Object objects);

    void Reg();

    void UnReg();
}
